/*
 * Builds a consent screen and records the user's acceptance. The notice text contains a styled
 * internet phrase and two tappable links. initViews builds that text from string resources with
 * LinkText, filling placeholders and registering this activity as the link listener, and then
 * sizes the illustration from the screen dimensions. A tap on a link reaches onLinkClick, which
 * sends a report and opens PrivacyWebActivity for the matching page. Agreeing stores the
 * acceptance date, flag and app version in shared preferences before moving to ConnectActivity,
 * while cancelling only closes the screen.
 */
package com.huawei.hwremotedesktop.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.AppInfoHelper;
import app.device.CommonUtils;
import app.device.DateUtil;
import app.device.DeviceUtils;
import app.device.PreferenceManager2;
import app.device.RepeatClickGuard;
import app.listener.BaseActivity;
import app.text.links.LinkClickListener;
import app.text.links.LinkText;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwcolumnlayout.widget.HwColumnLinearLayout;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 隐私声明页面，用户同意后跳转至连接页面，取消时关闭当前页面
 *
 */
public class PrivacyNoticeActivity extends BaseActivity implements LinkClickListener {
    /**
     * The LinkText spans registered in initViews call this method. Only the two page names
     * inserted there open a page; any other URL returns without reporting or navigating.
     */
    @Override
    public void onLinkClick(String url) {
        // Taps that the guard reports as repeats are dropped, so a double tap cannot open two web
        // pages.
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        switch (url) {
            case "remote_user_protocol.html":
                // Each known page sends its own report code before the page is opened.
                DeviceUtils.reportJson(3, null, null);
                break;
            case "remote_privacy.html":
                DeviceUtils.reportJson(4, null, null);
                break;
            default:
                return;
        }
        // Reached only through one of the two cases above, so the page name is always one that
        // initViews inserted.
        PrivacyWebActivity.startWebActivity(this, url);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_statement;
    }

    @Override
    public void initViews() {
        HwColumnLinearLayout appTipsColumnLayout = findViewById(R.id.app_tips_column_layout);
        appTipsColumnLayout.setColumnType(0);
        HwColumnLinearLayout privacyTipsColumnLayout = findViewById(R.id.privacy_tips_column_layout);
        privacyTipsColumnLayout.setColumnType(0);
        HwColumnLinearLayout noticeButtonColumnLayout = findViewById(R.id.notice_button_column_layout);
        noticeButtonColumnLayout.setColumnType(1);
        HwButton nextBtn = findViewById(R.id.next);
        nextBtn.setText(getString(R.string.agree));
        // The literal <b> and </b> markers are stripped from the template before it is wrapped, so
        // the styling comes from the spans set below instead.
        String agreementText = getString(R.string.privacy_agreement_notice_text).replace("<b>", "").replace("</b>", "");
        LinkText agreementContent = new LinkText(agreementText);
        TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(this, R.style.boldTextStyle);
        CharSequence boldInternetText = getText(R.string.privacy_agreement_internet);
        // getText keeps any styling in the resource. The %1$s placeholder is replaced only when
        // the phrase resource yields text.
        if (boldInternetText != null) {
            LinkText boldInternetLinkText = new LinkText(boldInternetText);
            int boldLength = boldInternetLinkText.length();
            // Each span covers the whole phrase and is set only when checkSpanRange returns false
            // for that full range.
            if (!boldInternetLinkText.checkSpanRange(0, boldLength)) {
                boldInternetLinkText.setSpan(textAppearanceSpan, 0, boldLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The phrase takes the link color of the agreement text, so it matches the two links.
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(agreementContent.linkColor);
            int colorLength = boldInternetLinkText.length();
            if (!boldInternetLinkText.checkSpanRange(0, colorLength)) {
                boldInternetLinkText.setSpan(blueSpan, 0, colorLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            agreementContent.replaceText("%1$s", boldInternetLinkText);
        }

        CharSequence privacyStatementTextContent = getText(R.string.about_privacy_statement);
        LinkText privacyStatementText = new LinkText(privacyStatementTextContent);
        privacyStatementText.listener = this;
        // The links are inserted after the %1$s replacement. The privacy statement fills %3$s and
        // the service agreement fills %2$s, and each carries the page name that onLinkClick
        // receives.
        agreementContent.insertLink("%3$s", privacyStatementText, "remote_privacy.html");

        CharSequence userProtocolTextContent = getText(R.string.remote_service_agreement);
        LinkText userProtocolText = new LinkText(userProtocolTextContent);
        userProtocolText.listener = this;
        agreementContent.insertLink("%2$s", userProtocolText, "remote_user_protocol.html");

        TextView agreementNotice = (HwTextView) findViewById(R.id.privacy_agreement_notes);
        // The transparent highlight hides the tap highlight on links. LinkMovementMethod is what
        // makes the link spans respond to taps.
        agreementNotice.setHighlightColor(Color.TRANSPARENT);
        agreementNotice.setMovementMethod(LinkMovementMethod.getInstance());
        agreementNotice.setText(agreementContent);

        // 大屏下，插画大小适配
        if (!CommonUtils.hasHomePanelFeature()) {
            int screenHeight = DeviceUtils.getScreenHeightPixels(this);
            int screenWidth = DeviceUtils.getScreenWidthPixels(this);
            // Takes the smaller of half the screen height and the full width. For a 2400 by 1080
            // pixel screen, half the height is 1200, which exceeds 1080, so height is 1080 and the
            // image becomes 864 pixels square.
            int height = ((screenHeight / 2) > screenWidth) ? screenWidth : (screenHeight / 2);
            ImageView illustration = findViewById(R.id.illustration_image);
            // The size is applied only when the illustration sits in a RelativeLayout; otherwise
            // it keeps the size from the layout.
            if (illustration.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) illustration.getLayoutParams();
                int imageSize = (int) (height * 0.8);
                imageParams.width = imageSize;
                imageParams.height = imageSize;
                illustration.setLayoutParams(imageParams);
            }
        } else {
            int screenWidth = DeviceUtils.getScreenWidthPixels(this);
            ImageView illustration = findViewById(R.id.illustration_image);
            if (illustration.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) illustration.getLayoutParams();
                // Uses only the width, with integer halving first. For 1600 pixels, (800 - 72) *
                // 0.7 = 509.6, which is truncated to 509 pixels square.
                int imageSize = (int) ((screenWidth / 2 - 72) * 0.7);
                imageParams.width = imageSize;
                imageParams.height = imageSize;
                illustration.setLayoutParams(imageParams);
            }
        }
    }

    /**
     * 用户同意了隐私声明
     *
     * @param view view
     */
    public void onNextClick(View view) {
        if (RepeatClickGuard.isRepeatClick()) {
            return;
        }
        String currentTime = DateUtil.formatDateTime(System.currentTimeMillis(), DateUtil.dateTimeFormatter);
        // The acceptance date, the flag and the app version are each written with a separate
        // synchronous commit. RegionSelectActivity reads is_privacy_notice_accepted together with
        // region_index to skip straight to ConnectActivity.
        SharedPreferences.Editor editor = PreferenceManager2.getInstance().getPreferences().edit();
        editor.putString("privacy_notice_accepted_date", currentTime);
        editor.commit();

        // 用户接受了隐私声明，向preference设置接受状态标识
        SharedPreferences.Editor editor1 = PreferenceManager2.getInstance().getPreferences().edit();
        editor1.putBoolean("is_privacy_notice_accepted", true);
        editor1.commit();

        PreferenceManager2 preferenceManager = PreferenceManager2.getInstance();
        String appVersion = AppInfoHelper.getAppVersionName(this);
        SharedPreferences.Editor versionEditor = preferenceManager.getPreferences().edit();
        versionEditor.putString("app_version", appVersion);
        versionEditor.commit();

        // 跳转至连接页面
        startActivity(new Intent(this, ConnectActivity.class));
        // Finishing removes the notice from the back stack, so pressing back in ConnectActivity
        // does not return here.
        this.finish();
    }

    /**
     * 未接受隐私声明，点击取消时关闭当前页面
     *
     * @param view view
     */
    public void onCancelClick(View view) {
        // Nothing is written to preferences on cancel, so the acceptance flag keeps its previous
        // value.
        finish();
    }
}
