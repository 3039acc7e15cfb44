/*
 * Shows the privacy notice with two tappable links and records the user's acceptance. On setup it
 * opens ConnectActivity and finishes when the stored acceptance flag is already true. It builds
 * the notice text by filling four placeholders, two of them with links whose tags come back
 * through onLinkClick. A link tap opens PrivacyWebActivity with the tag as its content type extra.
 * Agreeing stores the date and the flag before moving on to ConnectActivity, while cancelling only
 * closes the screen.
 */
package com.huawei.hwremotedesktop.ui.activities;

import a.b.a.z;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.method.LinkMovementMethod;
import android.view.View;

import client.remote.app.common.widget.LinkTextBuilder;
import client.remote.app.common.widget.OnLinkClickListener;
import client.remote.app.ui.base.BaseActivity;
import client.remote.app.util.PreferenceStore;
import client.remote.app.util.TimeUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 隐私政策页面，展示及接受免责声明
 */
public class PrivacyNoticeActivity extends BaseActivity implements OnLinkClickListener {
    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_statement;
    }

    @Override
    public void onLinkClick(String tag) {
        // The starting value matches neither branch below, so any tag other than the two known
        // ones returns without starting anything.
        char c = 65535;
        int hashCode = tag.hashCode();
        // The hash comparison only narrows the choice; the equals call confirms the exact tag, so
        // a different string with a matching hash is not accepted.
        if (hashCode != -1417305786) {
            if (hashCode == -887741480 && tag.equals("about_agreement")) {
                c = 1;
            }
        } else if (tag.equals("about_privacy_statement")) {
            c = 0;
        }

        Intent intent;
        if (c == 0) {
            z.a(3, null, null);
            // The extra carries the same tag string that PrivacyWebActivity switches on to pick
            // which page to load.
            intent = new Intent(this, PrivacyWebActivity.class);
            intent.putExtra("web_view_content_type", "about_privacy_statement");
        } else if (c != 1) {
            return;
        } else {
            z.a(4, null, null);
            intent = new Intent(this, PrivacyWebActivity.class);
            intent.putExtra("web_view_content_type", "about_agreement");
        }
        startActivity(intent);
    }

    @Override
    public void setupViews() {
        // Acceptance is read from the same preference key that onNextClick writes, with false when
        // it was never stored.
        if (PreferenceStore.getInstance().getPreferences().getBoolean("is_privacy_notice_accepted", false)) {
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
        }

        ((HwButton) findViewById(R.id.next)).setText(getString(R.string.agree));

        // The template holds placeholders %1$s to %4$s. The first two become plain text and the
        // last two become links, each given the tag that onLinkClick later compares.
        LinkTextBuilder privacyNoticeBuilder = new LinkTextBuilder(getText(R.string.privacy_agreement_text));
        privacyNoticeBuilder.replaceText("%1$s", getText(R.string.privacy_agreement_internet));
        privacyNoticeBuilder.replaceText("%2$s", getText(R.string.other_devices_description));
        LinkTextBuilder privacyStatementLink = new LinkTextBuilder(getText(R.string.about_privacy_statement));
        // Registering this activity lets taps on the privacy statement link reach onLinkClick.
        privacyStatementLink.linkClickListener = this;
        privacyNoticeBuilder.replaceLink("%4$s", privacyStatementLink, "about_privacy_statement");
        LinkTextBuilder agreementLink = new LinkTextBuilder(getText(R.string.remote_service_agreement));
        agreementLink.linkClickListener = this;
        privacyNoticeBuilder.replaceLink("%3$s", agreementLink, "about_agreement");
        HwTextView noticesLabel = findViewById(R.id.privacy_agreement_notes);
        // A highlight color of 0 is fully transparent, so tapped links show no colored background.
        // LinkMovementMethod is what makes the link spans respond to taps.
        noticesLabel.setHighlightColor(0);
        noticesLabel.setMovementMethod(LinkMovementMethod.getInstance());
        noticesLabel.setText(privacyNoticeBuilder);
    }

    public void onNextClick(View view) {
        // The date is formatted with the shared date pattern and saved under its own key next to
        // the flag.
        String currentDate = TimeUtils.formatTime(System.currentTimeMillis(), TimeUtils.DATE_PATTERN);
        SharedPreferences sharedPreferences = PreferenceStore.getInstance().getPreferences();
        SharedPreferences.Editor dateEditor = sharedPreferences.edit();
        dateEditor.putString("privacy_notice_accepted_date", currentDate);
        // commit writes synchronously, so both values are stored before this screen hands over to
        // ConnectActivity.
        dateEditor.commit();

        SharedPreferences.Editor approvalEditor = PreferenceStore.getInstance().getPreferences().edit();
        // This flag is what lets setupViews skip the notice on later launches.
        approvalEditor.putBoolean("is_privacy_notice_accepted", true);
        approvalEditor.commit();

        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }

    public void onCancelClick(View view) {
        // Cancelling stores nothing, so the notice appears again next time.
        finish();
    }
}
