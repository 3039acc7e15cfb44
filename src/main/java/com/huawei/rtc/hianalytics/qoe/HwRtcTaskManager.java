/*
 * Runs a periodic QoE sampling job on one background thread and hands each sample to native code.
 * init must run first, because the job reads the stored application context. startTask creates the
 * executor once and schedules handleHaTask to run immediately and then every HA_TASK_INTERVAL.
 * Each run gathers memory data, the WiFi reading from HwRtcNetworkManager and QoE figures from
 * QoeManager, serialises them to JSON and passes the result to jniPutRtcEventWirelessNetQos.
 * stopTask shuts the executor down and releases the WiFi receiver; start and stop are serialised
 * on LOCK, and a null executor marks the stopped state.
 */
package com.huawei.rtc.hianalytics.qoe;

import android.content.Context;

import com.huawei.rtc.hianalytics.event.EventQoe;
import com.huawei.rtc.hianalytics.event.EventSystemInfo;
import com.huawei.rtc.hianalytics.model.MemoryInfo;
import com.huawei.rtc.hianalytics.model.NetQualityInfo;
import com.huawei.rtc.hianalytics.model.QoeInfo;
import com.huawei.rtc.hianalytics.wireless.QoeManager;
import com.huawei.allplatform.utils.logger.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Class HwRtcTaskManager
 */

public class HwRtcTaskManager {
    /**
     * Period between sampling runs in milliseconds: 15 * 1000 = 15000 ms, or 15 s.
     */
    public static final int HA_TASK_INTERVAL = 15 * 1000;

    private static final Object LOCK = new Object();

    private static final String TAG = "HwTaskManager";

    private static ScheduledExecutorService scheduledExecutorService;

    private static Context appContext;

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context) {

        Logger.i(TAG, "init: context is " + context);
        appContext = context.getApplicationContext();

        Logger.i(TAG, "init-Java: FINISH");
    }

    /**
     * 开启QoE后台任务
     */
    public static void startTask() {
        synchronized (LOCK) {
            if (scheduledExecutorService != null) {
                Logger.e(TAG, "repeat startTask(). return");
                return;
            }

            // A single thread, so runs never overlap; the fixed name makes the thread recognisable
            // in thread dumps.
            scheduledExecutorService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setName("rtc-qoe-task");
                    return thread;
                }
            });
            scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // The catch keeps the schedule alive, because an exception escaping a
                    // scheduleAtFixedRate task would cancel all later runs.
                    try {
                        handleHaTask();
                    } catch (Exception e) {
                        Logger.e(TAG, "handleHaTask fail");
                    }
                    // A run already in progress when stopTask executed may have re-registered the
                    // WiFi receiver through getWiFiQuality after stopTask released it. On finding
                    // the field null, the run releases the receiver again.
                    synchronized (LOCK) {
                        if (scheduledExecutorService == null) {
                            HwRtcNetworkManager.stopWiFiListener(appContext);
                        }
                    }
                }
            }, 0, HA_TASK_INTERVAL, TimeUnit.MILLISECONDS);

            Logger.i(TAG, "startTask() success");
        }
    }

    private static void handleHaTask() {
        MemoryInfo memoryInfo = HwRtcSystemManager.getMemoryInfo(appContext);
        EventSystemInfo systemInfo = new EventSystemInfo();
        systemInfo.appMem = memoryInfo.appTotalMem;
        systemInfo.appMemRatio = memoryInfo.getAppMemRatio();
        systemInfo.memRatio = memoryInfo.getDeviceMemRatio();

        EventQoe event = new EventQoe();
        // Also registers the RSSI receiver on first use, which is why stopping the task must
        // unregister it.
        NetQualityInfo wiFiInfo = HwRtcNetworkManager.getWiFiQuality(appContext);
        event.wifiLevel = wiFiInfo.level;
        event.wifiRssi = wiFiInfo.rssi;

        QoeInfo qoeInfo = QoeManager.getInstance().getQoeInfo(appContext);
        event.ulRtt = qoeInfo.ulRtt;
        event.dlRtt = qoeInfo.dlRtt;
        event.ulRate = qoeInfo.ulRate;
        event.dlRate = qoeInfo.dlRate;
        event.channelIndex = qoeInfo.channelIndex;
        event.ulBandwidth = qoeInfo.ulBandwidth;
        event.dlBandwidth = qoeInfo.dlBandwidth;
        event.channelNum = qoeInfo.channelNum;
        event.netQoeLevel = qoeInfo.netQoeleveli;
        event.ulPkgLossRate = qoeInfo.ulPkgLossRate;

        String qoeEvent =  event.toJson();
        jniPutRtcEventWirelessNetQos(qoeEvent);
    }

    private static native void jniPutRtcEventWirelessNetQos(String event);

    /**
     * 关闭QoE后台任务
     */
    public static void stopTask() {
        synchronized (LOCK) {
            if (scheduledExecutorService == null) {
                Logger.e(TAG, "repeat stopTask(). return");
                return;
            }

            // shutdown lets a run in progress finish but starts no new ones. Nulling the field
            // lets a later startTask build a fresh executor.
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
            HwRtcNetworkManager.stopWiFiListener(appContext);
            Logger.i(TAG, "stopTask() success");
        }
    }
}
