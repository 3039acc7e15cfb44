/*
 * Handles a code-based remote screen-sharing connection. It takes the HTTP reply that turns an
 * entered code into a room id and counts wrong codes in shared preferences. The count restarts
 * after an hour and sets a lock flag from the tenth error on. It also reacts to signalling
 * messages, network changes and RTC events. The constructor registers the instance with the
 * message center and starts listening for signal strength, so it must run before messages are
 * expected. The fields isConnecting, isSharing, isConnectError and rtmConnectFailed are shared
 * between onMessage, the HTTP callbacks and the inner RtcEventHandler, and a countdown runs only
 * between connect and link-up or teardown.
 */
package app.connect.callback;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import app.database.RecordDatabaseHelper;
import app.presenter.connect.ConnectPresenter;
import app.event.ListenerRegistry;
import app.message.MessageCenter;
import remote.mode.manager.ModeManager;
import app.rtc.capture.RtcAdapter;
import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;
import app.text.links.GrsUrlTask;
import app.text.links.SignalListener;
import app.text.links.UrlCallback;
import app.ui.floatwindow.FloatViewManager;
import app.update.UpdateCallback;
import app.device.CommonUtils;
import app.device.CountDownManager;
import app.device.DeviceUtils;
import app.device.EventBridge;
import app.device.OrientationController;
import app.device.OrientationListener;
import app.device.PreferenceManager2;
import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.StatusBean;
import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.net.DataInfoResponse;
import com.huawei.hwremotedesktop.net.OkHttpCallBack;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;
import com.huawei.hwremotedesktop.view.ErrorInfoLabelView;

import java.net.UnknownHostException;

public class ConnectModelImpl extends OkHttpCallBack<DataInfoResponse<String>> implements Marker,
        CountDownManager.CountDownCallback, MessageCenter.MessageListener, OrientationController.OrientationCallback,
        EventBridge.NetStateListener {

    /**
     * The four values are the main events that RtcEventHandler.onEvent switches on.
     */
    public static final int[] CONNECT_EVENTS = {1, 2, 3, 4};

    private static final String TAG = "ConnectModelImpl";

    /**
     * Countdown used after an RTM connect failure (subEvent 1).
     */
    private static final int FIFTEEN_SECONDS = 15 * 1000;

    /**
     * Countdown used for message 7 and for the RTM no-network case (subEvent 2).
     */
    private static final int THIRTY_SECONDS = 30 * 1000;

    /**
     * A stored wrong-code count older than this is treated as zero before the next error is added.
     */
    private static final int ONE_HOUR_MILLISEC = 60 * 60 * 1000;

    /**
     * Error counts 1 to 3 show the plain wrong-code tip.
     */
    private static final int RETRY_COUNT_3 = 3;

    /**
     * Counts from 4 to 9 show how many tries remain, and from 10 on the lock flag is set.
     */
    private static final int RETRY_COUNT_10 = 10;

    /**
     * Preference key for the lock flag written in success once the count reaches 10, and cleared
     * by clearInputErrors.
     */
    private static final String HAS_OVER_TEN_TIMES = "has_over_ten_times";

    private static final String INPUT_ERROR_COUNT = "input_error_count";

    /**
     * Preference key holding the wall-clock time of the last wrong code, which is 0 when cleared.
     */
    private static final String INPUT_ERROR_TIMESTAMP = "input_error_timestamp";

    public static String lastRoomId;

    /**
     * Bound to the main looper so that work posted from onNetworkChanged runs on the main thread.
     */
    public Handler mainHandler;

    public ConnectPresenter view;

    public OrientationController orientationManager;

    public CountDownManager countdownTimer;

    /**
     * Set true by message 7 and false by message 9 and by both RTM failure sub-events.
     */
    public boolean isConnecting;

    /**
     * Set by an agent RTC disconnect and cleared when a connection is established; event 3 reads
     * it to choose between re-showing code entry and finishing the activity.
     */
    public boolean isConnectError;

    /**
     * True after an RTM connect failure and false after an RTM no-network event; failure passes it
     * to showNetworkError when the host cannot be resolved.
     */
    public boolean rtmConnectFailed;

    /**
     * Guards event 1 so a repeated "connected" event does not restart sharing; event 3 clears it.
     */
    public boolean isSharing;

    public GrsUrlTask grsUrlTask;

    public UrlCallback siteUrlCallback;
    public SignalListener phoneStateMonitor;
    public UpdateCallback updateCallback;
    public ListenerRegistry.EventListener rtcEventListener;

    /**
     * The presenter must wrap a ConnectActivity, because the callbacks below cast view.view to it.
     */
    public ConnectModelImpl(ConnectPresenter view) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.view = view;
        countdownTimer = new CountDownManager(this);
        orientationManager = new OrientationController(this);
        // The shared message center is attached to the RTM adapter's listener list, given its
        // handler, and then gets this instance as a listener so onMessage receives its messages.
        MessageCenter messageCenter = MessageCenter.getInstance();
        ((RtmAdapter2) RtmAdapter.getInstance()).messageListeners.add(messageCenter);
        messageCenter.messageHandler = new MessageCenter.MessageHandler(messageCenter);
        MessageCenter.getInstance().listeners.add(this);
        phoneStateMonitor = SignalListener.getInstance();
        TelephonyManager telephonyManager = phoneStateMonitor.telephonyManager;
        // Without a telephony manager the signal-strength listener is simply not registered.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        // A failure to repair the open record is only logged, so construction still completes.
        try {
            RecordDatabaseHelper.getInstance(
                    AppEnvironment.windowHelper.getAppContext()).repairOpenRecord();
        } catch (RemoteDesktopException e) {
            app.util.DeviceUtils.logRdError(TAG, "repair open record fail");
        }
    }

    @Override
    public void onNetworkChanged(boolean isNetworkAvailable) {
        if (mainHandler != null) {
            mainHandler.post(new ConnectRunnable(this, isNetworkAvailable));
        }
    }

    @Override
    public void onMessage(String message) {
        // Empty messages, and messages whose JSON does not parse into a MessageBean, are dropped
        // without further effect.
        if (TextUtils.isEmpty(message)) {
            app.util.DeviceUtils.logRdError(TAG, "message is empty in onMessage");
            return;
        }
        MessageBean messageBean =
            CommonUtils.parseJsonAs(message, MessageBean.class).orElse(null);

        if (messageBean == null) {
            return;
        }

        switch (messageBean.getMsgId()) {
            // Marks a connect in progress and starts the 30-second countdown that events 1, 2 and
            // 3 cancel.
            case 7: {
                isConnecting = true;
                countdownTimer.startTimer(THIRTY_SECONDS);
                break;
            }
            case 9: {
                isConnecting = false;
                countdownTimer.cancelTimer();
                // Tells registered listeners main event 5 with sub-event -1 after the connect
                // state is cleared.
                ListenerRegistry.getInstance().notifyListeners(5, -1);
                break;
            }
            // agent rtc status update
            case 24: {
                // The raw text is passed on, because the status payload needs a typed second
                // parse.
                dealWithAgentRtcStatus(message);
                break;
            }
            case 19: {
                app.util.DeviceUtils.collectDeviceInfo();
                break;
            }
            case 20: {
                RtcAdapter.getInstance().restartFramePush();
                break;
            }
            // Messages 6, 21 and 22 all tear the session down the same way.
            case 6:
            case 21:
            case 22: {
                releaseConnection();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void success(DataInfoResponse<String> response) {
        app.util.DeviceUtils.logRdDebug(TAG, "response success");
        if (response != null && response.getData() != null) {
            String roomId = response.getData().getResult();
            if (!TextUtils.isEmpty(roomId)) {
                ShareController.getInstance().getBlockAppList(roomId);
                // Resetting the counters before capture starts means the next wrong code counts
                // from 1.
                clearInputErrors();
                view.startScreenCapture(roomId);
            } else {
                // Reported with code 9 and the server's response code before the count is updated.
                DeviceUtils.reportErrorCode(9, response.getCode());
                SharedPreferences preferences = PreferenceManager2.getInstance().getPreferences();
                int errorCount = preferences.getInt(INPUT_ERROR_COUNT, 0);
                // A missing timestamp reads as 0, so the first recorded error always counts as
                // over an hour old and starts from 1.
                long errorTime = preferences.getLong(INPUT_ERROR_TIMESTAMP, 0);
                // the error count starts over once the last error is an hour old
                boolean overOneHour = System.currentTimeMillis() - errorTime >= ONE_HOUR_MILLISEC;
                if (overOneHour) {
                    errorCount = 0;
                }
                errorCount = errorCount + 1;
                // Count and timestamp are written with separate editors, and each commit is
                // synchronous.
                SharedPreferences.Editor countEditor = PreferenceManager2.getInstance().getPreferences().edit();
                countEditor.putInt(INPUT_ERROR_COUNT, errorCount);
                countEditor.commit();
                SharedPreferences.Editor timeEditor = PreferenceManager2.getInstance().getPreferences().edit();
                timeEditor.putLong(INPUT_ERROR_TIMESTAMP, System.currentTimeMillis());
                timeEditor.commit();
                // Re-enabling submission lets the user type another code after the tip.
                if (errorCount > 0 && errorCount <= RETRY_COUNT_3) {
                    ((ConnectActivity) view.view).verifyCodeView.isSubmitting = false;
                    ((ConnectActivity) view.view).showErrorTip(((ConnectActivity) view.view).getString(
                            R.string.connection_code_error));
                } else if ((errorCount > RETRY_COUNT_3) && (errorCount < RETRY_COUNT_10)) {
                    DeviceUtils.reportJson(7, null, null);
                    // Example: a count of 4 leaves 6 tries and a count of 9 leaves 1; remainCount
                    // picks the plural form and fills the first format argument.
                    int remainCount = RETRY_COUNT_10 - errorCount;
                    ((ConnectActivity) view.view).verifyCodeView.isSubmitting = false;
                    Resources resources = ((ConnectActivity) view.view).getResources();
                    ((ConnectActivity) view.view).showErrorTip(resources.getQuantityString(
                            R.plurals.error_count_string, remainCount, remainCount, 1));
                } else {
                    // From 10 errors on the count is not reset here, so each further error within
                    // the hour lands in this branch again.
                    SharedPreferences.Editor lockEditor = PreferenceManager2.getInstance().getPreferences().edit();
                    lockEditor.putBoolean(HAS_OVER_TEN_TIMES, true);
                    lockEditor.commit();
                    view.showTryLaterTip();
                }
            }
        } else {
            // A null reply shows the failure screen, while a reply without data shows the
            // too-frequent tip instead.
            if (response == null) {
                app.util.DeviceUtils.logRdDebug(TAG, "dataInfo is null");
                view.showConnectFailed();
                return;
            }
            DeviceUtils.reportJson(28, null, null);
            ((ConnectActivity) view.view).showErrorTip(
                    ((ConnectActivity) view.view).getString(R.string.input_code_frequently));
            ((ConnectActivity) view.view).verifyCodeView.isSubmitting = false;
        }
    }

    /**
     * Zeroing the timestamp also makes the next error's age check pass, so counting restarts
     * cleanly even without the count reset.
     */
    public void clearInputErrors() {
        SharedPreferences.Editor countEditor = PreferenceManager2.getInstance().getPreferences().edit();
        countEditor.putInt(INPUT_ERROR_COUNT, 0);
        countEditor.commit();
        SharedPreferences.Editor timeEditor = PreferenceManager2.getInstance().getPreferences().edit();
        timeEditor.putLong(INPUT_ERROR_TIMESTAMP, 0);
        timeEditor.commit();
        SharedPreferences.Editor lockEditor = PreferenceManager2.getInstance().getPreferences().edit();
        lockEditor.putBoolean(HAS_OVER_TEN_TIMES, false);
        lockEditor.commit();
    }

    @Override
    public void failure(int code, Exception exception) {
        DeviceUtils.reportErrorCode(8, code);
        app.util.DeviceUtils.logRdError(TAG, "OkHttp callback on failure");
        if (exception instanceof UnknownHostException) {
            view.showNetworkError(rtmConnectFailed);
        } else {
            ConnectActivity activity = (ConnectActivity) view.view;
            // Submission is re-enabled so the retry can send the code again.
            activity.verifyCodeView.isSubmitting = false;
            activity.tipsView.setVisibility(View.GONE);
            activity.errorInfoView.setVisibility(View.VISIBLE);
            activity.errorInfoView.showErrorInfo(activity.getResources().getString(R.string.try_again),
                    ErrorInfoLabelView.ErrorType.CONNECT_AGAIN);
        }
    }

    private void dealWithAgentRtcStatus(String message) {
        // The message is parsed a second time with a type reference, so that getMessage returns a
        // StatusBean.
        MessageBean messageBean = (MessageBean) CommonUtils.parseJsonWithType(
            message, new MessageTypeRef(this)).orElse(null);
        if (messageBean == null) {
            app.util.DeviceUtils.logRdError(TAG, "dealWithAgentRtcStatus message is null.");
            return;
        }
        StatusBean rtcStatus = (StatusBean) messageBean.getMessage();
        // Status 2 means the agent's RTC side disconnected. isConnectError is set after teardown
        // so that the later event 3 keeps the activity open for a new code rather than finishing
        // it.
        if (rtcStatus.getStatus() == 2) {
            app.util.DeviceUtils.logRdInfo(TAG, "agent rtc disconnect.");
            releaseConnection();
            isConnectError = true;
            view.showNetworkError(true);
        }
    }

    /**
     * Stops and releases the current mode, then destroys the floating view. It is used by messages
     * 6, 21 and 22, by an agent disconnect, and by RTC signature errors.
     */
    public final void releaseConnection() {
        ModeManager.getInstance().stopCurrent();
        ModeManager.getInstance().currentMode.release();
        FloatViewManager.getInstance(
                AppEnvironment.windowHelper.getAppContext()).destroy();
    }

    /**
     * Inner listener that reads and writes the enclosing instance's flags, timer, orientation
     * controller and presenter.
     */
    public class RtcEventHandler implements ListenerRegistry.EventListener {
        @Override
        public void onEvent(int mainEvent, int subEvent) {
            switch (mainEvent) {
                // connection established
                case 1: {
                    // Once sharing is active, a repeated event 1 does nothing.
                    if (isSharing) {
                        return;
                    }
                    isSharing = true;
                    ((ConnectActivity) view.view).startShareScreen(true);
                    countdownTimer.cancelTimer();
                    // A listener is created only when none exists, and event 3 disables and nulls
                    // it so the next session creates a fresh one.
                    if (orientationManager != null && orientationManager.listener
                            == null) {
                        orientationManager.listener = new OrientationListener(
                            orientationManager, AppEnvironment.windowHelper.getAppContext(), 3);
                        orientationManager.listener.enable();
                    }
                    ShareController.getInstance().startController();
                    String runHwDesktop =
                            AppEnvironment.windowHelper.getStringByName("run_hw_desktop");
                    long timeStamp = System.currentTimeMillis();
                    // The same timestamp is sent as a record and reported with arguments 2 and 1,
                    // which pairs it with the 4 and 2 report at disconnect.
                    DeviceUtils.sendRecord(timeStamp, runHwDesktop);
                    DeviceUtils.reportRecord(timeStamp, 2, 1);
                    isConnectError = false;
                    app.util.DeviceUtils.collectDeviceInfo();
                    ConnectActivity activity = (ConnectActivity) view.view;
                    // The floating view is shown before the activity leaves the foreground.
                    FloatViewManager.getInstance(AppEnvironment.windowHelper.getAppContext()).show();
                    // A code typed here returns to the home screen; a code brought by a launch link
                    // goes back to the app that sent it.
                    if (!activity.needFillCode) {
                        CommonUtils.goHome();
                    } else {
                        activity.moveTaskToBack(true);
                    }
                    DeviceUtils.reportJson(6, null, null);
                    app.util.DeviceUtils.logRdDebug(TAG, "connect success!");
                    break;
                }
                case 2: {
                    // Reports state 1 and stops the pending countdown.
                    DeviceUtils.reportState(1);
                    countdownTimer.cancelTimer();
                    break;
                }
                // disconnected
                case 3: {
                    isSharing = false;
                    ConnectActivity activity = (ConnectActivity) view.view;
                    app.util.DeviceUtils.logRdDebug("ConnectActivity", "stopShareScreen, isConnectError: " + isConnectError);
                    activity.isConnect = false;
                    // After an agent-side error the code input is shown again and reset; otherwise
                    // the activity is closed.
                    if (isConnectError) {
                        activity.belowTipView.setVisibility(View.VISIBLE);
                        activity.verifyCodeView.setVisibility(View.VISIBLE);
                        activity.resetInputState();
                    } else {
                        activity.finish();
                    }
                    if (orientationManager != null && orientationManager.listener != null) {
                        orientationManager.listener.disable();
                        orientationManager.listener = null;
                    }
                    ShareController.getInstance().stopController();
                    String closeHwDesktop =
                            AppEnvironment.windowHelper.getStringByName("close_hw_desktop");
                    long timeStamp = System.currentTimeMillis();
                    DeviceUtils.sendRecord(timeStamp, closeHwDesktop);
                    DeviceUtils.reportRecord(timeStamp, 4, 2);
                    countdownTimer.cancelTimer();
                    // The current mode is destroyed last, after the controller, records and timer
                    // have been handled.
                    ModeManager.getInstance().currentMode.destroy();
                    app.util.DeviceUtils.logRdDebug(TAG, "disconnect success!");
                    break;
                }
                // connection error, detailed by subEvent
                case 4: {
                    switch (subEvent) {
                        // No network: the RTM failure flag stays false and the longer 30-second
                        // countdown starts.
                        case 2: {
                            DeviceUtils.reportState(0);
                            app.util.DeviceUtils.logRdError(TAG, "rtm no network!");
                            isConnecting = false;
                            rtmConnectFailed = false;
                            countdownTimer.startTimer(THIRTY_SECONDS);
                            break;
                        }
                        // A connect failure sets the flag read by failure and showNetworkError,
                        // and starts the 15-second countdown.
                        case 1: {
                            DeviceUtils.reportState(0);
                            app.util.DeviceUtils.logRdError(TAG, "rtm connected fail!");
                            isConnecting = false;
                            rtmConnectFailed = true;
                            countdownTimer.startTimer(FIFTEEN_SECONDS);
                            break;
                        }
                        // Sub-events 3 to 5 tear the session down and show the connect-failed
                        // screen.
                        case 3:
                        case 4:
                        case 5: {
                            releaseConnection();
                            view.showConnectFailed();
                            app.util.DeviceUtils.logRdError(TAG, "rtc get signatures error");
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
