/*
 * Runs one floating overlay window with an on/off switch and a close icon, plus the dialogs that
 * guard it on cellular networks. show() builds and adds the window, then registers rotation,
 * network, locale and simple-mode listeners. destroy() removes the window and releases those
 * listeners, so the settings observer can rebuild everything with destroy() then show(). Switching
 * on goes through updateSwitchState, which on a cellular network hands off to a notice dialog
 * posted on the main-thread handler until DeviceUtils.firstFlag is set by a confirmation. Closing
 * asks for confirmation, reports the session length and stops the current mode.
 */
package app.ui.floatwindow;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.dialog.DialogCallback;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.device.WindowManagerProvider;
import app.device.EventBridge;
import app.device.ScreenRotateMonitor;
import app.listener.AboutCallbackImpl;
import app.ui.dialog.CustomDialogHelper;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.view.floatwindow.FloatLayout;

import remote.mode.manager.ModeManager;

public class FloatViewManager implements ScreenRotateMonitor.RotationListener, EventBridge.NetStateListener {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    public static volatile FloatViewManager instance = null;

    public Context context;

    /**
     * Read only when the close dialog is confirmed, where it is cast to AboutCallbackImpl so its
     * activity can be finished; it may stay null.
     */
    public FloatStateCallback callback;

    public WindowManager windowManager;

    public FloatLayout floatLayout;

    public LinearLayout switchLayout;

    public TextView stateText;

    public ImageView closeView;

    public WindowManager.LayoutParams layoutParams;

    /**
     * True from a successful addView in show() until removeView in destroy(). Rotation handling
     * and teardown check it before touching the window.
     */
    public boolean floatAdded = false;

    public LocaleChangeReceiver localeReceiver;

    public ContentObserver settingObserver;

    /**
     * Bound to the main looper, so dialogs posted by postNoticeDialog are built on the UI thread
     * whichever thread triggers them.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public AlertDialog hintDialog;

    /**
     * Non-null while a network notice dialog exists, which stops the notice runnable from building
     * a second one. Confirm, cancel and destroy set it back to null.
     */
    public AlertDialog noticeDialog;

    /**
     * The network notice choice: 0 makes confirm open network settings, and 1 makes confirm switch
     * the window back on. It is reset to 1 each time the notice dialog is built.
     */
    public int mode = 1;

    public View.OnClickListener modeSelectListener = new ModeSelectClickListener(this);

    public DialogInterface.OnClickListener noticeConfirmListener = new NoticeConfirmListener(this);

    public DialogInterface.OnClickListener noticeCancelListener = new NoticeCancelListener(this);

    public RadioButton radioButton1;

    public RadioButton radioButton2;

    /**
     * Set to true by the simple-mode observer; nothing shown here resets it.
     */
    public boolean simpleModeChanged;

    /**
     * Set to true by the locale receiver; nothing shown here resets it.
     */
    public boolean localeChanged;

    /**
     * Wall-clock time at which the window was added; the close confirmation reports the
     * milliseconds elapsed since then.
     */
    public long startTime;

    /**
     * Mirrors the switch state set by updateSwitchState; network changes raise the notice only
     * while it is true.
     */
    public boolean floatShowing;

    public FloatViewManager(Context context) {
        this.context = context;
    }

    /**
     * get single instance of FloatViewManager
     *
     * @param context context
     * @return instance
     */
    public static FloatViewManager getInstance(Context context) {
        // The unlocked first check avoids taking the lock once the instance exists. The second
        // check inside the lock stops two threads from each creating a manager. Later calls ignore
        // their context argument.
        if (instance == null) {
            synchronized (FloatViewManager.class) {
                if (instance == null) {
                    instance = new FloatViewManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * screen has been rotated, reposition floating window
     */
    @Override
    public void onRotated() {
        // Works only after show() has set windowManager, floatLayout and layoutParams and added the window.
        if (windowManager != null && floatAdded) {
            // The window's position, held as a fraction of the screen size, is applied to the new
            // dimensions. For example, a weight of 0.5 on a screen now 2340 pixels wide gives x =
            // 1170.
            float curWeightX = floatLayout.getCurXWeight();
            float curWeightY = floatLayout.getCurYWeight();
            layoutParams.x = (int) (DeviceUtils.getScreenWidthPixels(context) * curWeightX);
            layoutParams.y = (int) (DeviceUtils.getScreenHeightPixels(context) * curWeightY);
            windowManager.updateViewLayout(floatLayout, layoutParams);
            floatLayout.animateToEdge();
            app.util.DeviceUtils.logRdInfo("FloatViewManager", "update, curWeightX:" + curWeightX + "curWeightY:" + curWeightY);
        }
    }

    /**
     * network has been changed
     */
    @Override
    public void onNetworkChanged(boolean available) {
        // Only a network that becomes available, is cellular, and arrives while the switch is on
        // raises the notice. Losing the network does nothing here.
        if (available && floatShowing && DeviceUtils.isCellularNetwork()) {
            postNoticeDialog();
        }
    }

    public interface FloatStateCallback {
    }

    /**
     * show floating window
     */
    public void show() {
        // A second show() first releases the previous window and its registrations before new ones
        // are made.
        if (floatAdded) {
            app.util.DeviceUtils.logRdDebug("FloatViewManager", "close last floating window");
            destroy();
        }

        // create windowManager
        if (windowManager == null) {
            // Obtained once, shared with the rotation monitor, and reused by later calls.
            windowManager = WindowManagerProvider.getInstance(context).getWindowManager();
            ScreenRotateMonitor.INSTANCE.windowManager = windowManager;
        }

        // set floating window layout configs
        layoutParams = CommonUtils.createLayoutParams(40,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP);

        // Inflated without a parent because it is added directly to the window manager rather than
        // to a view hierarchy.
        View floatView = LayoutInflater.from(context).inflate(R.layout.floating_layout, null);
        if (floatView instanceof FloatLayout) {
            floatLayout = (FloatLayout) floatView;
            floatLayout.context = floatLayout.getContext();
            floatLayout.layoutParams = layoutParams;
            floatLayout.windowManager = windowManager;
            floatLayout.rootView = floatLayout;
            floatLayout.floatView = floatLayout.findViewById(R.id.float_view);
            floatLayout.touchedBallView = (ImageView) floatLayout.rootView.findViewById(R.id.iv_touched_ball);
            stateText = floatLayout.findViewById(R.id.tv_float_window_state);
            switchLayout = floatLayout.findViewById(R.id.float_window_switch);
            // Called only after stateText is assigned, because updateSwitchState does nothing
            // while stateText is null. On cellular without firstFlag it posts the notice instead
            // of selecting the switch.
            updateSwitchState(true);
            switchLayout.setOnClickListener(new SwitchClickListener(this, floatView));
            closeView = floatLayout.findViewById(R.id.iv_float_window_close);
            closeView.setOnClickListener(new CloseClickListener(this));
        }

        // no window manager, nothing to show
        if (windowManager == null) {
            return;
        }
        ScreenRotateMonitor.INSTANCE.addListener(this);
        // Needs overlay permission. Without it the window is not added and floatAdded stays false,
        // but the rotation listener above and the registrations below still happen.
        if (Settings.canDrawOverlays(context) && !floatAdded) {
            startTime = System.currentTimeMillis();
            // In RTL the window starts at the end margin. Otherwise it is pushed against the right
            // side: for example, a 1080-pixel screen minus a 200-pixel measured width minus a
            // 16-pixel margin gives x = 864.
            if (floatLayout.isRtl) {
                int marginInPx = (int) context.getResources().
                        getDimension(R.dimen.emui_dimens_dialog_end);
                layoutParams.x = marginInPx;
            } else {
                int margin = (int) context.getResources().getDimension(R.dimen.margin_x1_space);
                // Measuring with UNSPECIFIED specs yields the wrap-content width before the view
                // is attached, which the right-side position needs.
                floatLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int xCoord = DeviceUtils.getScreenWidthPixels(context)
                        - floatLayout.getMeasuredWidth()
                        - margin;
                layoutParams.x = xCoord;
            }
            windowManager.addView(floatLayout, layoutParams);
            floatAdded = true;
        }

        if (floatAdded) {
            floatLayout.animateToEdge();
        }
        // The method returns early when an observer already exists, so repeated show() calls
        // register it once.
        registerSimpleModeObserver();

        // register locale receiver
        if (localeReceiver == null) {
            localeReceiver = new LocaleChangeReceiver();
            IntentFilter localeFilter = new IntentFilter();
            localeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.registerReceiver(localeReceiver, localeFilter);
        }

        // Cleared on each show, so the next switch-on over cellular asks again until the notice is
        // confirmed.
        DeviceUtils.firstFlag = false;
        // show hint dialog if current network is cellular
        if (DeviceUtils.isCellularNetwork()) {
            postNoticeDialog();
        }

        // register network changer listener
        EventBridge.INSTANCE.addListener(this);
    }

    /**
     * update state of switch view
     *
     * @param isOpen whether to open ui
     */
    public void updateSwitchState(boolean isOpen) {
        // Opening on cellular before firstFlag is set leaves the selected state unchanged and
        // posts the notice, whose runnable then turns the window off. Closing, or opening on
        // another network, updates both views and floatShowing.
        if (floatLayout != null && stateText != null) {
            if (isOpen && (DeviceUtils.isCellularNetwork() && !DeviceUtils.firstFlag)) {
                postNoticeDialog();
                return;
            }
            floatLayout.setSelected(isOpen);
            stateText.setSelected(isOpen);
            floatShowing = isOpen;
        }
    }

    /**
     * close floating window
     */
    public void destroy() {
        // The window is removed only if it was added. The listeners, observer and receiver are
        // released whenever present, and cleared so show() registers them again.
        if (windowManager != null && floatAdded) {
            windowManager.removeView(floatLayout);
            stateText.setSelected(false);
            switchLayout.setSelected(false);
            floatAdded = false;
            // hintDialog is dismissed but kept, while noticeDialog is set to null so a later
            // notice is built afresh.
            if (hintDialog != null) {
                hintDialog.dismiss();
            }
            if (noticeDialog != null) {
                noticeDialog.dismiss();
                noticeDialog = null;
            }
        }
        // These run even when no window was added, because show() registers listeners before
        // checking overlay permission.
        ScreenRotateMonitor.INSTANCE.removeListener(this);
        if (settingObserver != null) {
            if (context != null) {
                context.getContentResolver().unregisterContentObserver(settingObserver);
                settingObserver = null;
            }
        }
        if (localeReceiver != null) {
            if (context != null) {
                context.unregisterReceiver(localeReceiver);
                localeReceiver = null;
            }
        }
        EventBridge.INSTANCE.removeListener(this);
    }

    public final void showCloseDialog() {
        // A tap while the close dialog is already showing is ignored, so repeated taps don't stack
        // dialogs.
        if (hintDialog != null && hintDialog.isShowing()) {
            return;
        }

        String title = context.getText(R.string.close_remote_desktop).toString();
        String content = context.getText(R.string.close_prompt).toString();
        CustomDialogHelper dialogHelper = new CustomDialogHelper(context);
        hintDialog = dialogHelper.showCustomDialog(null, title, content, null, true);
        // The callback is attached after the dialog is shown. The button listeners read
        // helper.callback only on click, so it is in place by then.
        dialogHelper.callback = new DialogCallback() {
            @Override
            public void onPositiveClick(DialogInterface dialogInterface, int index) {
                // On confirm, in this order: report the session length and the close event, stop
                // the current mode, finish the owning activity, release this manager, and finally
                // force-stop the app's own package.
                long duration = System.currentTimeMillis() - startTime;
                DeviceUtils.reportJson(13, "{\"timeMillis\":%s}", String.valueOf(duration));
                DeviceUtils.reportJson(12, null, null);
                ModeManager.getInstance().stopCurrent();
                if (callback != null) {
                    ((AboutCallbackImpl) callback).activity.finish();
                }
                FloatViewManager.this.destroy();
                DeviceUtils.reportRecord(System.currentTimeMillis(), 4, 2);
                CommonUtils.forceStopPackage(context.getPackageName());
            }

            // Nothing to do on cancel, because the negative-button listener has already dismissed
            // the dialog.
            @Override
            public void onNegativeClick(DialogInterface dialogInterface, int index) {
            }
        };
    }

    public final void registerSimpleModeObserver() {
        if (settingObserver != null) {
            app.util.DeviceUtils.logRdDebug("FloatViewManager", "observer has already been registered");
            return;
        }
        String key;
        // The setting key depends on a system property, so the watched URI differs between device
        // configurations.
        boolean isNewgesture = SystemPropertiesEx.getBoolean("ro.config.hw_newsimple", false);
        if (isNewgesture) {
            key = "new_simple_mode";
        } else {
            key = "Simple mode";
        }
        final String settingName = key;
        final ContentResolver resolver = context.getContentResolver();
        // A Handler built without a looper uses the calling thread's looper. So onChange arrives
        // on the thread that called show(), and that thread must have a Looper.
        settingObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                simpleModeChanged = true;
                // newMode is only logged. Any change rebuilds the window through destroy() then
                // show(); destroy clears settingObserver, so show registers a new observer.
                int newMode = Settings.System.getInt(resolver, settingName, 0);
                app.util.DeviceUtils.logRdDebug("FloatViewManager", "simpleMode onChange: " + newMode);
                FloatViewManager.this.destroy();
                FloatViewManager.this.show();
            }
        };
        // Passing true also reports changes to URIs below the setting's URI.
        resolver.registerContentObserver(Settings.System.getUriFor(settingName), true,
                settingObserver);
    }

    /**
     * Reports the switch event, updates the views, then resumes or pauses the current mode. On
     * enable, resume() runs even when updateSwitchState hands off to the notice dialog.
     */
    public final void setFloatEnabled(boolean enabled) {
        if (enabled) {
            DeviceUtils.reportJson(15, null, null);
            updateSwitchState(true);
            ModeManager.getInstance().currentMode.resume();
        } else {
            DeviceUtils.reportJson(14, null, null);
            updateSwitchState(false);
            ModeManager.getInstance().currentMode.pause();
        }
    }

    public class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            app.util.DeviceUtils.logRdInfo("FloatViewManager", " receive locale change");
            String action = intent.getAction();
            // Only the locale action is handled; the label is set again from its string resource
            // after a locale change.
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                localeChanged = true;
                stateText.setText(R.string.screen_share);
            }
        }
    }

    /**
     * Posting instead of showing directly lets network callbacks and click handlers on any thread
     * reach the UI thread, and the dialog appears only after the current call returns.
     */
    public void postNoticeDialog() {
        handler.post(new ShowNoticeDialogRunnable(this));
    }
}
