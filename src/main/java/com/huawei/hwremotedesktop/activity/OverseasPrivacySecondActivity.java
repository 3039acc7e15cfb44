/*
 * Second overseas privacy page, showing the user agreement with a link that opens in
 * PrivacyWebActivity. Agree records the acceptance date, sets the accepted flag and stores the
 * current app version name. It then opens ConnectActivity and closes this page. Cancel and the
 * Back key both call returnToFirstPage. That method reopens the first page with the
 * data_controller extra this page was launched with, so the first page can show it again.
 */
package com.huawei.hwremotedesktop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import app.device.AppInfoHelper;
import app.device.CommonUtils;
import app.device.DateUtil;
import app.device.DeviceUtils;
import app.device.PreferenceManager2;
import app.device.RepeatClickGuard;
import app.device.TermsUtils;
import app.listener.BaseActivity;
import app.listener.SecondPageTouchListener;
import app.text.links.LinkClickListener;
import app.text.links.LinkText;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 隐私政策第二页
 *
 */
public class OverseasPrivacySecondActivity extends BaseActivity implements LinkClickListener {
    /**
     * 通过协议链接"用户协议"的点击事件来跳转到用户协议页面
     *
     * @param urlAddr 协议路径
     */
    @Override
    public void onLinkClick(String urlAddr) {
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        DeviceUtils.reportJson(3, null, null);
        PrivacyWebActivity.startWebActivity(this, urlAddr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initViews() {
        HwButton btnCancelId = (HwButton) findViewById(R.id.cancel);
        btnCancelId.setText(TermsUtils.getLocalizedString(R.string.cancel));
        HwButton btnNextId = (HwButton) findViewById(R.id.next);
        btnNextId.setText(TermsUtils.getLocalizedString(R.string.agree));
        ScrollView slNestId = (ScrollView) findViewById(R.id.sl_next);
        // Scroll touches on this page go to SecondPageTouchListener, which is given this activity
        // and the scroll view.
        SecondPageTouchListener secondPageTouchListener =
                new SecondPageTouchListener(OverseasPrivacySecondActivity.this, slNestId);
        slNestId.setOnTouchListener(secondPageTouchListener);

        HwTextView commonWelcomeText = (HwTextView) findViewById(R.id.common_welcome_tv_id);
        commonWelcomeText.setText(TermsUtils.getLocalizedString(R.string.welcome));
        HwTextView commonRemoteService = (HwTextView) findViewById(R.id.common_remote_service_tv_id);
        commonRemoteService.setText(TermsUtils.getLocalizedString(R.string.app_name));
        HwTextView aboutVersion = (HwTextView) findViewById(R.id.about_version);
        aboutVersion.setText(TermsUtils.getLocalizedString(R.string.about_tips_detail));
        HwTextView remoteTitle = (HwTextView) findViewById(R.id.remote_title);
        remoteTitle.setText(TermsUtils.getLocalizedString(R.string.user_agreement_text));
        HwTextView otherDescription = (HwTextView) findViewById(R.id.other_description);
        otherDescription.setText(TermsUtils.getLocalizedString(R.string.user_agreement_other_tips));
        HwTextView protocolClick = (HwTextView) findViewById(R.id.protocol_click);
        protocolClick.setText(TermsUtils.getLocalizedString(R.string.user_agreement_text));
        HwTextView protocolPoint = (HwTextView) findViewById(R.id.protocol_point);
        protocolPoint.setText("\u2022");
        HwTextView infoTitle = (HwTextView) findViewById(R.id.info_title);
        infoTitle.setText(TermsUtils.getLocalizedString(R.string.internet_content));
        HwTextView detail = (HwTextView) findViewById(R.id.detail);
        detail.setText(TermsUtils.getLocalizedString(R.string.internet_connection_detail));
        LinkText linkText = new LinkText(TermsUtils.getLocalizedString(R.string.user_agreement_authority));
        LinkText hyperLink = new LinkText(TermsUtils.getLocalizedString(R.string.user_agreement));
        hyperLink.listener = this;
        // Replaces %1$s in the authority sentence with the tappable agreement text. A tap passes
        // the global user-protocol file name to onLinkClick.
        linkText.insertLink("%1$s", hyperLink, "remote_global_user_protocol.html");
        // This is the same view as protocolClick above, so this linked text replaces the plain
        // title set on it earlier.
        HwTextView hwTextView = (HwTextView) findViewById(R.id.protocol_click);
        hwTextView.setHighlightColor(0);
        hwTextView.setMovementMethod(LinkMovementMethod.getInstance());
        hwTextView.setText(linkText);
    }

    /**
     * 点击同意
     *
     * @param view 点击同意的控件
     */
    public void onNextClick(View view) {
        // 保存同意协议隐私结果以及协议隐私同意时间
        String formatTime = DateUtil.formatDateTime(System.currentTimeMillis(), DateUtil.dateTimeFormatter);
        // The three values are saved with three separate synchronous commits, each written before
        // the next starts, and all before ConnectActivity starts.
        PreferenceManager2.getInstance().getPreferences().edit()
                .putString("privacy_notice_accepted_date", formatTime).commit();
        PreferenceManager2.getInstance().getPreferences().edit()
                .putBoolean("is_privacy_notice_accepted", true).commit();
        PreferenceManager2.getInstance().getPreferences().edit()
                .putString("app_version", AppInfoHelper.getAppVersionName(this)).commit();
        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_second_overseas;
    }

    public final void returnToFirstPage() {
        Intent intent = new Intent(this, OverseasPrivacyFirstActivity.class);
        // Read again from this page's intent, so the value that first reached this page is the one
        // sent back.
        String mDataController = CommonUtils.getStringExtra(getIntent(), "data_controller").orElse(null);
        intent.putExtra("data_controller", mDataController);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 点击取消
     *
     * @param view 点击取消的控件
     */
    public void onCancelClick(View view) {
        returnToFirstPage();
    }

    /**
     * 按返回键，返回上一页
     *
     * @param keyCode 按键code
     * @param event 按键的动作
     * @return true 如果已经对点击事件做出拦截，否则返回super.onKeyDown(keyCode, event)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the Back key is intercepted. Returning true stops the default
        // back handling, so the first page is shown instead of the activity simply closing.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            returnToFirstPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
