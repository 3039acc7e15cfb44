/*
 * Drives the connect screen. It validates a typed code and posts a room request, starts the
 * screen-capture permission flow, shows error tips, and builds the privacy or agreement dialog
 * text. Every UI method casts the ConnectCallback view to ConnectActivity and writes its fields
 * directly, so the view passed in must be that activity. Room responses go to the ConnectModelImpl
 * created in the constructor, which is given this presenter.
 */
package app.presenter.connect;

import android.app.ActivityManager;
import android.media.projection.MediaProjectionManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;

import app.connect.callback.ConnectModelImpl;
import app.connect.callback.Marker;
import app.device.CommonUtils;
import app.device.TermsUtils;
import app.roomid.model.RoomIdModel;
import app.text.links.LinkText;
import app.ui.connect.ConnectCallback;
import app.ui.connect.SpanHighlighter;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.hwremotedesktop.net.HttpParams;
import com.huawei.hwremotedesktop.net.OkHttpHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * 控制Activity的presenter实现类
 *
 */
public class ConnectPresenter {
    public static volatile ConnectPresenter INSTANCE;
    public ConnectCallback view;
    /**
     * Also serves as the HTTP callback for room requests; requestRoom does nothing while it is
     * null.
     */
    public Marker roomCallback;

    public boolean isStarted = false;

    public ConnectPresenter(ConnectCallback connectView) {
        this.view = connectView;
        this.roomCallback = new ConnectModelImpl(this);
        new RoomIdModel(this);
    }

    /**
     * Sends a room request only for non-empty text that fully matches CommonUtils.pinPattern;
     * anything else returns silently with no error shown.
     */
    public void requestRoom(String text) {
        Marker marker = roomCallback;
        if (marker == null) {
            return;
        }
        ConnectModelImpl connectModel = (ConnectModelImpl) marker;
        if (TextUtils.isEmpty(text) || !CommonUtils.pinPattern.matcher(text).matches()) {
            return;
        }

        // 24 random bytes become a 48-character hex uuid sent with the request.
        byte[] randomBytes = new byte[24];
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            DeviceUtils.logError("EncryptUtil", "getSecureRandomBytes: NoSuchAlgorithmException");
        }
        try {
            // Falls back to SHA1PRNG when no strong source is available. If neither can be used,
            // the bytes are emptied and the uuid is sent as an empty string.
            SecureRandom generator = (random == null) ? SecureRandom.getInstance("SHA1PRNG") : random;
            generator.nextBytes(randomBytes);
        } catch (NoSuchAlgorithmException e) {
            DeviceUtils.logError("EncryptUtil", "getSecureRandomBytes getInstance: NoSuchAlgorithmException");
            randomBytes = new byte[0];
        } catch (Exception e) {
            DeviceUtils.logError("EncryptUtil", "getSecureRandomBytes getInstance: exception : " + e.getMessage());
            randomBytes = new byte[0];
        }

        String uuid = DeviceUtils.bytesToHex(randomBytes);
        HttpParams params = new HttpParams();
        params.add("number", text);
        params.add("uuid", uuid);
        params.add("userType", DeviceUtils.deviceType);
        String roomUrl = ApiService.getInstance().getRoomUrl();
        // The class's simple name is passed as the request tag, and connectModel receives the
        // response.
        OkHttpHelper.getInstance().doPost(ConnectModelImpl.class.getSimpleName(), roomUrl, params, connectModel);
    }

    /**
     * Stores the code on the activity for use once capture permission returns. Request code 1
     * identifies the screen-capture consent result in the activity. Nothing is started if the
     * system service is not a MediaProjectionManager.
     */
    public void startScreenCapture(String connectCode) {
        ConnectActivity activity = (ConnectActivity) view;
        activity.connectCode = connectCode;
        Object systemService = activity.getSystemService("media_projection");
        if (systemService instanceof MediaProjectionManager) {
            activity.mediaProjectionManager = (MediaProjectionManager) systemService;
            activity.startActivityForResult(activity.mediaProjectionManager.createScreenCaptureIntent(), 1);
        }
    }

    public void showTryLaterTip() {
        ConnectActivity activity = (ConnectActivity) view;
        // Input is locked: the keyboard closes, the field stops taking focus and no code is sent
        // until refreshConnectCode resets the input state.
        activity.hideKeyboard();
        activity.verifyCodeView.isSubmitting = true;
        activity.showErrorTip(activity.getString(R.string.try_one_hour_later, 1));
    }

    /**
     * Clears isSubmitting so the code field accepts input again.
     */
    public void showConnectFailed() {
        ConnectActivity activity = (ConnectActivity) view;
        activity.showErrorTip(activity.getString(R.string.connect_failed));
        activity.verifyCodeView.isSubmitting = false;
    }

    /**
     * Input is unlocked and the task is brought forward before the tip is shown; flag 1 is
     * ActivityManager.MOVE_TASK_WITH_HOME. The boolean picks the server-error text or the
     * no-network text.
     */
    public void showNetworkError(boolean isServerFailedMessage) {
        ConnectActivity activity = (ConnectActivity) view;
        activity.verifyCodeView.isSubmitting = false;
        Object systemService = activity.getSystemService("activity");
        if (systemService instanceof ActivityManager) {
            ((ActivityManager) systemService).moveTaskToFront(activity.getTaskId(), 1);
        }
        activity.showErrorTip(activity.getString(isServerFailedMessage
                ? R.string.tips_connected_server_error : R.string.tips_connected_no_network));
    }

    /**
     * @param privacyState 1: privacy statement, 2: service agreement, 3: both
     */
    public void showPrivacyDialog(int privacyState) {
        ConnectActivity activity = (ConnectActivity) view;
        // The country code "cn" selects the China pages and texts; any other code uses the global
        // versions.
        boolean isChina = TermsUtils.getCountryCode().equals("cn");
        String privacyPage = isChina ? "remote_privacy.html" : "remote_global_privacy.html";
        String agreementPage = isChina ? "remote_user_protocol.html" : "remote_global_user_protocol.html";

        // link text resource id -> page or tag opened on click
        HashMap<Integer, String> links = new HashMap<>();
        String detail;
        // State 1 gives the privacy statement, state 2 the service agreement and state 3 both. For
        // any other state, detail stays empty and no dialog is shown.
        if (privacyState == 1) {
            activity.showPrivacyDialog(1, activity.getText(R.string.dialog_content_privacy),
                    activity.getText(R.string.dialog_title_privacy));
            if (isChina) {
                detail = activity.getString(R.string.dialog_detail_privacy);
                links.put(R.string.update_details, "privacy_tag");
            } else {
                detail = activity.getString(R.string.dialog_content_detail_privacy);
            }
            links.put(R.string.about_privacy_statement, privacyPage);
        } else if (privacyState == 2) {
            activity.showPrivacyDialog(2, activity.getText(R.string.dialog_content_agreement),
                    activity.getText(R.string.dialog_change_agreement));
            detail = activity.getString(R.string.dialog_content_detail_agreement);
            links.put(R.string.remote_service_agreement, agreementPage);
        } else if (privacyState == 3) {
            activity.showPrivacyDialog(3, activity.getText(R.string.dialog_content_agreement_and_privacy),
                    activity.getText(R.string.dialog_change_info));
            if (isChina) {
                detail = activity.getString(R.string.dialog_detail_agreement_and_privacy);
                links.put(R.string.update_details, "user_statement_tag");
            } else {
                detail = activity.getString(R.string.dialog_content_detail_agreement_and_privacy);
            }
            links.put(R.string.about_privacy_statement, privacyPage);
            links.put(R.string.remote_service_agreement, agreementPage);
        } else {
            detail = "";
        }

        // Also stops here if the resource string for detail is empty, after the dialog has already
        // been shown.
        if (TextUtils.isEmpty(detail)) {
            return;
        }
        LinkText linkText = new LinkText(detail);
        // Placeholders are filled only in the China texts: %1$s always, and %2$s and %3$s by
        // state. The global texts are used as written, and the links in the map are applied to
        // them.
        if (isChina) {
            linkText.setLinkText("%1$s", activity.getText(R.string.update_details));
            if (privacyState == 1) {
                linkText.setLinkText("%2$s", activity.getText(R.string.about_privacy_statement));
            }
            if (privacyState == 3) {
                linkText.setLinkText("%2$s", activity.getText(R.string.remote_service_agreement));
                linkText.setLinkText("%3$s", activity.getText(R.string.about_privacy_statement));
            }
        }
        // The activity receives the link clicks.
        linkText.listener = activity;
        // Each entry of the links map is handed to SpanHighlighter, which is given the activity
        // and linkText.
        links.forEach(new SpanHighlighter(activity, linkText));
        // Colour 0 is fully transparent, so a tapped link gets no highlight box.
        activity.privacyMessageView.setHighlightColor(0);
        // Without LinkMovementMethod, the TextView would not send taps to the link spans.
        activity.privacyMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        activity.privacyMessageView.setText(linkText);
    }
}
