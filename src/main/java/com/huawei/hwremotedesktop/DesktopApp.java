/*
 * Sets up process-wide state once when the application process starts. It first stores a weak
 * reference to the application in the shared context holder, then installs the doodle window
 * helper. Next it creates the RTC and RTM adapter singletons from the application context, unless
 * they already exist. Last, it subscribes the mode manager to message-center events and
 * initializes the share controller.
 */
package com.huawei.hwremotedesktop;

import android.app.Application;
import android.content.Context;

import base.env.AppEnvironment;

import app.message.MessageCenter;
import remote.mode.manager.ModeManager;
import app.device.ContextHolder;
import app.doodle.DoodleWindowHelper;
import app.rtc.capture.RtcAdapter;
import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;

import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

import java.lang.ref.WeakReference;

public class DesktopApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder contextHolder;
        // The holder is read under a lock on its class.
        synchronized (ContextHolder.class) {
            contextHolder = ContextHolder.INSTANCE;
        }
        WeakReference<Context> contextRef = contextHolder.contextRef;
        // Keeps an existing live reference and replaces it only when it is unset or its referent
        // has been collected. The reference is weak, so it never keeps the application alive on
        // its own.
        if (contextRef == null || contextRef.get() == null) {
            contextHolder.contextRef = new WeakReference<>(this);
        }
        AppEnvironment.windowHelper = new DoodleWindowHelper();
        ModeManager modeManager = ModeManager.getInstance();
        Context applicationContext = getApplicationContext();
        // Lazily create the RTC and RTM adapters (double-checked locking)
        if (RtcAdapter.instance == null) {
            synchronized (RtcAdapterImpl.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an adapter.
                if (RtcAdapter.instance == null) {
                    RtcAdapter.instance = new RtcAdapterImpl(applicationContext);
                }
            }
        }
        if (RtmAdapter.instance == null) {
            synchronized (RtmAdapter2.class) {
                if (RtmAdapter.instance == null) {
                    RtmAdapter.instance = new RtmAdapter2(applicationContext);
                }
            }
        }
        // The application's onCreate runs once per process, so the mode manager is registered here
        // a single time.
        MessageCenter.getInstance().listeners.add(modeManager);
        ShareController.getInstance().init(getApplicationContext());
    }
}
