/*
 * First of the two overseas privacy pages. Every label is filled from TermsUtils localized strings
 * and not from the default resources. It reads the data_controller extra from the launching intent
 * and shows it in the data-controller text. It builds a privacy-statement link whose clicks return
 * to onLinkClick, which opens the page in PrivacyWebActivity. Next passes the same extra on to the
 * second page and closes this one, and Cancel simply closes it.
 */
package com.huawei.hwremotedesktop.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;

import app.device.CommonUtils;
import app.device.DeviceUtils;
import app.device.RepeatClickGuard;
import app.device.TermsUtils;
import app.listener.BaseActivity;
import app.listener.FirstPageTouchListener;
import app.text.links.LinkClickListener;
import app.text.links.LinkText;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 隐私政策第一页
 *
 */
public class OverseasPrivacyFirstActivity extends BaseActivity implements LinkClickListener {
    /**
     * Null when the launching intent carries no data_controller extra; it is forwarded as it is to
     * the second page.
     */
    public String mDataController;

    /**
     * 协议链接 协议链接"隐私政策声明"的点击事件
     *
     * @param urlAddr 协议链接
     */
    @Override
    public void onLinkClick(String urlAddr) {
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        DeviceUtils.reportJson(4, null, null);
        PrivacyWebActivity.startWebActivity(this, urlAddr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initViews() {
        HwButton btnCancelId = (HwButton) findViewById(R.id.cancel);
        btnCancelId.setText(TermsUtils.getLocalizedString(R.string.cancel));
        HwButton btnNextId = (HwButton) findViewById(R.id.next);
        btnNextId.setText(TermsUtils.getLocalizedString(R.string.select_next));
        ScrollView scrollView = (ScrollView) findViewById(R.id.sl_next);

        FirstPageTouchListener firstPageTouchListener = new FirstPageTouchListener(this, scrollView);
        // Scroll touches on the page go to FirstPageTouchListener, which is given this activity
        // and the scroll view.
        scrollView.setOnTouchListener(firstPageTouchListener);
        mDataController = CommonUtils.getStringExtra(getIntent(), "data_controller").orElse(null);

        HwTextView commonWelcomeText = (HwTextView) findViewById(R.id.common_welcome_tv_id);
        commonWelcomeText.setText(TermsUtils.getLocalizedString(R.string.welcome));
        HwTextView commonRemoteService = (HwTextView) findViewById(R.id.common_remote_service_tv_id);
        commonRemoteService.setText(TermsUtils.getLocalizedString(R.string.app_name));
        HwTextView aboutVersion = (HwTextView) findViewById(R.id.about_version);
        aboutVersion.setText(TermsUtils.getLocalizedString(R.string.about_tips_detail));
        HwTextView remoteTitle = (HwTextView) findViewById(R.id.remote_title);
        remoteTitle.setText(TermsUtils.getLocalizedString(R.string.privacy_notice_text));
        HwTextView protocolPoint = (HwTextView) findViewById(R.id.protocol_point);
        protocolPoint.setText("\u2022");
        HwTextView infoTitle = (HwTextView) findViewById(R.id.info_title);
        // Removes the newline and %1$s placeholder from the localized string, so the title shows
        // with nothing substituted.
        infoTitle.setText(TermsUtils.getLocalizedString(R.string.apps_info).replace("\n%1$s", ""));
        HwTextView detail = (HwTextView) findViewById(R.id.detail);
        detail.setText(TermsUtils.getLocalizedString(R.string.apps_info_detail));
        // The devices row repeats the same child ids as the row above. The earlier unscoped
        // lookups return the first match in the layout, so this row's copies are found by
        // searching inside it.
        View devices =  findViewById(R.id.rl_devices);
        HwTextView protocolPointTwo = (HwTextView) devices.findViewById(R.id.protocol_point);
        protocolPointTwo.setText("\u2022");
        HwTextView infoTitleTwo = (HwTextView) devices.findViewById(R.id.info_title);
        infoTitleTwo.setText(TermsUtils.getLocalizedString(R.string.devices_info).replace("\n%1$s", ""));
        HwTextView detailTwo = (HwTextView) devices.findViewById(R.id.detail);
        detailTwo.setText(TermsUtils.getLocalizedString(R.string.devices_info_detail));
        LinkText linkTextPrivacy = new LinkText(TermsUtils.getLocalizedString(R.string.privacy_notice_rights));
        LinkText hyperLinkPrivacy = new LinkText(TermsUtils.getLocalizedString(R.string.privacy_notice_here));
        hyperLinkPrivacy.listener = this;
        // Replaces %1$s in the rights sentence with the tappable "here" text. A tap passes the
        // global privacy file name to onLinkClick.
        linkTextPrivacy.insertLink("%1$s", hyperLinkPrivacy, "remote_global_privacy.html");
        HwTextView hwTextViewPrivacy = (HwTextView) findViewById(R.id.protocol_click);
        hwTextViewPrivacy.setHighlightColor(0);
        hwTextViewPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        hwTextViewPrivacy.setText(linkTextPrivacy);
        final String dataControllerTip = TermsUtils.getLocalizedString(R.string.privacy_notice_other_tips);
        LinkText dataControllerText = new LinkText(dataControllerTip);
        // Fills %1$s with the data-controller value read from the intent above.
        dataControllerText.setLinkText("%1$s", mDataController);
        HwTextView hwTextViewDataController = (HwTextView) findViewById(R.id.data_controller);
        hwTextViewDataController.setHighlightColor(0);
        hwTextViewDataController.setMovementMethod(LinkMovementMethod.getInstance());
        hwTextViewDataController.setText(dataControllerText);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_first_overseas;
    }

    /**
     * Cancel the click event to destroy the current page
     */
    public void onCancelClick(View view) {
        finish();
    }

    /**
     * 点击下一步
     *
     * @param view 下一步控件
     */
    public void onNextClick(View view) {
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        Intent intent = new Intent(this, OverseasPrivacySecondActivity.class);
        // The extra is forwarded so that the second page can pass it back to this page when the
        // user returns.
        intent.putExtra("data_controller", mDataController);
        startActivity(intent);
        finish();
        // Passing 0 for both animations turns off the transition, so the pages swap without any
        // animation.
        overridePendingTransition(0, 0);
    }
}
