package com.huawei.hwremotedesktop.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.CommonUtils;
import app.device.DateUtil;
import app.device.DeviceUtils;
import app.device.PreferenceManager2;
import app.device.RepeatClickGuard;
import app.device.TermsUtils;
import app.dialog.DialogCallback;
import app.listener.AboutCallbackImpl;
import app.listener.BaseActivity;
import app.listener.CallPhoneListener;
import app.listener.CollectionInfoListener;
import app.listener.ThirdSdkListener;
import app.presenter.ProviderHolder;
import app.text.links.LinkClickListener;
import app.text.links.LinkText;
import app.ui.dialog.CustomDialogHelper;
import app.ui.floatwindow.FloatViewManager;
import app.view.ConfigStore;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.huawei.uikit.phone.hwcolumnlayout.widget.HwColumnRelativeLayout;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import remote.mode.manager.ModeManager;

/**
 * 关于页面
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener, LinkClickListener, ConfigStore {
    private static final String TAG = "AboutActivity";

    /**
     * Fraction of the screen height given to the top layout when there is no home panel feature.
     */
    private static final double DIALOG_HEIGHT_FACTOR = 0.4;

    /**
     * Height in dp taken off the top layout for the other views; it is converted to pixels before
     * use.
     */
    private static final int OTHER_VIEW_HEIGHT = 50;

    /**
     * Held so that onDestroy can dismiss the dialog if it is still showing when the activity goes
     * away.
     */
    public AlertDialog mStopDialog;

    /**
     * Wraps this activity; onClick reaches the activity back through its provider field.
     */
    public ProviderHolder mController;

    public FloatViewManager mFloatViewManager;

    @Override
    public void initViews() {
        // Must be set before any click arrives, because onClick reads it for the stop-service
        // button.
        mController = new ProviderHolder(this);
        // 初始化顶部的toolbar
        HwTextView toolbar = findViewById(R.id.hwappbarpattern_title);
        toolbar.setText(R.string.about);
        ViewStub viewStub = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        // The navigation icon lives in a ViewStub and exists only after inflate, so the back icon
        // is looked up in the inflated view, not the activity.
        View view = viewStub.inflate();
        ImageView imageView = view.findViewById(R.id.hwappbarpattern_navigation_icon);
        imageView.setImageResource(R.drawable.ic_public_back);
        imageView.setOnClickListener(this);
        imageView.setVisibility(View.VISIBLE);

        HwColumnLinearLayout titleColumnLinearLayout = findViewById(R.id.about_title_column_layout);
        titleColumnLinearLayout.setColumnType(0);
        HwColumnLinearLayout copyColumnLinearLayout = findViewById(R.id.about_copyright_column_layout);
        copyColumnLinearLayout.setColumnType(0);
        HwColumnRelativeLayout serviceLayout = findViewById(R.id.stop_service_column_layout);
        serviceLayout.setColumnType(1);
        TextView version = findViewById(R.id.about_version);

        // Stays empty if the package lookup fails, so the version line is then formatted with an
        // empty name rather than failing.
        String versionName = "";
        PackageManager pm = this.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                if (pi != null) {
                    versionName = pi.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                app.util.DeviceUtils.logRdError(TAG, "get app version name failed");
            }
        }

        version.setText(getString(R.string.about_version, versionName));
        HwButton stopService = findViewById(R.id.stop_service);
        stopService.setOnClickListener(this);
        HwTextView open_source = findViewById(R.id.about_open_source);
        open_source.setOnClickListener(this);
        HwTextView filing = findViewById(R.id.about_filing);
        SpannableString ss = new SpannableString("\u7ca4A2-20044005\u53f7");
        NoUnderlineUrlSpan noUnderlineUrlSpan = new NoUnderlineUrlSpan("https://beian.miit.gov.cn/#/Integrated/index");
        // The span covers the whole string from index 0 to its length, so any tap on the filing
        // text follows the link.
        ss.setSpan(noUnderlineUrlSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        filing.setText(ss);
        // Without a LinkMovementMethod the TextView draws the span but does not react to taps on
        // it.
        filing.setMovementMethod(LinkMovementMethod.getInstance());
        HwTextView copyRight = findViewById(R.id.about_copyright);

        String copyrightText = app.util.DeviceUtils.getManufactureFullName(this);
        // Falls back to the bundled manufacturer name when the device gives none.
        if (TextUtils.isEmpty(copyrightText)) {
            copyrightText = getString(R.string.manufacture_full);
        }

        copyRight.setText(getString(R.string.copyright_all_rights_reserved_new,
                Integer.valueOf(2024), copyrightText));
        mFloatViewManager = FloatViewManager.getInstance(this);
        // The top layout is resized only on devices without the home panel feature, and only when
        // its params are LinearLayout params.
        if (!CommonUtils.hasHomePanelFeature()) {
            int screenHeight = DeviceUtils.getScreenHeightPixels(this);
            int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
            LinearLayout topLayout = findViewById(R.id.about_top_layout);

            if (topLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams linearLayoutParams =
                        (LinearLayout.LayoutParams) topLayout.getLayoutParams();
                // Example: a 2400 px screen gives 960 px. Taking off a 100 px status bar and 50 dp
                // (150 px at density 3) leaves a height of 710 px.
                linearLayoutParams.height =
                        (int) (screenHeight * DIALOG_HEIGHT_FACTOR) - statusBarHeight
                                - DeviceUtils.dpToPx(this, OTHER_VIEW_HEIGHT);
                topLayout.setLayoutParams(linearLayoutParams);
            }
        }

        // 隐私政策协议相关
        LinkText termsText = new LinkText(getString(R.string.about_terms));
        // Both branches fill placeholders %1$s and %2$s. Only the file names differ, and
        // onLinkClick accepts exactly these four names.
        if (TermsUtils.getCountryCode().equals("cn")) {
            addProtocolLink(termsText, "%1$s", getText(R.string.remote_service_agreement),
                    "remote_user_protocol.html");
            addProtocolLink(termsText, "%2$s", getText(R.string.about_privacy_statement),
                    "remote_privacy.html");
        } else {
            addProtocolLink(termsText, "%1$s", getText(R.string.remote_service_agreement),
                    "remote_global_user_protocol.html");
            addProtocolLink(termsText, "%2$s", getText(R.string.about_privacy_statement),
                    "remote_global_privacy.html");
        }

        // 卡片化页面
        LinearLayout layoutCardView = (LinearLayout) findViewById(R.id.layout_card_view);
        LinearLayout linearLayoutCollectionInfo = (LinearLayout) findViewById(R.id.collection_information);
        LinearLayout linearLayoutCallPhone = (LinearLayout) findViewById(R.id.call_phone);
        LinearLayout linearLayoutThirdSdkList = (LinearLayout) findViewById(R.id.third_sdk_list);
        linearLayoutCollectionInfo.setOnClickListener(new CollectionInfoListener(this));
        linearLayoutThirdSdkList.setOnClickListener(new ThirdSdkListener(this));
        linearLayoutCallPhone.setOnClickListener(new CallPhoneListener(this));
        // The card rows for collected information, third-party SDKs and phone are shown only for
        // the "cn" country code. Their listeners are still attached in every case.
        if (TermsUtils.getCountryCode().equals("cn")) {
            layoutCardView.setVisibility(View.VISIBLE);
        } else {
            layoutCardView.setVisibility(View.GONE);
        }

        HwTextView protocolTextView = findViewById(R.id.tv_about_agreement);
        // A highlight color of 0 is fully transparent, so tapping a link leaves no colored
        // background behind.
        protocolTextView.setHighlightColor(0);
        protocolTextView.setMovementMethod(LinkMovementMethod.getInstance());
        protocolTextView.setText(termsText);
    }

    /**
     * Builds a link from the label, sets this activity as its listener so onLinkClick receives the
     * url, and inserts it into linkText in place of the placeholder text.
     */
    public final void addProtocolLink(final LinkText linkText, String text, CharSequence charSequence, String url) {
        LinkText apiEnvText = new LinkText(charSequence);
        apiEnvText.listener = this;
        linkText.insertLink(text, apiEnvText, url);
    }

    /**
     * Reuses the screen-share dialog layout: the default message is hidden and the privacy message
     * view shows the stop-service question. The dialog cannot be canceled by back or an outside
     * touch, so only its buttons, handled by StopServiceDialogListener, close it. It is shown only
     * while the activity is not finishing, but it is still kept in mStopDialog either way.
     */
    public void showStopServiceDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_screen_share,
                null);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        dialogMessage.setVisibility(View.GONE);
        TextView dialogMessageTwo = dialogView.findViewById(R.id.dialog_privacy_message);
        dialogMessageTwo.setVisibility(View.VISIBLE);
        dialogMessageTwo.setText(getString(R.string.dialog_title_about_close_service));
        int topPadding = (int) getResources().getDimension(R.dimen.dialog_content_top_padding);
        dialogMessageTwo.setPadding(topPadding, topPadding, topPadding, 0);

        String btnStopText = getString(R.string.dialog_common_stop);
        CustomDialogHelper customDialogHelper = new CustomDialogHelper(this);
        customDialogHelper.callback = new StopServiceDialogListener();
        mStopDialog = customDialogHelper.createViewDialog(R.string.dialog_common_stop,
                dialogView, null, null, btnStopText);
        mStopDialog.setCancelable(false);
        if (!isFinishing()) {
            mStopDialog.show();
        }
        dialogMessageTwo.setGravity(Gravity.START);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.stop_service) {
            // Each button has its own repeat-click check, keyed by its view id.
            if (RepeatClickGuard.checkRepeatClick(R.id.stop_service)) {
                return;
            }
            DeviceUtils.reportJson(27, null, null);
            ProviderHolder controller = mController;
            // A started mode manager means a share session is running.
            if (ModeManager.getInstance().started) {
                // A share session is running: show the float view prompt instead of the stop dialog
                AboutActivity activity = (AboutActivity) controller.provider;
                FloatViewManager floatViewManager = activity.mFloatViewManager;
                // The callback is set before showCloseDialog so that the dialog's result is passed
                // to this activity.
                floatViewManager.callback = new AboutCallbackImpl(activity);
                floatViewManager.showCloseDialog();
            } else {
                ((AboutActivity) controller.provider).showStopServiceDialog();
            }
        } else if (viewId == R.id.hwappbarpattern_navigation_icon) {
            this.finish();
        } else if (viewId == R.id.about_open_source) {
            if (RepeatClickGuard.checkRepeatClick(R.id.about_open_source)) {
                return;
            }
            DeviceUtils.reportJson(26, null, null);
            PrivacyWebActivity.startWebActivity(this, "remote_open_source_software_notice.html");
        } else {
            app.util.DeviceUtils.logRdError(TAG, "click event not specified ");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (mStopDialog != null) {
            mStopDialog.dismiss();
        }
    }

    @Override
    public void onLinkClick(String urlAddr) {
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        // Only the four known agreement and privacy pages are reported and opened. Any other url
        // returns without opening a page.
        switch (urlAddr) {
            case "remote_user_protocol.html":
            case "remote_global_user_protocol.html":
                DeviceUtils.reportJson(24, null, null);
                break;
            case "remote_privacy.html":
            case "remote_global_privacy.html":
                DeviceUtils.reportJson(25, null, null);
                break;
            default:
                return;
        }

        PrivacyWebActivity.startWebActivity(this, urlAddr);
    }

    /**
     * Keeps URLSpan's link color and click handling. Underlining is turned off after the
     * superclass has set it, so the superclass call must come first.
     */
    public class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * The negative (Cancel) button only closes the dialog; the positive (Stop) button stops the
     * service.
     */
    public class StopServiceDialogListener implements DialogCallback {
        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(DialogInterface dialog, int which) {
            // 保存关闭时间且保存不同意的协议隐私结果
            String formatTime = DateUtil.formatDateTime(System.currentTimeMillis(), DateUtil.dateTimeFormatter);
            PreferenceManager2.getInstance().getPreferences().edit()
                    .putString("stop_service_stop_time", formatTime).commit();
            PreferenceManager2.getInstance().getPreferences().edit()
                    .putBoolean("is_privacy_notice_accepted", false).commit();
            Intent intent = new Intent(AboutActivity.this, ConnectActivity.class);
            // Tells ConnectActivity that it was opened by a service stop and not by a normal
            // launch.
            intent.putExtra("stop_service_key", "stop_service_value");
            AboutActivity.this.startActivity(intent);
            dialog.dismiss();
            AboutActivity.this.finish();
        }
    }
}
