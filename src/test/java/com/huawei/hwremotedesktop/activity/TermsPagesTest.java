/*
 * Checks the legal pages reached on first launch and from the connect screen. One test walks from
 * region selection to the privacy notice and opens the privacy statement through its link. It
 * checks that the rendered HTML has the manufacturer strings filled in, a sized title span and a
 * loaded image, then follows an inner link to the information-collection page. The other test
 * stores an earlier acceptance and versions, so launch lands on the connect screen with its
 * dialog. From there it opens update details and each version listed, one of them fetched over
 * HTTP from a local AgentServer.
 */
package com.huawei.hwremotedesktop.activity;

import static com.huawei.hwremotedesktop.activity.Screens.click;
import static com.huawei.hwremotedesktop.activity.Screens.clickLink;
import static com.huawei.hwremotedesktop.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.hwremotedesktop.net.ApiService;

import app.device.PreferenceManager2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import standin.server.AgentServer;

@RunWith(RobolectricTestRunner.class)
public class TermsPagesTest {
    @Before
    public void newProcess() {
        // Each test starts from Screens.newProcess, with the manufacturer that Build reports fixed
        // through ShadowBuild.
        Screens.newProcess();
        ShadowBuild.setManufacturer("HUAWEI");
    }

    @Test
    public void noticeLinkRendersThePrivacyPageWithItsTagsAndImageAndItsLinkOpensTheCollectionPage() {
        RegionSelectActivity region = Screens.launch();
        // Choosing the first region and pressing Next must lead to the privacy notice screen.
        shadowOf((ListView) region.findViewById(R.id.list)).performItemClick(0);
        click(region.findViewById(R.id.next));
        PrivacyNoticeActivity notice = next(region, PrivacyNoticeActivity.class);
        clickLink(notice.findViewById(R.id.privacy_agreement_notes), notice.getText(R.string.about_privacy_statement));

        PrivacyWebActivity page = next(notice, PrivacyWebActivity.class);
        TextView textView = page.findViewById(R.id.text_web);
        Spanned text = (Spanned) textView.getText();
        String plain = text.toString();
        // The manufacturer's full name, short name and address resources must appear in place
        // inside the statement text, and the phrase checked next must be absent.
        assertTrue(plain, plain.contains("本声明说明" + page.getString(R.string.manufacture_full) + "在您"));
        assertTrue(plain, plain.contains("服务由" + page.getString(R.string.manufacture) + "提供。"));
        assertFalse(plain, plain.contains("客服电话"));
        assertTrue(plain, plain.contains("地址：" + page.getString(R.string.manufacture_address)));
        // The first AbsoluteSizeSpan must cover exactly the title, and the first ImageSpan must
        // hold a loaded drawable.
        AbsoluteSizeSpan title = text.getSpans(0, text.length(), AbsoluteSizeSpan.class)[0];
        assertEquals("远程协助隐私声明", plain.substring(text.getSpanStart(title), text.getSpanEnd(title)));
        assertNotNull(text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable());

        clickLink(textView, "个人信息收集清单");
        // The inner link starts an activity whose web_page_path extra names the asset file; that
        // same intent is replayed to build the policy screen.
        Intent toPolicy = shadowOf(page).getNextStartedActivity();
        assertEquals("remote_privacy_policy.html", toPolicy.getStringExtra("web_page_path"));
        PrivacyPolicyWebActivity policy = Screens.start(PrivacyPolicyWebActivity.class, toPolicy).get();
        assertEquals(page.getString(R.string.collect_information), policy.titleView.getText().toString());
        // The policy page must load from the zh-rCN terms folder in the app's assets, and its
        // title must be the collect-information string.
        assertEquals("file:///android_asset/terms/zh-rCN/remote_privacy_policy.html",
            shadowOf(policy.webView).getLastLoadedUrl());
    }

    @Test
    public void changedPrivacyStatementLinksToUpdateDetailsWhichListsTheVersionsAndOpensThem() throws Exception {
        // Storing acceptance, region 0 and both agreement versions takes launch straight to the
        // connect screen, where an alert dialog must be showing.
        PreferenceManager2.getInstance().getPreferences().edit()
            .putBoolean("is_privacy_notice_accepted", true).putInt("region_index", 0)
            .putString("privacy_statement_version", "20220630").putString("user_agreement_version", "20211222")
            .commit();
        ConnectActivity connect = next(Screens.launch(), ConnectActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        clickLink(connect.privacyMessageView, connect.getText(R.string.update_details));

        UpdateDetailsActivity details = next(connect, UpdateDetailsActivity.class);
        assertEquals(details.getString(R.string.update_details_privacy_content),
            ((TextView) details.findViewById(R.id.header_content)).getText().toString());
        ListView history = details.findViewById(R.id.privacy_history_version_list);
        // The history list must offer two earlier privacy versions.
        assertEquals(2, history.getAdapter().getCount());

        click(details.findViewById(R.id.privacy_current_version));
        // The current version opens the bundled statement page, while the history items open
        // PrivacyPolicyWebActivity with a full URL in the agreementUrl extra.
        assertEquals("remote_privacy.html", next(details, PrivacyWebActivity.class).getIntent()
            .getStringExtra("web_page_path"));
        shadowOf(history).performItemClick(0);
        PrivacyPolicyWebActivity old = next(details, PrivacyPolicyWebActivity.class);
        String url = old.getIntent().getStringExtra("agreementUrl");
        // The URL of item 0 is built from version 20220630 and the zh-rCN folder, and the web view
        // must have loaded exactly that URL.
        assertTrue(url, url.endsWith("/agent/history/20220630/zh-rCN/remote_privacy.html"));
        assertEquals(url, shadowOf(old.webView).getLastLoadedUrl());

        // Pointing ApiService at a local AgentServer makes the URL of item 1 resolve against it.
        // Fetching that URL with OkHttp checks that the server serves the page of that version.
        // Try-with-resources closes both the response and the server.
        try (AgentServer server = new AgentServer().start()) {
            ApiService.getInstance().setBaseUrl(server.baseUrl());
            shadowOf(history).performItemClick(1);
            url = next(details, PrivacyPolicyWebActivity.class).getIntent().getStringExtra("agreementUrl");
            try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(200, page.code());
                assertTrue(page.body().string().contains("version of 2021-12-01"));
            }
        }
    }
}
