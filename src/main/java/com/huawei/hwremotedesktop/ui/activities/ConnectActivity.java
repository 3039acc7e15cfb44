/*
 * Runs the connect-code screen. The user types a code, the Connector checks it and reports back
 * through the ConnectCallback methods, and a share request from it leads to a screen-capture
 * permission prompt, a share confirmation dialog and then a screen-share session.
 * startShareSession registers ShareStateListener with EventObserver, and that listener sends its
 * events 1 to 4 to startScreenShare, a connector reset, onShareStopped and handleConnectError. The
 * flags sharing, disconnectedFlag, serverErrorFlag and activityResumed carry state between these
 * callbacks, the lifecycle methods and the static helpers. onResume also checks the overlay
 * permission and the privacy/agreement versions, and onDestroy tears down the connect task,
 * listeners, share session and floating window.
 */
package com.huawei.hwremotedesktop.ui.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.base.util.AppUtils;

import remote.desktop.core.connect.session.ConnectCallback;
import remote.desktop.core.connect.session.ConnectTask;
import remote.desktop.core.connect.session.Connector;
import remote.desktop.core.connect.session.LinkSpannableString;
import remote.desktop.core.connect.session.OnEditTextListener;
import remote.desktop.core.connect.session.PhoneStateMonitor;
import remote.desktop.core.connect.session.TextClickListener;
import remote.desktop.core.engine.event.EventObserver;
import remote.desktop.core.engine.lifecycle.ConnectionManager;
import remote.desktop.core.engine.share.ScreenShareManager;
import remote.desktop.core.engine.stream.ShareSessionImpl;
import remote.desktop.core.record.RecordManager;
import remote.desktop.core.report.LogReporter;
import remote.desktop.core.report.ReporterProvider;
import remote.desktop.core.rtc.RtcManager;
import remote.desktop.core.ui.base.BaseActivity;
import remote.desktop.core.ui.widget.dialog.DialogClickListener;
import remote.desktop.core.ui.widget.dialog.DialogFactory;
import remote.desktop.core.ui.widget.floating.FloatWindowManager;
import remote.desktop.core.update.UpdateCallback;
import remote.desktop.core.util.FloatWindowHolder;
import remote.desktop.core.util.NetworkMonitor;
import remote.desktop.core.util.OrientationHelper;
import remote.desktop.core.util.PermissionUtils;
import remote.desktop.core.util.ScreenOrientationListener;
import remote.desktop.core.util.SpUtils;
import remote.desktop.core.util.TopAppTracker;
import remote.desktop.core.util.WindowUtils;

import com.huawei.hwremotedesktop.DesktopApp;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.TopAppInfoBean;
import com.huawei.hwremotedesktop.net.NetworkType;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;
import com.huawei.hwremotedesktop.ui.view.ErrorInfoLabelView;
import com.huawei.hwremotedesktop.ui.view.VerifyCodeView;
import com.huawei.hwremotedesktop.ui.view.floatwindow.FloatLayout;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;
import com.huawei.updatesdk.UpdateSdkAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for entering the connect code and sharing the screen
 */
public class ConnectActivity extends BaseActivity implements OnEditTextListener<String>, View.OnClickListener,
        ConnectCallback, DialogClickListener, TextClickListener, PopupMenu.OnMenuItemClickListener,
        NetworkMonitor.NetworkListener {
    /**
     * Request code that links the screen-capture result in onActivityResult back to the request
     * made in onShareRequested; results with any other code are ignored there.
     */
    private static final int AUTHORIZE_REQUEST_CODE = 1;

    /**
     * Event ids that ShareStateListener is registered for; each one has a case in its onEvent
     * switch, so a new id here needs a matching case there.
     */
    public static final int[] eventTypes = {1, 2, 3, 4};

    /**
     * True from startScreenShare until onShareStopped. It blocks a second startScreenShare, stops
     * onResume from calling startRefresh, makes Back move the task to the background instead of
     * closing, and makes onDestroy stop the share session and floating window.
     */
    public boolean sharing = false;

    /**
     * 当RTM建链异常时,此标志位为true
     */
    public boolean serverErrorFlag = false;

    /**
     * 当Activity处于前台时,此变量为true
     */
    public boolean activityResumed = false;

    /**
     * Set by onDisconnected and cleared by startScreenShare; while it is set, onShareStopped keeps
     * the disconnection error text instead of replacing it with the input prompt.
     */
    public boolean disconnectedFlag = false;

    /**
     * 屏幕分享监听
     */
    public EventObserver.EventListener shareListener;

    /**
     * 屏幕分享使用的会话id
     */
    public String sessionId;

    /**
     * 用于电话状态监听
     */
    public PhoneStateMonitor phoneStateListener;

    /**
     * 屏幕录屏管理类
     */
    public MediaProjectionManager projectionManager;

    /**
     * 分享时的弹窗对象
     */
    public AlertDialog shareDialog;

    /**
     * 悬浮窗权限弹窗对象
     */
    public AlertDialog permissionDialog;

    /**
     * 隐私声明协议弹窗对象
     */
    public AlertDialog privacyDialog;

    /**
     * 隐私声明弹窗文本
     */
    public TextView privacyMessageView;

    /**
     * 弹窗工具类
     */
    public DialogFactory dialogFactory;

    /**
     * 更新检测工具类
     */
    public UpdateCallback updateChecker;

    /**
     * 连接工具对象
     */
    public Connector connector;

    /**
     * 验证码View对象
     */
    public VerifyCodeView verifyCodeView;

    /**
     * 错误信息布局
     */
    public ErrorInfoLabelView errorInfoLabel;

    /**
     * 显示状态文本提示
     */
    public HwTextView tipsText;

    /**
     * 连接码下方提示文本
     */
    public HwTextView connectBelowText;

    /**
     * 验证码输入框
     */
    public EditText codeInput;

    /**
     * 菜单显示图标
     */
    public ImageView menuButton;

    /**
     * 下拉菜单
     */
    public PopupMenu popupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is added
        // before super.onCreate so the window has it before the superclass creation step runs.
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);

        // Paired with ConnectionManager.release in onDestroy.
        ConnectionManager.getInstance().init();
        // 更新检测
        updateChecker = new UpdateCallback(this);
        // The update check reports to updateChecker; onDestroy releases the SDK callback only when
        // updateChecker was set.
        UpdateSdkAPI.checkTargetAppUpdate(this, getPackageName(), updateChecker);
    }

    @Override
    public void initView() {
        // 连接工具类初始化，并传递回调
        connector = new Connector(this);

        // 验证码view初始化并且设定监听
        verifyCodeView = findViewById(R.id.tv_verify_code);
        // The code view calls onEditComplete once a code has been entered, and that starts a
        // connect attempt.
        verifyCodeView.setOnEditTextListener(this);

        errorInfoLabel = findViewById(R.id.error_info_label_view);
        // Only the error label is routed into onClick, and what a click does there depends on the
        // label's current ErrorType.
        errorInfoLabel.setOnClickListener(this);

        // 状态提示文本初始化
        tipsText = findViewById(R.id.tv_tips);
        tipsText.setText(getString(R.string.tv_input_connect_code, 6));
        connectBelowText = findViewById(R.id.connect_below_tv);

        // Kept for focus and keyboard handling; hideKeyboard turns its focusability off and
        // focusCodeInput turns it back on.
        codeInput = verifyCodeView.getEditText();

        // 菜单图标初始化
        menuButton = findViewById(R.id.iv_menu);
        // Opens the overflow menu whose items are handled in onMenuItemClick.
        menuButton.setOnClickListener(view -> {
            if (popupMenu != null) {
                popupMenu.show();
            }
        });

        // A tap anywhere on the input area moves focus to the code field and asks for the
        // keyboard.
        findViewById(R.id.layout_input).setOnClickListener(view -> {
            codeInput.requestFocus();
            showKeyboard();
        });

        // 弹窗工厂类初始化，并设置点击监听
        dialogFactory = new DialogFactory(this);
        // Sends dialog button clicks to onPositiveClick and onNegativeClick, which switch on the
        // click event id.
        dialogFactory.listener = this;

        // 下拉菜单初始化，并且注册监听
        popupMenu = new PopupMenu(this, menuButton);
        popupMenu.getMenuInflater().inflate(R.menu.menu_appbar_layout, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);

        // 分享弹窗初始化，并且注册监听
        View dialogScreenShare = getLayoutInflater().inflate(R.layout.dialog_screen_share, null);
        ((TextView) dialogScreenShare.findViewById(R.id.dialog_message))
                .setText(getResources().getString(R.string.screen_share_content));

        // Built once and reused; onActivityResult shows it each time a capture intent comes back.
        if (shareDialog == null) {
            AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(this);
            dialogBuilder.setTitle(getResources().getString(R.string.share_screen));
            dialogBuilder.setView(dialogScreenShare);
            // Cancel resets the code view so a new code can be typed; the share session is not
            // started on this path.
            dialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                AppUtils.recordEvent(10, null, null);
                // 点击取消,切换显示文本为输入连接码文本
                verifyCodeView.stopVerify();
                verifyCodeView.clearInput();
                showTip(getString(R.string.tv_input_connect_code, 6));
            });

            // Share registers the share listener if needed and starts the session for the
            // sessionId stored by onShareRequested.
            dialogBuilder.setPositiveButton(getResources().getString(R.string.share), (dialog, which) -> {
                // 点击分享弹窗中的分享按钮
                AppUtils.recordEvent(11, null, null);
                startShareSession();
            });

            // 弹窗取消时,切换显示文本为输入连接码文本
            dialogBuilder.setOnCancelListener(dialog -> {
                verifyCodeView.clearInput();
                verifyCodeView.stopVerify();
                showTip(getString(R.string.tv_input_connect_code, 6));
            });

            shareDialog = dialogBuilder.create();
            // Touches outside are ignored, so the dialog only ends through Share, Cancel or Back.
            shareDialog.setCanceledOnTouchOutside(false);
        }

        // 初始化电话状态监听
        phoneStateListener = PhoneStateMonitor.getInstance();
        // Registered only when the monitor holds a TelephonyManager; onDestroy undoes this by
        // listening again with no events.
        TelephonyManager telephonyManager = phoneStateListener.telephonyManager;
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, 256);
        }

        // A repair failure is only logged, so the screen still opens.
        try {
            // 修复记录数据
            RecordManager.getInstance(this).repairRecordData();
        } catch (RemoteDesktopException exception) {
            AppUtils.logError("ConnectActivity", "repair record data exception");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_connect;
    }

    @Override
    public void onConnecting(String code) {
        // 显示验证状态
        showTip(getResources().getString(R.string.connecting));
        // 验证状态变更为验证中
        verifyCodeView.startVerify();
    }

    @Override
    public void onRetryRequired() {
        // 隐藏提示文本,显示重试提示
        tipsText.setVisibility(View.GONE);
        errorInfoLabel.setVisibility(View.VISIBLE);
        errorInfoLabel.setError(getResources().getString(R.string.try_again),
                ErrorInfoLabelView.ErrorType.CONNECT_AGAIN);
        verifyCodeView.stopVerify();
    }

    @Override
    public void onCodeReset() {
        // 切回未验证状态
        showTip(getString(R.string.tv_input_connect_code, 6));
        focusCodeInput();
    }

    /**
     * 获取connector实例
     */
    public static Connector getConnector(ConnectActivity connectActivity) {
        // Static accessor that ShareStateListener uses to reach the connector.
        return connectActivity.connector;
    }

    @Override
    public void onConnectFailed(String msg) {
        // 验证状态变更为验证失败
        verifyCodeView.stopVerify();
        showErrorTip(msg);
    }

    @Override
    public void onDisconnected() {
        disconnectedFlag = true;
        verifyCodeView.stopVerify();
        // 将页面移回前台
        ActivityManager manager = getSystemService(Context.ACTIVITY_SERVICE) instanceof ActivityManager
                ? (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE) : null;
        if (manager != null) {
            manager.moveTaskToFront(getTaskId(), 1);
        }
        showErrorTip(getString(serverErrorFlag ? R.string.tips_connected_server_error
                : R.string.tips_connected_no_network));
    }

    @Override
    public void onShareRequested(String sessionId) {
        this.sessionId = sessionId;

        MediaProjectionManager sTmp = getSystemService(Context.MEDIA_PROJECTION_SERVICE) instanceof MediaProjectionManager
                ? (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE) : null;
        if (sTmp != null) {
            projectionManager = sTmp;
            startActivityForResult(projectionManager.createScreenCaptureIntent(), AUTHORIZE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a null data intent return early, so the connector is never
        // prepared without a capture intent.
        if (requestCode != AUTHORIZE_REQUEST_CODE || data == null) {
            return;
        }
        // 用户同意,则接入
        ((RtcAdapterImpl) RtcManager.getAdapter()).captureIntent = data;

        // 通过sessionId建立连接
        connector.prepare(sessionId);
        // The capture intent is stored on the RTC adapter first, and prepare runs before start;
        // sharing itself only begins later, from the Share button of shareDialog.
        connector.start();
        // The isShowing check stops a second show when a result arrives while the dialog is
        // already up.
        if (shareDialog != null && !shareDialog.isShowing()) {
            shareDialog.show();
        }
    }

    @Override
    public void onEditComplete(String code) {
        // 切回提示文本显示,隐藏错误提示
        if (tipsText.getVisibility() == View.GONE) {
            tipsText.setVisibility(View.VISIBLE);
            errorInfoLabel.setVisibility(View.GONE);
        }

        if (connector != null && !NetworkType.NONE.equals(AppUtils.getNetworkType())) {
            // 通过输入的连接码建立连接
            connector.connect(code);
        } else {
            verifyCodeView.clearInput();
            updateNetworkState(false);
        }
    }

    @Override
    public void onReleaseRequested() {
        connector.release();
    }

    @Override
    public void onClick(View view) {
        String warn = "Unbind click event";
        if (view.getId() == R.id.error_info_label_view) {
            ErrorInfoLabelView.ErrorType errorType = errorInfoLabel.getErrorType();
            if (errorType == ErrorInfoLabelView.ErrorType.CONNECT_AGAIN) {
                Editable codeNum = verifyCodeView.getEditText().getText();
                // A null Editable returns silently, with no retry and no log.
                if (codeNum == null) {
                    return;
                }
                String code = codeNum.toString().trim();
                if (connector != null) {
                    // 通过输入的连接码建立连接
                    connector.connect(code);
                }
                return;
            } else if (errorType == ErrorInfoLabelView.ErrorType.SET_NETWORK) {
                Intent intent = new Intent();
                // The intent is pinned to the system settings package. A SecurityException or
                // ActivityNotFoundException is logged under the NetworkUtil tag, while a
                // successful start returns before that log line.
                intent.setPackage("com.android.settings");
                warn = "NetworkSettings activity not found";
                try {
                    intent.setAction("android.settings.WIRELESS_SETTINGS");
                    intent.putExtra("use_emui_ui", true);
                    startActivity(intent);
                    return;
                } catch (SecurityException ex) {
                    warn = "SecurityException when start Settings activity for network";
                } catch (ActivityNotFoundException ex) {
                    // no handler
                }
                AppUtils.logError("NetworkUtil", warn);
                return;
            } else {
                warn = "Couldn't click";
            }
        }
        AppUtils.logWarn("ConnectActivity", warn);
    }

    @Override
    public void onLocked() {
        hideKeyboard();
        verifyCodeView.clearInput();
        showTip(getString(R.string.try_one_hour_later, 1));
    }

    @Override
    public void onVerifyFailed(int failedCount) {
        String tipString;
        verifyCodeView.stopVerify();
        if (failedCount >= 1 && failedCount <= 3) {
            tipString = getString(R.string.connection_code_error);
        } else if (failedCount <= 3 || failedCount >= 10) {
            // commit writes the lock flag synchronously before onLocked runs.
            SharedPreferences.Editor editor = SpUtils.getInstance().getPreferences().edit();
            editor.putBoolean("has_over_ten_times", true);
            editor.commit();

            // 输入错误达到10次,锁定
            onLocked();
            return;
        } else {
            AppUtils.recordEvent(7, null, null);

            int lockTime = 1;
            // Example: failedCount 7 gives remainCount 3, which chooses the plural form and fills
            // the first placeholder; lockTime fills the second.
            int remainCount = 10 - failedCount;
            // 提示剩余可输入次数
            tipString = getResources().getQuantityString(
                    R.plurals.error_count_string, remainCount, remainCount, lockTime);
        }
        // 设置显示验证错误相关文本
        showErrorTip(tipString);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.menu_about:
                AppUtils.recordEvent(23, null, null);
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_service_record:
                AppUtils.recordEvent(21, null, null);
                intent = new Intent(this, ServiceRecordActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        activityResumed = false;
        NetworkMonitor.INSTANCE.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        connector.resume();

        boolean networkAvailable = !NetworkType.NONE.equals(AppUtils.getNetworkType());
        // The current network state is applied immediately, before the monitor is registered for
        // later changes.
        updateNetworkState(networkAvailable);

        NetworkMonitor.INSTANCE.register(this);

        // Checked on every resume, so coming back from settings without granting the permission
        // shows the dialog again. The dialog is built once and reused, and its Cancel button
        // finishes the activity.
        if (!Settings.canDrawOverlays(this)) {
            String btnName = getResources().getString(R.string.permission_to_setting);
            // 悬浮窗权限弹窗,点击取消则退出页面
            View dialogPermission = getLayoutInflater().inflate(R.layout.dialog_screen_share, null);
            ((TextView) dialogPermission.findViewById(R.id.dialog_message))
                    .setText(getResources().getString(R.string.float_permission_prompt));

            if (permissionDialog == null) {
                permissionDialog = DialogFactory.createBuilder(this)
                        .setTitle(getResources().getString(R.string.float_permission_title))
                        .setView(dialogPermission)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                        .setPositiveButton(btnName,
                                (dialog, which) -> PermissionUtils.getInstance().requestOverlayPermission(this))
                        .create();
            }
            permissionDialog.show();
        }

        // The connector refresh is skipped while a share is running.
        if (!sharing) {
            connector.startRefresh();
        }

        // Returns early so a second privacy dialog is not stacked on one already showing.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }

        // 隐私声明版本检查
        SpUtils sp = SpUtils.getInstance();
        String versionName = sp.getString("privacy_statement_version", "");
        String userVersionName = sp.getString("user_agreement_version", "");
        // On a first run both versions are empty; both are stored as 1.0.0 and no dialog is shown.
        if (TextUtils.isEmpty(versionName) && TextUtils.isEmpty(userVersionName)) {
            // 若隐私版本和用户版本都为空,写入初始化版本 1.0.0
            SharedPreferences.Editor editor = SpUtils.getInstance().getPreferences().edit();
            editor.putString("privacy_statement_version", "1.0.0");
            editor.commit();

            editor = SpUtils.getInstance().getPreferences().edit();
            editor.putString("user_agreement_version", "1.0.0");
            editor.commit();
        } else {
            // Example: privacy 1.0.0 and agreement empty gives type 2; privacy empty and agreement
            // 1.0.0 gives type 1; both 1.0.0 returns with no dialog; neither equal to 1.0.0 keeps
            // type 3.
            int dialogType = 3;
            if (versionName.equals("1.0.0") || userVersionName.equals("1.0.0")) {
                if (!versionName.equals("1.0.0")) {
                    // 隐私声明更新
                    dialogType = 1;
                } else if (!userVersionName.equals("1.0.0")) {
                    // 用户协议更新
                    dialogType = 2;
                } else {
                    return;
                }
            }
            // 展示对应变更弹窗
            showAgreementDialog(dialogType);
        }
    }

    /**
     * 隐私变更弹框
     *
     * @param change 弹窗类型
     */
    public final void showAgreementDialog(int change) {
        // showPrivacyDialog must run before the link step below because it assigns
        // privacyMessageView. For an unknown change value the content stays empty, so no dialog
        // and no links are set up.
        String content = "";
        List<Integer> hrefList = new ArrayList<>();
        switch (change) {
            case 1: {
                showPrivacyDialog(1,
                        getText(R.string.dialog_content_privacy), getText(R.string.dialog_title_privacy));
                content = getString(R.string.dialog_content_detail_privacy);
                hrefList.add(R.string.about_privacy_statement);
                break;
            }
            case 2: {
                showPrivacyDialog(2,
                        getText(R.string.dialog_content_agreement), getText(R.string.dialog_change_agreement));
                content = getString(R.string.dialog_content_detail_agreement);
                hrefList.add(R.string.remote_service_agreement);
                break;
            }
            case 3: {
                showPrivacyDialog(3,
                        getText(R.string.dialog_content_agreement_and_privacy), getText(R.string.dialog_change_info));
                content = getString(R.string.dialog_content_detail_agreement_and_privacy);
                hrefList.add(R.string.about_privacy_statement);
                hrefList.add(R.string.remote_service_agreement);
                break;
            }
            default:
                break;
        }

        if (!TextUtils.isEmpty(content)) {
            LinkSpannableString spannableString = new LinkSpannableString(content);
            spannableString.listener = this;
            // Each link text is found in the content with indexOf, and text that isn't found gets
            // no span. The span tag is the resource id as a string, which is what onTextClick
            // compares against.
            for (int item : hrefList) {
                String temp = getString(item);
                int start = content.indexOf(temp);
                if (start >= 0) {
                    spannableString.setClickSpan(String.valueOf(item), start, start + temp.length());
                }
            }
            // LinkMovementMethod is what makes the clickable spans respond to taps; a highlight
            // color of 0 removes the tint when a link is pressed.
            privacyMessageView.setHighlightColor(0);
            privacyMessageView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyMessageView.setText(spannableString);
        }
    }

    /**
     * show Privacy dialog
     *
     * @param type    类型
     * @param message 提示内容
     * @param title   标题
     */
    public final void showPrivacyDialog(int type, CharSequence message, CharSequence title) {
        // Reuses the share dialog layout and reveals its privacy message view for the links. The
        // type passed to createDialog matches the cases 1 to 3 handled in onPositiveClick and
        // onNegativeClick.
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        View dialogPermission = layoutInflater.inflate(R.layout.dialog_screen_share, null);
        ((TextView) dialogPermission.findViewById(R.id.dialog_message)).setText(message);

        privacyMessageView = dialogPermission.findViewById(R.id.dialog_privacy_message);
        privacyMessageView.setVisibility(View.VISIBLE);
        privacyDialog = dialogFactory.createDialog(type, dialogPermission, title, null, getText(R.string.agree));

        // Not cancelable, so the user has to agree or decline; declining finishes the activity.
        privacyDialog.setCancelable(false);
        privacyDialog.show();
    }

    @Override
    public void onNetworkChanged(boolean networkAvailable) {
        // runOnUiThread makes sure the label changes happen on the UI thread, whatever thread
        // reported the change.
        runOnUiThread(() -> updateNetworkState(networkAvailable));
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int clickEvent) {
        switch (clickEvent) {
            case 1:
            case 2:
            case 3:
            case R.string.float_permission_title:
                // 点击取消后退出页面
                finish();
                break;
            case R.string.screen_share:
                // 分享拒绝授权,切回连接界面
                verifyCodeView.clearInput();
                showTip(getString(R.string.tv_input_connect_code, 6));
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextClick(String tag) {
        // 点击隐私声明或用户协议链接
        String content;
        if (tag != null && tag.equals(String.valueOf(R.string.about_privacy_statement))) {
            content = "about_privacy_statement";
        } else if (tag != null && tag.equals(String.valueOf(R.string.remote_service_agreement))) {
            content = "about_agreement";
        } else {
            AppUtils.logError("ConnectActivity", "click type error!");
            return;
        }

        Intent intent = new Intent(this, PrivacyWebActivity.class);
        intent.putExtra("web_view_content_type", content);
        startActivity(intent);
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int clickEvent) {
        switch (clickEvent) {
            case 3:
            case 2:
            case 1:
                // 点击隐私声明版本弹窗中同意按钮
                dialog.dismiss();
                SharedPreferences.Editor editor = SpUtils.getInstance().getPreferences().edit();
                editor.putString("privacy_statement_version", "1.0.0");
                editor.commit();

                editor = SpUtils.getInstance().getPreferences().edit();
                editor.putString("user_agreement_version", "1.0.0");
                editor.commit();
                break;
            case R.string.screen_share:
                // 授权弹窗中分享按钮
                startShareSession();
                break;
            case R.string.float_permission_title:
                // 悬浮窗权限弹框点击去设置
                PermissionUtils.getInstance().requestOverlayPermission(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectionManager.getInstance().release();

        if (updateChecker != null) {
            UpdateSdkAPI.releaseCallBack();
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        // 退出activity时,停止连接任务并释放资源
        if (connector != null) {
            // The connect task is stopped, its retry timer cancelled and it is removed from the
            // ConnectionManager listeners, so no scheduled retry fires after destruction.
            ConnectTask connectTask = connector.connectTask;
            connectTask.running = false;
            connectTask.retryTimer.cancel();
            ConnectionManager.getInstance().listeners.remove(connectTask);
            // The shared record database is closed and its static reference cleared.
            if (RecordManager.database != null) {
                RecordManager.database.close();
                RecordManager.database = null;
            }

            // Only a running AsyncTask is cancelled, with interruption. Clearing the callback
            // afterwards stops the connector from calling into this destroyed activity.
            if (connector.task != null && connector.task.getStatus() == AsyncTask.Status.RUNNING) {
                connector.task.cancel(true);
                connector.task = null;
            }
            connector.callback = null;
        }

        // 销毁时,注销电话监听
        if (phoneStateListener != null) {
            TelephonyManager telephonyManager = phoneStateListener.telephonyManager;
            if (telephonyManager != null) {
                // Listening with no events stops the phone-state updates registered in initView.
                telephonyManager.listen(phoneStateListener, 0);
            }
        }

        if (shareListener != null) {
            EventObserver.getInstance().unregister(shareListener);
            shareListener = null;
        }

        // 分享中退出时,上报事件并停止分享
        if (sharing) {
            AppUtils.recordShareState(System.currentTimeMillis(), 4, 2);
            ScreenShareManager.getInstance().shareSession.stop();
            FloatWindowManager.getInstance(this).dismiss();
            OrientationHelper orientationHelper = connector.connectTask.orientationHelper;
            if (orientationHelper != null && orientationHelper.listener != null) {
                orientationHelper.listener.disable();
                orientationHelper.listener = null;
            }
        }

        // The session is released whether or not a share was running.
        ScreenShareManager.getInstance().shareSession.release();

        LogReporter logReporter = (LogReporter) ReporterProvider.getReporter();
        logReporter.uploader.stop();
    }

    /**
     * 处理连接错误
     *
     * @param errorCode 错误码
     */
    public final void handleConnectError(int errorCode) {
        ConnectTask connectTask;
        long delayMillis;
        switch (errorCode) {
            case 1:
                AppUtils.setRtmState(0);
                AppUtils.logError("ConnectActivity", "rtm connected fail!");
                serverErrorFlag = true;
                connectTask = connector.connectTask;
                connectTask.running = false;
                delayMillis = 15000L;
                break;
            case 2:
                AppUtils.setRtmState(0);
                AppUtils.logError("ConnectActivity", "rtm no network!");

                serverErrorFlag = false;

                connectTask = connector.connectTask;
                connectTask.running = false;
                delayMillis = 30000L;
                break;
            case 3:
            case 5:
                // 停止连接任务,显示验证失败相关文本
                connector.stop();
                showErrorTip(getString(R.string.connect_failed));
                AppUtils.logError("ConnectActivity", "rtc get config error");
                return;
            default:
                return;
        }
        // Only codes 1 and 2 reach this line; the other cases return inside the switch.
        connectTask.retryTimer.schedule(delayMillis);
    }

    /**
     * Static bridge used by ShareStateListener for event 4.
     */
    public static void dispatchConnectError(ConnectActivity connectActivity, int errorCode) {
        connectActivity.handleConnectError(errorCode);
    }

    /**
     * Restores the input screen after a share ends. If onDisconnected already showed an error,
     * disconnectedFlag keeps that text. The method then disables the orientation listener, clears
     * the tracked apps, records the close, and resets both the connector and the share session so
     * a new code can start a fresh one.
     */
    public static void onShareStopped(ConnectActivity connectActivity) {
        connectActivity.connectBelowText.setVisibility(View.VISIBLE);
        connectActivity.verifyCodeView.setVisibility(View.VISIBLE);
        if (!connectActivity.disconnectedFlag) {
            connectActivity.showTip(connectActivity.getString(R.string.tv_input_connect_code, 6));
        }
        connectActivity.sharing = false;
        // 停止分享,恢复输入框焦点
        connectActivity.focusCodeInput();

        OrientationHelper orientationListenerImpl = connectActivity.connector.connectTask.orientationHelper;
        if (orientationListenerImpl != null) {
            OrientationEventListener listener = orientationListenerImpl.listener;
            if (listener != null) {
                listener.disable();
                orientationListenerImpl.listener = null;
            }
        }

        TopAppTracker.getInstance().currentApp = null;
        TopAppTracker.getInstance().keptApp = null;

        long timeStamp = System.currentTimeMillis();
        AppUtils.recordCloseEvent(timeStamp,
                DesktopApp.getContext().getString(R.string.close_hw_desktop));
        AppUtils.recordShareState(timeStamp, 4, 2);
        connectActivity.connector.reset();
        ((ShareSessionImpl) ScreenShareManager.getInstance().shareSession).resetState();
        AppUtils.logInfo("ConnectActivity", "disconnect success!");
    }

    /**
     * Does nothing when already sharing. Otherwise it switches the UI to the sharing state, starts
     * orientation tracking, records the foreground app and the share start, resets the connector,
     * builds and shows the floating window, and moves the task to the background.
     */
    public static void startScreenShare(ConnectActivity connectActivity) {
        if (!connectActivity.sharing) {
            connectActivity.showTip(connectActivity.getString(R.string.share_desktop));
            // 隐藏键盘
            connectActivity.hideKeyboard();
            connectActivity.connectBelowText.setVisibility(View.INVISIBLE);
            connectActivity.sharing = true;

            OrientationHelper orientationListenerImpl = connectActivity.connector.connectTask.orientationHelper;
            // A listener is created only when none exists; onShareStopped and onDestroy disable it
            // and set it back to null.
            if (orientationListenerImpl != null && orientationListenerImpl.listener == null) {
                orientationListenerImpl.listener =
                        new ScreenOrientationListener(orientationListenerImpl, DesktopApp.getContext(), 3);
                orientationListenerImpl.listener.enable();
            }

            // 更新前台应用信息
            TopAppTracker.getInstance().labelId = TopAppTracker.getInstance().pendingLabelId;
            TopAppTracker.getInstance().currentApp = new TopAppInfoBean();
            TopAppTracker.getInstance().updateAppInfo(TopAppTracker.getInstance().currentApp,
                    TopAppTracker.getInstance().labelId, 1);
            TopAppTracker.getInstance().keptApp = TopAppTracker.getInstance().currentApp;

            AppUtils.recordShareState(System.currentTimeMillis(), 2, 1);
            connectActivity.connector.reset();
            connectActivity.disconnectedFlag = false;

            AppUtils.clearSessionState();

            FloatWindowManager floatWindowManager =
                    FloatWindowManager.getInstance(connectActivity.getApplicationContext());
            // The window manager is fetched lazily and shared with FloatWindowHolder so both use
            // the same instance.
            if (floatWindowManager.windowManager == null) {
                floatWindowManager.windowManager = WindowUtils.of(floatWindowManager.context).getWindowManager();
                FloatWindowHolder.INSTANCE.windowManager = floatWindowManager.windowManager;
            }
            floatWindowManager.layoutParams = AppUtils.createLayoutParams(40, -2, -2, Gravity.TOP | Gravity.START);
            // 初始化悬浮窗布局
            View floatLayout = LayoutInflater.from(floatWindowManager.context.getApplicationContext())
                    .inflate(R.layout.floating_layout, null);
            // The floating window's views and click handlers are wired only when the inflated root
            // is a FloatLayout.
            if (floatLayout instanceof FloatLayout) {
                floatWindowManager.floatLayout = (FloatLayout) floatLayout;
                floatWindowManager.floatLayout.attach(floatWindowManager.layoutParams,
                        floatWindowManager.windowManager, floatWindowManager.floatLayout);
                floatWindowManager.stateText = floatWindowManager.floatLayout.findViewById(R.id.tv_float_window_state);
                floatWindowManager.switchLayout = floatWindowManager.floatLayout.findViewById(R.id.float_window_switch);
                floatWindowManager.updateState(true);
                floatWindowManager.switchLayout.setOnClickListener(
                        view -> floatWindowManager.onSwitchClick(floatLayout, view));
                floatWindowManager.closeButton = floatWindowManager.floatLayout.findViewById(R.id.iv_float_window_close);
                floatWindowManager.closeButton.setOnClickListener(
                        floatWindow -> floatWindowManager.onCloseClick(floatWindow));
            }

            if (floatWindowManager.windowManager != null) {
                FloatWindowHolder.INSTANCE.bind(floatWindowManager);
                // The view is added only with overlay permission and when it isn't already
                // showing, so a second call never adds it twice.
                if (Settings.canDrawOverlays(floatWindowManager.context) && !floatWindowManager.showing) {
                    // 记录悬浮窗打开时间
                    floatWindowManager.showTime = System.currentTimeMillis();
                    if (floatWindowManager.floatLayout.isRtl()) {
                        // rtl
                        floatWindowManager.layoutParams.x = AppUtils.convertSize(
                                floatWindowManager.context,
                                (int) floatWindowManager.context.getResources().getDimension(R.dimen.emui_dimens_dialog_end));
                    } else {
                        // ltr
                        floatWindowManager.layoutParams.x = AppUtils.getScreenWidth(floatWindowManager.context)
                                - floatWindowManager.floatLayout.getWidth() - AppUtils.convertSize(
                                floatWindowManager.context,
                                (int) floatWindowManager.context.getResources().getDimension(R.dimen.margin_x1_space));
                    }

                    floatWindowManager.windowManager.addView(floatWindowManager.floatLayout,
                            floatWindowManager.layoutParams);
                    floatWindowManager.showing = true;
                }
                // update runs even when the window was already showing.
                floatWindowManager.floatLayout.update();
            }

            // The whole task goes to the background; onDisconnected brings it back to the front.
            connectActivity.moveTaskToBack(true);

            AppUtils.recordEvent(6, null, null);
            AppUtils.logInfo("ConnectActivity", "connect success!");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 分享画面时按返回键退出到后台
        if (keyCode == KeyEvent.KEYCODE_BACK && sharing) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 更新网络状态
     */
    public final void updateNetworkState(boolean isNetworkAvailable) {
        if (!isNetworkAvailable) {
            errorInfoLabel.setVisibility(View.VISIBLE);
            errorInfoLabel.setError(getResources().getString(R.string.no_network),
                    ErrorInfoLabelView.ErrorType.SET_NETWORK);
        } else {
            errorInfoLabel.setVisibility(View.GONE);
        }
    }

    /**
     * 验证状态变更为验证失败
     */
    public final void showErrorTip(String content) {
        tipsText.setText(content);
        tipsText.setTextColor(getColor(R.color.hwedittext_color_error));

        verifyCodeView.clearInput();
        verifyCodeView.stopVerify();
    }

    /**
     * 显示提示
     */
    public final void showTip(String content) {
        tipsText.setText(content);
        tipsText.setTextColor(getApplicationContext().getColor(R.color.emui_color_fg));
    }

    /**
     * 聚焦输入框,并在页面可见时弹出键盘
     */
    public final void focusCodeInput() {
        verifyCodeView.stopVerify();
        verifyCodeView.clearInput();

        codeInput.setFocusable(true);
        codeInput.setFocusableInTouchMode(true);
        codeInput.requestFocus();

        if (activityResumed) {
            showKeyboard();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppUtils.getIntentExtra(intent, " stop_service_key")
                .ifPresent(value -> {
                    if (value.equals(" stop_service_value")) {
                        finish();
                    }
                });
    }

    /**
     * 隐藏键盘
     */
    public final void hideKeyboard() {
        if (getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        codeInput.setFocusable(false);
    }

    /**
     * 显示键盘
     */
    public final void showKeyboard() {
        if (getSystemService(Context.INPUT_METHOD_SERVICE) instanceof InputMethodManager) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                if (codeInput == null) {
                    return;
                }
                imm.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * 开始屏幕分享
     */
    public void startShareSession() {
        if (shareListener == null) {
            shareListener = new ShareStateListener();
            EventObserver observer = EventObserver.getInstance();
            observer.register(eventTypes, shareListener);
        }
        ScreenShareManager.getInstance().startShare(sessionId);
    }

    /**
     * 屏幕分享状态监听
     */
    private class ShareStateListener implements EventObserver.EventListener {
        @Override
        public void onEvent(int eventName, int eventParams) {
            switch (eventName) {
                case 1:
                    startScreenShare(ConnectActivity.this);
                    return;
                case 2:
                    AppUtils.setRtmState(1);
                    ConnectActivity.getConnector(ConnectActivity.this).reset();
                    return;
                case 3:
                    onShareStopped(ConnectActivity.this);
                    return;
                case 4:
                    dispatchConnectError(ConnectActivity.this, eventParams);
                    return;
                default:
                    return;
            }
        }
    }
}
