/*
 * Base strategy for remote desktop sharing, tying together the RTM signalling link, the RTC screen
 * stream and the user's consent dialog. startShare binds the capture service and adds this object
 * as status and resolution listener. With a room id it also logs into RTM and requests the RTC
 * room. stopShare tears those pieces down, and destroy removes the listeners and frees the RTC
 * engine. A message id 13 opens a consent dialog whose buttons lead to agreeRequest or
 * rejectRequest, which set the static shareState read by subclasses. Link and stream states are
 * held in rtmConnected and sharing and forwarded as ListenerRegistry events.
 */
package remote.mode.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import base.env.AppEnvironment;
import app.util.DeviceUtils;
import app.event.ListenerRegistry;
import app.rtc.capture.ResolutionNotifier;
import app.rtc.capture.RtcAdapter;
import app.rtc.capture.ScreenCaptureServiceConnection;
import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;
import app.device.CommonUtils;
import app.device.EventBridge;
import app.device.ScreenRotateMonitor;
import app.ui.dialog.CustomDialogHelper;
import app.ui.floatwindow.FloatViewManager;
import app.peldevio.PeldeVioImpl;

import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.ServiceStateBean;
import com.huawei.hwremotedesktop.controller.ShareController;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;
import com.huawei.hwremotedesktop.rtc.ScreenCaptureService;
import com.huawei.rtc.HRTCEngine;

import java.util.Locale;

/**
 * 桌面共享模式
 */
public class ShareMode implements DeviceStrategy, RtcAdapter.ResolutionListener, RtmAdapter.StatusListener,
        ListenerRegistry.EventListener {
    /**
     * Static, so every mode instance sees one value. It is -1 before any decision and after
     * stopShare, 0 after pause or a rejection, and 1 after resume or agreement.
     */
    public static int shareState = -1;

    // rtm连接状态
    public volatile boolean rtmConnected = false;

    // 推流状态
    public volatile boolean sharing = false;

    /**
     * Kept so that a second request is ignored while the dialog is open, and so that stopShare can
     * dismiss it.
     */
    public AlertDialog requestDialog;

    public ScreenRotateMonitor.RotationListener screenListener;

    /**
     * Taken once when the object is built, so the window helper must already supply an app context
     * at construction. startShare and stopShare bind and unbind the service through it.
     */
    public Context context = AppEnvironment.windowHelper.getAppContext();

    @Override
    public void register() {
        ListenerRegistry.getInstance().addListener(5, this);
    }

    @Override
    public void onMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            DeviceUtils.logRdError("ShareMode", "message is empty in onMessage");
            return;
        }
        MessageBean msgBean = CommonUtils.parseJsonAs(message, MessageBean.class).orElse(null);
        if (msgBean == null) {
            return;
        }
        // Request checks run in order. A dialog already showing means the request is ignored. A
        // protection dialog or the network notice (secondFlag) showing rejects with 0. Top app
        // level 4 rejects with 2.
        // Otherwise the dialog is shown.
        if (msgBean.getMsgId() == 13) {
            // 如果弹框已弹出则不再处理后续请求
            if (requestDialog != null && requestDialog.isShowing()) {
                return;
            }
            if (PeldeVioImpl.SingletonHolder.instance.dialogShowing || app.device.DeviceUtils.secondFlag) {
                rejectRequest(0);
                return;
            }
            if (ShareController.getInstance().getTopAppLevel() == 4) {
                rejectRequest(2);
                return;
            }
            String rejectMessage = AppEnvironment.windowHelper.getStringByName("dialog_share_request_tips");
            String agreeMessage = AppEnvironment.windowHelper.getStringByName("dialog_share_protect_app");
            String dialogText = AppEnvironment.windowHelper.getStringByName("dialog_share_not_protect_app");
            app.device.DeviceUtils.reportJson(16, null, null);
            // The dialog callback holds this mode, so its buttons call back into rejectRequest or
            // agreeRequest here.
            ShareRequestListener eventListener = new ShareRequestListener(this);
            CustomDialogHelper dialogHelper = new CustomDialogHelper(AppEnvironment.windowHelper.getAppContext());
            dialogHelper.callback = eventListener;
            // The returned dialog is stored, which the showing check above and stopShare rely on.
            requestDialog = dialogHelper.showCustomDialog(null, rejectMessage, agreeMessage, dialogText, true);
        }
    }

    @Override
    public void onEvent(int eventType, int params) {
        if (eventType == 5) {
            sendCurrentState();
        }
    }

    /**
     * Maps shareState to a reply id. 0 gives 11, the id pause sends, and 1 gives 12, the id resume
     * sends. -1 sends nothing, so there is no reply before any decision or after stopShare.
     */
    public final void sendCurrentState() {
        int msgId;
        if (shareState == 0) {
            msgId = 11;
        } else if (shareState == 1) {
            msgId = 12;
        } else  {
            DeviceUtils.logRdDebug("ShareMode", "state type error!");
            return;
        }
        sendShareState(msgId);
    }

    public final void sendShareState(int msgId) {
        // The English locale keeps the number in plain digits. For msgId 12 the text is
        // {"msgId":12,"message":{"version":"v2"}}.
        String jsonMessage = String.format(Locale.ENGLISH, "{\"msgId\":%s,\"message\":{\"version\":\"v2\"}}", msgId);
        RtmAdapter.getInstance().sendMessage(jsonMessage);
    }

    @Override
    public void onStatusChanged(int status, int errorCode) {
        // Status codes per the log lines: 1000 connected, 1001 disconnected, 1002 no network, 1003
        // connect failure, 1004 reconnected. Event 1 needs rtmConnected and sharing together, so
        // whichever side comes up last raises it. Event 3 is raised only when both are down, by
        // whichever side drops last.
        switch (status) {
            case 1000:
                DeviceUtils.logRdDebug("ShareMode", "onStateChange: rtm connected success!");
                rtmConnected = true;
                if (sharing) {
                    ListenerRegistry.getInstance().notifyListeners(1, -1);
                }
                break;
            case 1001:
                DeviceUtils.logRdDebug("ShareMode", "onStateChange: rtm disconnected!");
                rtmConnected = false;
                if (!sharing) {
                    ListenerRegistry.getInstance().notifyListeners(3, -1);
                }
                break;
            case 1002:
                DeviceUtils.logRdError("ShareMode", "onStateChange: no network!");
                rtmConnected = false;
                // Failures go out as event 4 with a reason: 2 for no network and 1 for a failed
                // connection. onResolutionChanged uses 3, 4 and 5 for stream failures.
                ListenerRegistry.getInstance().notifyListeners(4, 2);
                break;
            case 1003:
                DeviceUtils.logRdError("ShareMode", "onStateChange: rtm connected fail!");
                rtmConnected = false;
                ListenerRegistry.getInstance().notifyListeners(4, 1);
                break;
            case 1004:
                DeviceUtils.logRdDebug("ShareMode", "onStateChange: rtm reconnected success!");
                rtmConnected = true;
                // After a reconnect, event 2 is raised instead of event 1 when the stream is
                // already running.
                if (sharing) {
                    ListenerRegistry.getInstance().notifyListeners(2, -1);
                }
                // 同步桌面共享状态
                sendCurrentState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResolutionChanged(int type, int state) {
        // Type 1 starts sharing. Types 2, 3 and 5 stop it with failure reasons 5, 4 and 3. Type 4
        // stops it only when state is 1, and also hides the window helper's dialog.
        switch (type) {
            case 1:
                sharing = true;
                if (rtmConnected) {
                    ListenerRegistry.getInstance().notifyListeners(1, -1);
                }
                break;
            case 2:
                sharing = false;
                ListenerRegistry.getInstance().notifyListeners(4, 5);
                break;
            case 4:
                if (state == 1) {
                    sharing = false;
                    AppEnvironment.windowHelper.hideDialog();
                    if (!rtmConnected) {
                        ListenerRegistry.getInstance().notifyListeners(3, -1);
                    }
                }
                break;
            case 3:
                sharing = false;
                ListenerRegistry.getInstance().notifyListeners(4, 4);
                break;
            case 5:
                sharing = false;
                ListenerRegistry.getInstance().notifyListeners(4, 3);
                break;
            default:
                break;
        }
    }

    @Override
    public void startShare(String roomId) {
        Intent intent = new Intent();
        intent.setClass(context, ScreenCaptureService.class);
        // A binding failure is only logged, so the rest of the setup still runs.
        try {
            context.bindService(intent, ScreenCaptureServiceConnection.getInstance(),
                    Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            DeviceUtils.logRdError("ShareMode", "bindService failed");
        }
        ((RtmAdapter2) RtmAdapter.getInstance()).statusListeners.add(this);
        // destroy, not stopShare, removes the RTM status and RTC resolution listeners, so they
        // stay attached between shares.
        RtcAdapter.getInstance().listeners.add(this);
        RtmAdapter2 rtmAdapter = (RtmAdapter2) RtmAdapter.getInstance();
        // With a null room id the RTM login and RTC room request are skipped. The listeners,
        // service binding and rotation monitor are still set up.
        if (roomId != null) {
            EventBridge.INSTANCE.addListener(rtmAdapter);
            rtmAdapter.rtmEngine.login(roomId, DeviceUtils.deviceType);
        }
        RtcAdapterImpl rtcAdapterImpl = (RtcAdapterImpl) RtcAdapter.getInstance();
        if (roomId != null) {
            rtcAdapterImpl.userId = DeviceUtils.deviceType;
            rtcAdapterImpl.roomId = roomId;
            // The session id is assigned inside the call as room id followed by user id. For
            // example, room "100" and user "7" give "1007".
            rtcAdapterImpl.requestRtcConfig(roomId, rtcAdapterImpl.sessionId = rtcAdapterImpl.roomId + rtcAdapterImpl.userId,
                    RtcAdapterImpl.RtcAction.RTC_JOIN_ROOM);
        }
        ListenerRegistry.getInstance().addListener(5, this);
        AppEnvironment.windowHelper.handleDoodleOperation(5);
        screenListener = ScreenChangeHandler.INSTANCE;
        ScreenRotateMonitor.INSTANCE.addListener(screenListener);
    }

    @Override
    public void stopShare() {
        app.device.DeviceUtils.sendRecord(System.currentTimeMillis(), AppEnvironment.windowHelper.getStringByName("close_hw_desktop"));
        // Unbinds only when the connection reports being connected, since Android throws
        // IllegalArgumentException when unbinding a connection that is not bound.
        if (ScreenCaptureServiceConnection.getInstance().mConnected) {
            context.unbindService(ScreenCaptureServiceConnection.getInstance());
        }
        RtcAdapterImpl rtcAdapterImpl = (RtcAdapterImpl) RtcAdapter.getInstance();
        // 停止录屏采集
        MediaProjection mediaProjection = rtcAdapterImpl.mediaProjection;
        // Each capture resource is stopped or released and its field set to null, so a later
        // stopShare skips it.
        if (mediaProjection != null) {
            mediaProjection.stop();
            rtcAdapterImpl.mediaProjection = null;
        }
        // 退出RTC连接
        HRTCEngine engine = rtcAdapterImpl.rtcEngine;
        if (engine != null) {
            engine.leaveRoom();
        }
        ImageReader imageReader = rtcAdapterImpl.imageReader;
        if (imageReader != null) {
            imageReader.close();
            rtcAdapterImpl.imageReader = null;
        }
        VirtualDisplay virtualDisplay = rtcAdapterImpl.virtualDisplay;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            rtcAdapterImpl.virtualDisplay = null;
        }
        // Mute is cleared, and a ResolutionNotifier with type 6 and state -1 is posted to the
        // adapter's main handler.
        rtcAdapterImpl.setMuted(false);
        rtcAdapterImpl.mainHandler.post(new ResolutionNotifier(rtcAdapterImpl, 6, -1));
        // 退出RTM连接
        RtmAdapter2 rtmAdapter = (RtmAdapter2) RtmAdapter.getInstance();
        rtmAdapter.rtmEngine.disconnect();
        EventBridge.INSTANCE.removeListener(rtmAdapter);
        AppEnvironment.windowHelper.handleDoodleOperation(6);
        ScreenRotateMonitor.INSTANCE.removeListener(screenListener);
        // 记录推流状态
        shareState = -1;
        // With shareState back at -1, sendCurrentState stays silent until a new decision. Any
        // request dialog still held is dismissed.
        if (requestDialog != null) {
            requestDialog.dismiss();
        }
    }

    @Override
    public void destroy() {
        ((RtmAdapter2) RtmAdapter.getInstance()).statusListeners.remove(this);
        RtcAdapter.getInstance().listeners.remove(this);
        RtcAdapterImpl rtcAdapterImpl = (RtcAdapterImpl) RtcAdapter.getInstance();
        // The field is set to null after HRTCEngine.destroy, so a repeated destroy skips the
        // engine teardown.
        if (rtcAdapterImpl.rtcEngine != null) {
            DeviceUtils.logRdDebug("RtcAdapterImpl", "rtc adapter destroy");
            rtcAdapterImpl.stopFrameTimer();
            HRTCEngine.destroy();
            rtcAdapterImpl.rtcEngine = null;
        }
        ListenerRegistry.getInstance().removeListener(this);
    }

    @Override
    public void pause() {
        // The state is set first so subclasses drop input, then the mode mutes, sends id 11 to the
        // peer and records a timestamped entry. resume mirrors this with state 1, unmute and id
        // 12.
        shareState = 0;
        // 关闭语音数据上传
        RtcAdapter.getInstance().setMuted(true);
        sendShareState(11);
        long ts = System.currentTimeMillis();
        app.device.DeviceUtils.sendRecord(ts, AppEnvironment.windowHelper.getStringByName("pause_hw_desktop"));
        app.device.DeviceUtils.reportRecord(ts, 0, 3);
    }

    @Override
    public void resume() {
        shareState = 1;
        // 开启语音数据上传
        RtcAdapter.getInstance().setMuted(false);
        sendShareState(12);
        long ts = System.currentTimeMillis();
        app.device.DeviceUtils.sendRecord(ts, AppEnvironment.windowHelper.getStringByName("resume_hw_desktop"));
        app.device.DeviceUtils.reportRecord(ts, 1, 3);
    }

    @Override
    public void release() {
        // Only unhooks from the listener registry. The stream and links are left untouched, so
        // switching modes keeps sharing running.
        ListenerRegistry.getInstance().removeListener(this);
    }

    /**
     * 接收同意
     */
    public void agreeRequest() {
        // Sets state 1, turns the floating window switch on, replies with id 13 and state 1, and
        // unmutes. Unlike resume, it sends no id 12.
        shareState = 1;
        Context context = AppEnvironment.windowHelper.getAppContext();
        FloatViewManager.getInstance(context).updateSwitchState(true);
        // 同意桌面共享请求，回复已允许
        MessageBean msgBean = new MessageBean();
        msgBean.setMsgId(13);
        ServiceStateBean stateBean = new ServiceStateBean();
        stateBean.setState(1);
        msgBean.setMessage(stateBean);
        RtmAdapter.getInstance().sendMessage(msgBean.toJsonString());
        RtcAdapter.getInstance().setMuted(false);
        long ts = System.currentTimeMillis();
        app.device.DeviceUtils.sendRecord(ts, AppEnvironment.windowHelper.getStringByName("agree_hw_desktop"));
    }

    /**
     * State 0 makes subclasses drop input. The reply carries the given state: 0 from the dialog, a
     * protection dialog or the network notice, and 2 when the top app level is 4.
     */
    public void rejectRequest(int state) {
        shareState = 0;
        MessageBean msgBean = new MessageBean();
        msgBean.setMsgId(13);
        ServiceStateBean stateBean = new ServiceStateBean();
        stateBean.setState(state);
        msgBean.setMessage(stateBean);
        RtmAdapter.getInstance().sendMessage(msgBean.toJsonString());
        long ts = System.currentTimeMillis();
        app.device.DeviceUtils.sendRecord(ts, AppEnvironment.windowHelper.getStringByName("reject_hw_desktop"));
    }
}
