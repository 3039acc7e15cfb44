/*
 * Runs the screen where a user types a six-digit connection code to join a remote desktop session
 * and share the screen. onCreate attaches the activity to the process-wide ConnectPresenter
 * singleton. The singleton's roomCallback model, cast to ConnectModelImpl, holds the connection
 * state that most lifecycle methods read, register or tear down. onResume checks overlay
 * permission, compares stored privacy and agreement versions to decide on a consent dialog, and
 * starts a URL lookup task; onStart enforces the wrong-code lockout. The screen-capture result
 * arrives in onActivityResult, which starts sharing through ModeManager, and onDestroy releases
 * everything unless the destroy comes from a simple-mode or locale change.
 */
package com.huawei.hwremotedesktop.activity.connect;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.dialog.DialogCallback;
import app.database.RecordDatabaseHelper;
import app.text.links.GrsUrlTask;
import app.text.links.LinkClickListener;
import app.text.links.SignalListener;
import app.event.ListenerRegistry;
import remote.mode.manager.ModeManager;
import app.message.MessageCenter;
import app.connect.callback.Marker;
import app.connect.callback.ConnectModelImpl;
import app.connect.callback.UrlForwarder;
import app.presenter.connect.ConnectPresenter;
import app.rtc.capture.RtcAdapter;
import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;
import app.listener.BaseActivity;
import app.ui.connect.ConfirmDialogListener;
import app.ui.connect.ConnectCallback;
import app.ui.connect.ConnectResultListener;
import app.ui.connect.ConnectRunnable;
import app.ui.connect.FinishOnClickListener;
import app.ui.connect.FocusOnClickListener;
import app.ui.connect.PopupMenuClickListener;
import app.ui.connect.StopServiceListener;
import app.update.UpdateCallback;
import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.device.EventBridge;
import app.device.OverlayPermissionUtil;
import app.device.PreferenceManager2;
import app.device.RepeatClickGuard;
import app.device.TermsUtils;
import app.ui.dialog.CustomDialogHelper;
import app.ui.floatwindow.FloatViewManager;
import base.env.AppEnvironment;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.AboutActivity;
import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;
import com.huawei.hwremotedesktop.activity.ServiceRecordActivity;
import com.huawei.hwremotedesktop.activity.UpdateDetailsActivity;
import com.huawei.hwremotedesktop.bean.JoinType;
import com.huawei.hwremotedesktop.net.NetworkType;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;
import com.huawei.hwremotedesktop.view.ErrorInfoLabelView;
import com.huawei.uikit.phone.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;
import com.huawei.updatesdk.UpdateSdkAPI;

public class ConnectActivity extends BaseActivity implements View.OnClickListener,
        ConnectCallback, LinkClickListener, PopupMenu.OnMenuItemClickListener {
    /**
     * Presenter taken from ConnectPresenter.INSTANCE in onCreate; nulled only in the full-teardown
     * branch of onDestroy.
     */
    public ConnectPresenter controller;

    /**
     * Builds the privacy dialog; its callback is a DialogClickListener, whose which values 1 to 3
     * match the versionTag given to createViewDialog.
     */
    public CustomDialogHelper dialogHelper;

    /**
     * Anchored to menuIcon in initViews and dismissed in onDestroy.
     */
    public PopupMenu popupMenu;

    /**
     * Built once on the first missing-permission check, then reshown on each later resume while
     * overlay permission is still absent.
     */
    public AlertDialog overlayDialog;

    /**
     * Code input widget; its isSubmitting flag is set true when a code is sent or state is
     * restored, and false by resetInputState.
     */
    public VerifyCodeView verifyCodeView;

    public ErrorInfoLabelView errorInfoView;

    public HwTextView tipsView;

    public HwTextView belowTipView;

    public ImageView menuIcon;

    public EditText codeEditText;

    public boolean hasSavedState;

    /**
     * Set true by fillCodeFromCache just before the cached code is written into the edit text.
     */
    public boolean needFillCode = false;

    public static final int defaultIndex = 0;
    /**
     * While this dialog is showing, onResume returns early, so the version check and URL task do
     * not run again.
     */
    public AlertDialog privacyDialog;

    public TextView privacyMessageView;

    public MediaProjectionManager mediaProjectionManager;

    /**
     * Room code passed to startShare once the screen-capture result comes back in
     * onActivityResult.
     */
    public String connectCode;

    /**
     * True while sharing; saved under KEY_IS_CONNECT across recreation and makes the back key send
     * the task to the background.
     */
    public boolean isConnect;

    /**
     * True between onResume and onPause; resetInputState requests the soft keyboard only while
     * this is set.
     */
    public boolean isResumed;

    /**
     * Routes a clicked link tag: protocol and privacy page tags report an event and open
     * PrivacyWebActivity; user_statement_tag and privacy_tag open UpdateDetailsActivity with the
     * tag as the param_tag extra and report nothing; any other tag is ignored.
     */
    @Override
    public void onLinkClick(String tag) {
        // Taps the guard treats as repeats are dropped, so one burst of taps opens one page.
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        int eventType;
        switch (tag) {
            case "remote_global_user_protocol.html", "remote_user_protocol.html" -> eventType = 24;
            case "user_statement_tag", "privacy_tag" -> {
                Intent intent = new Intent(this, UpdateDetailsActivity.class);
                intent.putExtra("param_tag", tag);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A missing target activity is only logged; the link click then does nothing.
                    app.util.DeviceUtils.logRdError("UpdateDetailsActivity", "Activity not found");
                }
                return;
            }
            case "remote_global_privacy.html", "remote_privacy.html" -> eventType = 25;
            default -> {
                return;
            }
        }
        DeviceUtils.reportJson(eventType, null, null);
        PrivacyWebActivity.startWebActivity(this, tag);
    }

    /**
     * Finds and wires the screen's views, shows the initial code hint, creates the dialog helper,
     * and builds the app-bar overflow menu.
     */
    @Override
    public void initViews() {
        verifyCodeView = findViewById(R.id.tv_verify_code);
        verifyCodeView.setOnEditTextListener(this);
        errorInfoView = findViewById(R.id.error_info_label_view);
        errorInfoView.setOnClickListener(this);
        tipsView = findViewById(R.id.tv_tips);
        belowTipView = findViewById(R.id.connect_below_tv);
        // The inner EditText is kept separately because focus, keyboard and cached-code filling
        // act on it directly.
        codeEditText = verifyCodeView.getEditText();

        findViewById(R.id.layout_input).setOnClickListener(new FocusOnClickListener(this));
        HwColumnLinearLayout connectLayout = findViewById(R.id.connect_column_layout);
        connectLayout.setColumnType(0);
        HwTextView appTitle = findViewById(R.id.app_title_view);
        appTitle.setAutoSizeDimensions(
                (int) getResources().getDimension((R.dimen.emui_text_size_subtitle3)),
                DeviceUtils.spToPx(this, 1), 0);
        tipsView.setAutoSizeDimensions(
                (int) getResources().getDimension((R.dimen.emui_master_caption_2)),
                DeviceUtils.spToPx(this, 1),
                0);

        // The initial tip is the connect-code hint formatted with the code length.
        showNormalTip(getConnectCodeHint());
        dialogHelper = new CustomDialogHelper(this);
        dialogHelper.callback = new DialogClickListener();

        ViewStub menuLayout = findViewById(R.id.hwappbarpattern_menu_icon_container);
        // A ViewStub can be inflated only once, so this method must run once per activity
        // instance.
        View inflateLayout = menuLayout.inflate();
        menuIcon = inflateLayout.findViewById(R.id.hwappbarpattern_menu_icon);
        menuIcon.setImageResource(R.drawable.ic_public_more);
        menuIcon.setVisibility(View.VISIBLE);
        menuIcon.setOnClickListener(new PopupMenuClickListener(this));
        // The popup is anchored to the icon so it opens beside it; item clicks come back to
        // onMenuItemClick.
        popupMenu = new PopupMenu(this, menuIcon);
        popupMenu.getMenuInflater().inflate(R.menu.menu_appbar_layout, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
    }

    /**
     * Shows or clears the overlay-permission prompt depending on whether the app may draw over
     * other apps.
     */
    public final void showOverlayPermissionDialog() {
        // With permission granted, any prompt still on screen from an earlier resume is dismissed.
        if (Settings.canDrawOverlays(this)) {
            if (overlayDialog != null && overlayDialog.isShowing()) {
                overlayDialog.dismiss();
            }
            return;
        }
        String openSettingString = getResources().getString(R.string.permission_to_setting);
        View view = getLayoutInflater().inflate(R.layout.dialog_screen_share, null);
        TextView contentTextView = view.findViewById(R.id.dialog_message);
        contentTextView.setText(getResources().getString(R.string.float_permission_prompt));
        // The dialog is created only on the first call; later calls reshow the same instance.
        if (overlayDialog == null) {
            // Not cancelable, so the user must pick one of the two buttons; Cancel is handled by
            // FinishOnClickListener and the settings button by ConfirmDialogListener.
            overlayDialog = CustomDialogHelper.createBuilder(this).setTitle(getResources().getString(
                    R.string.float_permission_title)).setView(view).setCancelable(false).
                    setNegativeButton(android.R.string.cancel, new FinishOnClickListener(this)).
                    setPositiveButton(openSettingString, new ConfirmDialogListener(this)).create();
        }
        overlayDialog.show();
    }

    /**
     * Hides the soft keyboard for the focused window, then makes the code field non-focusable
     * until resetInputState restores it.
     */
    public final void hideKeyboard() {
        Object manager = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager instanceof InputMethodManager) {
            InputMethodManager inputMethodManager = (InputMethodManager) manager;
            // Without a focused view holding a window token there is nothing to hide from, so only
            // the focusability change applies.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        codeEditText.setFocusable(false);
    }

    /**
     * Returns the input to an editable, empty state: clears text, ends submitting, restores
     * focusability and requests focus.
     */
    public final void resetInputState() {
        verifyCodeView.clearInput();
        verifyCodeView.isSubmitting = false;
        codeEditText.setFocusable(true);
        codeEditText.setFocusableInTouchMode(true);
        codeEditText.requestFocus();
        // The keyboard is requested only while the activity is resumed.
        if (isResumed) {
            showKeyboard();
        }
    }

    /**
     * Puts the code cached in ConnectModelImpl.lastRoomId into the input field, used after the
     * privacy dialog is accepted.
     */
    public final void fillCodeFromCache() {
        String lastCode = ConnectModelImpl.lastRoomId;
        if (TextUtils.isEmpty(lastCode)) {
            return;
        }

        // Only a six-character code is filled, matching the length in the hint: "123456" is set,
        // "12345" is dropped. In both cases the cache is cleared below, so a cached code is used
        // at most once.
        if (lastCode.length() == 6) {
            needFillCode = true;
            codeEditText.setText(lastCode);
        }
        ConnectModelImpl.lastRoomId = null;
    }

    /**
     * Handles two request codes: 1 carries the screen-capture result, and 2 returns from the
     * overlay-permission request that DialogClickListener starts with code 2. A code-1 result
     * without data reports event 10 and then falls through to refreshConnectCode, as does any
     * other request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (data != null) {
                ((RtcAdapterImpl) RtcAdapter.getInstance()).projectionIntent = data;
                DeviceUtils.reportJson(11, null, null);
                ConnectPresenter presenter = this.controller;
                if (presenter != null) {
                    String code = this.connectCode;
                    Marker model = presenter.roomCallback;
                    // Without a model nothing is started and the input is not reset.
                    if (model == null) {
                        return;
                    }
                    ConnectModelImpl modelImpl = (ConnectModelImpl) model;
                    // RTC listeners are registered only when none exist, so repeated grants do not
                    // add duplicates; onDestroy removes them and clears the field.
                    if (modelImpl.rtcEventListener == null) {
                        modelImpl.rtcEventListener = modelImpl.new RtcEventHandler();
                        ListenerRegistry dispatcher = ListenerRegistry.getInstance();
                        int[] eventTypes = ConnectModelImpl.CONNECT_EVENTS;
                        ListenerRegistry.EventListener listener = modelImpl.rtcEventListener;
                        // The same listener is registered for every event type in CONNECT_EVENTS.
                        for (int eventType : eventTypes) {
                            dispatcher.addListener(eventType, listener);
                        }
                    }
                    ModeManager remoteManager = ModeManager.getInstance();
                    // The share mode is made current before the share starts. started becomes true
                    // only if startShare did not throw.
                    remoteManager.switchMode(1);
                    try {
                        remoteManager.currentMode.startShare(code);
                        remoteManager.started = true;
                    } catch (RemoteDesktopException e) {
                        app.util.DeviceUtils.logRdError("RemoteDesktopMgr", "startService fail");
                    }
                }
                // A granted capture skips refreshConnectCode, leaving the entered code and tip as
                // they are.
                return;
            }
            DeviceUtils.reportJson(10, null, null);
        } else if (requestCode == 2) {
            // After the overlay settings screen, ConnectRunnable runs 700 ms later on a handler of
            // this thread, and the input is not refreshed here.
            new Handler().postDelayed(new ConnectRunnable(this), 700L);
            return;
        }
        refreshConnectCode();
    }

    /**
     * Handles clicks on the error label only; other views and error types without an action are
     * logged.
     */
    @Override
    public void onClick(View view) {
        String tag = "Unbind click event";
        if (view.getId() == R.id.error_info_label_view) {
            // Retry: hides the error, reads the typed code and sends it again only if it is
            // non-empty, matches pinPattern and a presenter exists.
            if (errorInfoView.getErrorType() == ErrorInfoLabelView.ErrorType.CONNECT_AGAIN) {
                tipsView.setVisibility(View.VISIBLE);
                errorInfoView.setVisibility(View.INVISIBLE);

                Editable roomEditable = verifyCodeView.getEditText().getText();
                if (roomEditable == null) {
                    return;
                }
                String roomId = roomEditable.toString().trim();
                if (!TextUtils.isEmpty(roomId) && CommonUtils.pinPattern.matcher(roomId).matches()
                        && controller != null) {
                    // Marked as submitting and showing the connecting tip before the request is
                    // sent.
                    verifyCodeView.isSubmitting = true;
                    showNormalTip(getResources().getString(R.string.connecting));
                    controller.requestRoom(roomId);
                }
                return;
            } else if (errorInfoView.getErrorType() == ErrorInfoLabelView.ErrorType.SET_NETWORK) {
                // A no-network label sends the user to the system network settings.
                DeviceUtils.openNetworkSettings(this);
                return;
            }
            tag = "Couldn't click";
        }
        app.util.DeviceUtils.logRdInfo("ConnectActivity", tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onCreate");
        Window window = getWindow();
        if (window != null) {
            // FLAG_SECURE keeps this window out of screenshots and screen recordings.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);
        // Double-checked locking creates the presenter once per process; an existing presenter is
        // re-pointed at this new activity instance.
        if (ConnectPresenter.INSTANCE == null) {
            synchronized (ConnectPresenter.class) {
                if (ConnectPresenter.INSTANCE == null) {
                    ConnectPresenter.INSTANCE = new ConnectPresenter(this);
                }
            }
        } else {
            ConnectPresenter.INSTANCE.view = this;
        }
        // The controller field and the local refer to the same singleton from here on.
        ConnectPresenter presenter = controller = ConnectPresenter.INSTANCE;
        app.util.DeviceUtils.deviceType = "phone";
        Marker model = presenter.roomCallback;
        if (model != null) {
            ConnectModelImpl modelImpl = (ConnectModelImpl) model;
            modelImpl.updateCallback = new UpdateCallback(this);
            // The update check is registered with the model's callback, which onDestroy later
            // releases.
            UpdateSdkAPI.checkTargetAppUpdate(this, AppEnvironment.windowHelper.getAppContext().getPackageName(),
                    modelImpl.updateCallback);
        }
        // Marks the session as joined from the app.
        CommonUtils.joinType = JoinType.APP_JOIN_TYPE;
    }

    /**
     * Chooses one of three paths from the float window flags. A simple-mode change keeps the
     * session and marks the presenter started. A locale change keeps everything and only resets
     * its flag. Any other destroy tears down the model, singleton, float window and process.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onDestroy");
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        // Both flags are read before the branch so the final log reports the value seen at entry.
        boolean isSimpleModeChanged = FloatViewManager.getInstance(ConnectActivity.this).simpleModeChanged;
        boolean isLanguageChanged = FloatViewManager.getInstance(ConnectActivity.this).localeChanged;
        if (isSimpleModeChanged) {
            // onRestoreInstanceState of the recreated activity reads isStarted to restore the
            // sharing UI instead of showing a server error.
            controller.isStarted = true;
            FloatViewManager.getInstance(ConnectActivity.this).simpleModeChanged = false;
        } else if (isLanguageChanged) {
            FloatViewManager.getInstance(ConnectActivity.this).localeChanged = false;
        } else {
            ConnectPresenter presenter = this.controller;
            if (presenter != null) {
                Marker model = presenter.roomCallback;
                if (model != null) {
                    ConnectModelImpl modelImpl = (ConnectModelImpl) model;
                    // Teardown order: stop connecting and the countdown, unregister message, RTC,
                    // signal and phone-state listeners, stop any share, then release the mode and
                    // disconnect signalling.
                    modelImpl.isConnecting = false;
                    modelImpl.countdownTimer.cancelTimer();
                    MessageCenter.getInstance().listeners.remove(modelImpl);
                    if (modelImpl.rtcEventListener != null) {
                        ListenerRegistry.getInstance().removeListener(modelImpl.rtcEventListener);
                        modelImpl.rtcEventListener = null;
                    }
                    MessageCenter messageCenter = MessageCenter.getInstance();
                    ((RtmAdapter2) RtmAdapter.getInstance()).messageListeners.remove(messageCenter);
                    SignalListener phoneStateMonitor = modelImpl.phoneStateMonitor;
                    if (phoneStateMonitor != null) {
                        TelephonyManager telephonyManager = phoneStateMonitor.telephonyManager;
                        if (telephonyManager != null) {
                            // LISTEN_NONE stops all phone-state callbacks for this listener before
                            // the reference is dropped.
                            telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);
                        }
                        modelImpl.phoneStateMonitor = null;
                    }
                    // A share in progress is recorded and stopped before the current mode is
                    // released.
                    if (modelImpl.isSharing) {
                        DeviceUtils.reportRecord(System.currentTimeMillis(), 4, 2);
                        ModeManager.getInstance().stopCurrent();
                    }
                    ModeManager.getInstance().currentMode.release();
                    ((RtmAdapter2) RtmAdapter.getInstance()).rtmEngine.disconnect();
                    AsyncTask<?, ?, ?> initTask = modelImpl.grsUrlTask;
                    // Only a task still running is cancelled; a pending or finished task is left
                    // as is.
                    if (initTask != null && initTask.getStatus() == AsyncTask.Status.RUNNING) {
                        modelImpl.grsUrlTask.cancel(true);
                        modelImpl.grsUrlTask = null;
                    }
                    if (modelImpl.updateCallback != null) {
                        UpdateSdkAPI.releaseCallBack();
                    }
                    // The shared record database is closed and its static instance cleared, so a
                    // later open builds a new one.
                    if (RecordDatabaseHelper.instance != null) {
                        RecordDatabaseHelper.instance.close();
                        RecordDatabaseHelper.instance = null;
                    }
                    presenter.roomCallback = null;
                }
                // Clearing the singleton makes the next onCreate build a fresh presenter.
                ConnectPresenter.INSTANCE = null;
                controller = null;
            }
            FloatViewManager.getInstance(ConnectActivity.this).destroy();
            // The whole package is stopped after teardown.
            CommonUtils.forceStopPackage(getPackageName());
        }
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onDestroy, isSimpleModeChanged: " + isSimpleModeChanged);
    }

    /**
     * Opens the service record or about screen and reports an event; always returns true, so every
     * item click, known or not, counts as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.menu_service_record) {
            DeviceUtils.reportJson(21, null, null);
            intent = new Intent(this, ServiceRecordActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_about) {
            DeviceUtils.reportJson(23, null, null);
            intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else {
            app.util.DeviceUtils.logRdInfo("ConnectActivity", "no item menu click");
        }

        return true;
    }

    /**
     * Marks the activity as not resumed and stops the model from receiving EventBridge events
     * until onResume adds it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onPause");
        isResumed = false;
        // No null check is made here; controller is expected to be set from onCreate.
        Marker model = controller.roomCallback;
        if (model != null) {
            ConnectModelImpl modelImpl = (ConnectModelImpl) model;
            EventBridge.INSTANCE.removeListener(modelImpl);
        }
    }

    /**
     * Restores isConnect after recreation. If a share was running and the presenter is still
     * started, the sharing UI is reapplied. Otherwise isConnect is cleared, the input is reset and
     * a server error is shown.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The input is marked as submitting before the base class restores view state.
        verifyCodeView.isSubmitting = true;
        super.onRestoreInstanceState(savedInstanceState);
        isConnect = savedInstanceState.getBoolean("KEY_IS_CONNECT");
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "get savedInstanceState, mIsConnect: " + isConnect);
        if (isConnect) {
            if (controller.isStarted) {
                startShareScreen(true);
            } else {
                isConnect = false;
                belowTipView.setVisibility(View.VISIBLE);
                showNormalTip(getConnectCodeHint());
                resetInputState();
                showErrorTip(getString(R.string.tips_connected_server_error));
            }
        }
    }

    /**
     * Updates the network label, re-registers the model for events, checks overlay permission,
     * decides whether a consent dialog is needed, then starts the site URL lookup.
     */
    @Override
    public void onResume() {
        super.onResume();
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onResume");
        boolean showPrivacyDialog = true;
        isResumed = true;
        Marker model = controller.roomCallback;
        if (model != null) {
            ConnectModelImpl modelImpl = (ConnectModelImpl) model;
            // The label is changed through the model's view chain, which leads back to this
            // activity.
            if (DeviceUtils.getNetworkType() == NetworkType.NONE) {
                ((ConnectActivity) modelImpl.view.view).showNoNetwork();
            } else {
                ((ConnectActivity) modelImpl.view.view).errorInfoView.setVisibility(View.INVISIBLE);
            }
            EventBridge.INSTANCE.addListener(modelImpl);
        }
        showOverlayPermissionDialog();

        // The early return also skips starting a second URL task while the dialog is open.
        if ((privacyDialog != null) && privacyDialog.isShowing()) {
            return;
        }

        // The expected agreement version depends on the country code; the privacy version is one
        // constant for all regions.
        String agreementVersion;
        if (TermsUtils.getCountryCode().equals("cn")) {
            agreementVersion = "20211222";
        } else {
            agreementVersion = "20210319";
        }
        Marker privacyModel = controller.roomCallback;
        if (privacyModel == null) {
            showPrivacyDialog = false;
        } else if (TextUtils.isEmpty("20230223") || TextUtils.isEmpty(agreementVersion)) {
            app.util.DeviceUtils.logRdError("ConnectModelImpl", "version is invalid.");
            showPrivacyDialog = false;
        } else {
            ConnectModelImpl modelImpl = (ConnectModelImpl) privacyModel;
            boolean isChina = TermsUtils.getCountryCode().equals("cn");
            // China and overseas installs keep their accepted versions under separate preference
            // keys.
            String privacyKey = isChina ? "privacy_statement_version" : "privacy_statement_version_overseas";
            String agreementKey = isChina ? "user_agreement_version" : "user_agreement_version_overseas";
            String savedPrivacyVersion = PreferenceManager2.getInstance().getPreferences().getString(privacyKey, "");
            String savedAgreementVersion =
                    PreferenceManager2.getInstance().getPreferences().getString(agreementKey, "");
            // Both versions empty means nothing has been stored yet, so the current versions are
            // written and no dialog is shown.
            if (TextUtils.isEmpty(savedAgreementVersion) && TextUtils.isEmpty(savedPrivacyVersion)) {
                // First launch: store the current versions without asking
                SharedPreferences.Editor editor = PreferenceManager2.getInstance().getPreferences().edit();
                editor.putString(privacyKey, "20230223");
                editor.commit();
                editor = PreferenceManager2.getInstance().getPreferences().edit();
                editor.putString(agreementKey, agreementVersion);
                editor.commit();
                showPrivacyDialog = false;
            } else {
                // When only the privacy version was stored, the agreement entry is seeded with it
                // before comparing.
                if (TextUtils.isEmpty(savedAgreementVersion)) {
                    SharedPreferences.Editor editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString(agreementKey, savedPrivacyVersion);
                    editor.commit();
                    savedAgreementVersion = savedPrivacyVersion;
                }
                // The dialog tag encodes what changed: 3 for both, 1 for privacy only, 2 for
                // agreement only. For example, a stored privacy version equal to the current one
                // with an older agreement version gives tag 2; both unchanged shows no dialog.
                boolean privacyChanged = !savedPrivacyVersion.equals("20230223");
                boolean agreementChanged = !savedAgreementVersion.equals(agreementVersion);
                if (privacyChanged && agreementChanged) {
                    modelImpl.view.showPrivacyDialog(3);
                } else if (privacyChanged) {
                    modelImpl.view.showPrivacyDialog(1);
                } else if (agreementChanged) {
                    modelImpl.view.showPrivacyDialog(2);
                } else {
                    showPrivacyDialog = false;
                }
            }
        }
        ConnectPresenter presenter = this.controller;
        // The listener is told whether a consent dialog was shown on this resume.
        ConnectResultListener callback = new ConnectResultListener(this, showPrivacyDialog);
        Marker initModel = presenter.roomCallback;
        if (initModel != null) {
            ConnectModelImpl modelImpl = (ConnectModelImpl) initModel;
            modelImpl.siteUrlCallback = callback;
            // A new task is created on every resume; its callback UrlForwarder wraps the model,
            // whose siteUrlCallback was just set, and onDestroy cancels it if still running.
            GrsUrlTask initTask = new GrsUrlTask();
            modelImpl.grsUrlTask = initTask;
            initTask.callback = new UrlForwarder(modelImpl);
            initTask.execute();
        }
    }

    /**
     * Applies the wrong-code lockout when no share is running.
     */
    @Override
    public void onStart() {
        super.onStart();
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onStart");
        ConnectPresenter presenter = this.controller;
        if (presenter != null) {
            Marker model = presenter.roomCallback;
            if (model != null) {
                ConnectModelImpl modelImpl = (ConnectModelImpl) model;
                if (!modelImpl.isSharing) {
                    long errorTimestamp =
                            PreferenceManager2.getInstance().getPreferences().getLong("input_error_timestamp", 0L);
                    // A stored timestamp of zero means no wrong-code lockout is recorded.
                    if (errorTimestamp != 0L) {
                        // Input lock expires one hour after the last wrong code
                        if (System.currentTimeMillis() - errorTimestamp >= 3600000L) {
                            modelImpl.clearInputErrors();
                            ((ConnectActivity) modelImpl.view.view).refreshConnectCode();
                        } else if (PreferenceManager2.getInstance().getPreferences()
                                .getBoolean("has_over_ten_times", false)) {
                            modelImpl.view.showTryLaterTip();
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_connect;
    }

    public void refreshConnectCode() {
        showNormalTip(getConnectCodeHint());
        resetInputState();
    }

    /**
     * The hint is formatted with 6, the same code length fillCodeFromCache requires.
     */
    public final String getConnectCodeHint() {
        return getResources().getString(R.string.tv_input_connect_code, Integer.valueOf(6));
    }

    /**
     * Shows the no-network label with type SET_NETWORK, which makes a tap open network settings in
     * onClick.
     */
    public void showNoNetwork() {
        errorInfoView.setVisibility(View.VISIBLE);
        errorInfoView.showErrorInfo(getResources().getString(R.string.no_network),
                ErrorInfoLabelView.ErrorType.SET_NETWORK);
    }

    /**
     * Shows the message in the error style and clears the typed code so the user enters it again.
     */
    public final void showErrorTip(String error) {
        tipsView.setText(error);
        tipsView.setTextAppearance(R.style.text_error_color_style);
        verifyCodeView.clearInput();
    }

    public final void showNormalTip(String normalTip) {
        tipsView.setText(normalTip);
        tipsView.setTextAppearance(R.style.text_normal_color_style);
    }

    /**
     * Requests the soft keyboard for the code field only when a focused view with a window token
     * exists; SHOW_FORCED asks for it even without a user tap.
     */
    public final void showKeyboard() {
        Object manager = getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager instanceof InputMethodManager) {
            InputMethodManager inputMethodManager = (InputMethodManager) manager;
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                if (codeEditText == null) {
                    return;
                }
                inputMethodManager.showSoftInput(codeEditText, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * Shows the consent dialog for a given version tag in the shared dialog_screen_share layout,
     * with the privacy message view made visible. It is not cancelable, so back cannot dismiss it;
     * the tag comes back in DialogClickListener's which argument.
     */
    public final void showPrivacyDialog(int versionTag, CharSequence title, CharSequence privacyContent) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_screen_share, null);
        TextView contentTextView = view.findViewById(R.id.dialog_message);
        contentTextView.setText(title);

        privacyMessageView = view.findViewById(R.id.dialog_privacy_message);
        privacyMessageView.setVisibility(View.VISIBLE);
        privacyDialog = dialogHelper.createViewDialog(versionTag, view, privacyContent, null,
                getText(R.string.agree));
        privacyDialog.setCancelable(false);
        privacyDialog.show();
    }

    /**
     * While connected, back moves the task to the background instead of finishing, which would
     * otherwise run the full teardown in onDestroy.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isConnect) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the new intent so getIntent returns it, and passes a stop_service_key extra, when
     * present, to StopServiceListener.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        CommonUtils.getStringExtra(intent, "stop_service_key")
                .ifPresent(new StopServiceListener(this));
    }

    /**
     * Saves isConnect for onRestoreInstanceState after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "onSaveInstanceState mIsConnect: " + isConnect);
        outState.putBoolean("KEY_IS_CONNECT", isConnect);
    }

    /**
     * Switches the screen into sharing state: records the flag, shows the sharing tip, hides the
     * keyboard and locks the field, and hides the lower tip.
     */
    public void startShareScreen(boolean isShared) {
        app.util.DeviceUtils.logRdDebug("ConnectActivity", "startShareScreen, isConnect: " + isShared);
        isConnect = isShared;
        showNormalTip(getString(R.string.share_desktop));
        hideKeyboard();
        belowTipView.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles dialog button clicks. The which argument identifies the dialog:
     * R.string.screen_share, R.string.float_permission_title, or a privacy version tag from 1 to
     * 3.
     */
    public class DialogClickListener implements DialogCallback {
        @Override
        public void onNegativeClick(DialogInterface dialogInterface, int which) {
            // A declined screen share clears the code and restores the hint.
            if (which == R.string.screen_share) {
                verifyCodeView.clearInput();
                ConnectActivity.this.showNormalTip(getConnectCodeHint());
            } else if ((which == R.string.float_permission_title) || (which == 3) || (which == 2) || (which == 1)) {
                SharedPreferences.Editor editor;
                if (TermsUtils.getCountryCode().equals("cn")) {
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("privacy_statement_version", "20230223");
                    editor.commit();
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("user_agreement_version", "20211222");
                    editor.commit();
                } else {
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("privacy_statement_version_overseas", "20230223");
                    editor.commit();
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("user_agreement_version_overseas", "20210319");
                    editor.commit();
                }
                editor = PreferenceManager2.getInstance().getPreferences().edit();
                editor.putBoolean("is_privacy_notice_accepted", false);
                editor.commit();
                ConnectActivity.this.finish();
            } else {
                app.util.DeviceUtils.logRdInfo("ConnectActivity", "no negative click ");
            }
        }

        @Override
        public void onPositiveClick(DialogInterface dialogInterface, int which) {
            // The overlay request uses request code 2, which onActivityResult answers by posting
            // ConnectRunnable.
            if (which == R.string.float_permission_title) {
                OverlayPermissionUtil.getInstance().requestOverlayPermission(ConnectActivity.this, 2);
            } else if ((which == 3) || (which == 2) || (which == 1)) {
                dialogInterface.dismiss();
                SharedPreferences.Editor editor;
                if (TermsUtils.getCountryCode().equals("cn")) {
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("privacy_statement_version", "20230223");
                    editor.commit();
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("user_agreement_version", "20211222");
                    editor.commit();
                } else {
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("privacy_statement_version_overseas", "20230223");
                    editor.commit();
                    editor = PreferenceManager2.getInstance().getPreferences().edit();
                    editor.putString("user_agreement_version_overseas", "20210319");
                    editor.commit();
                }
                fillCodeFromCache();
            } else {
                app.util.DeviceUtils.logRdInfo("ConnectActivity", "no positive click ");
            }
        }
    }
}
