/*
 * Tests for the About screen, reached the way a user does: from a fresh process with the notice
 * accepted and region 0 saved, the launcher goes straight to ConnectActivity, and its menu opens
 * About. One test checks the screen's texts and the page or dial intent each link or row starts.
 * The other two cover stop service: cancelling it, confirming it when idle, which clears the
 * acceptance, and confirming it while a share runs.
 */
package com.huawei.hwremotedesktop.activity;

import static com.huawei.hwremotedesktop.activity.Screens.click;
import static com.huawei.hwremotedesktop.activity.Screens.clickLink;
import static com.huawei.hwremotedesktop.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

import app.device.PreferenceManager2;

import remote.mode.manager.ModeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The connect controller is kept so a test can later deliver the stop intent to the same
     * ConnectActivity instance.
     */
    private ActivityController<ConnectActivity> connect;

    @Before
    public void startAtConnectWithChinaAccepted() {
        Screens.newProcess();
        ShadowBuild.setManufacturer("HUAWEI");
        // Acceptance and a saved region make the region screen finish at once and send its intent
        // to ConnectActivity.
        PreferenceManager2.getInstance().getPreferences().edit()
            .putBoolean("is_privacy_notice_accepted", true).putInt("region_index", 0).commit();
        RegionSelectActivity region = Screens.launch();
        connect = Screens.start(ConnectActivity.class, shadowOf(region).getNextStartedActivity());
    }

    private AboutActivity openAbout() {
        // The popup is not tapped on screen. The About item is passed to the popup's own click
        // listener, and the started About screen is returned.
        click(connect.get().menuIcon);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_about));
        return next(connect.get(), AboutActivity.class);
    }

    /**
     * Consumes the next started activity and checks both its target class and the page path extra.
     */
    private static void assertOpens(AboutActivity about, Class<?> page, String path) {
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("web_page_path"));
    }

    @Test
    public void aboutFromConnectsMenuShowsTheAppAndItsLinksOpenTheirPages() {
        AboutActivity about = openAbout();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.about_copyright)).getText().toString()
            .contains(about.getString(R.string.manufacture_full)));
        Spanned filing = (Spanned) ((TextView) about.findViewById(R.id.about_filing)).getText();
        // The filing text must carry a URLSpan, and only the first span's URL is checked.
        assertEquals("https://beian.miit.gov.cn/#/Integrated/index",
            filing.getSpans(0, filing.length(), URLSpan.class)[0].getURL());

        TextView terms = about.findViewById(R.id.tv_about_agreement);
        // clickLink finds the clickable span whose covered text equals the label, so both links in
        // the one agreement text can be tapped separately.
        clickLink(terms, about.getText(R.string.remote_service_agreement));
        assertOpens(about, PrivacyWebActivity.class, "remote_user_protocol.html");
        clickLink(terms, about.getText(R.string.about_privacy_statement));
        assertOpens(about, PrivacyWebActivity.class, "remote_privacy.html");
        click(about.findViewById(R.id.about_open_source));
        assertOpens(about, PrivacyWebActivity.class, "remote_open_source_software_notice.html");
        click(about.findViewById(R.id.collection_information));
        assertOpens(about, PrivacyPolicyWebActivity.class, "remote_privacy_policy.html");
        click(about.findViewById(R.id.third_sdk_list));
        assertOpens(about, PrivacyPolicyWebActivity.class, "remote_third_sdk.html");
        click(about.findViewById(R.id.call_phone));
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void stopServiceConfirmedSavesTheStopClearsTheAcceptanceAndConnectReturnsToTheRegions() {
        AboutActivity about = openAbout();
        click(about.findViewById(R.id.stop_service));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.dialog_common_stop),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Cancelling must leave everything as it was: About stays open, acceptance stays true and
        // no stop time is stored.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        SharedPreferences preferences = PreferenceManager2.getInstance().getPreferences();
        assertFalse(dialog.isShowing());
        assertFalse(about.isFinishing());
        assertTrue(preferences.getBoolean("is_privacy_notice_accepted", false));
        assertFalse(preferences.contains("stop_service_stop_time"));

        click(about.findViewById(R.id.stop_service));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(preferences.getBoolean("is_privacy_notice_accepted", true));
        // The stop time is stored as digits in a year-month-day hour:minute:second pattern.
        assertTrue(preferences.getString("stop_service_stop_time", "")
            .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertTrue(about.isFinishing());
        Intent stop = shadowOf(about).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_service_value", stop.getStringExtra("stop_service_key"));

        // The stop intent is delivered to the existing connect screen, which finishes and starts
        // the region screen.
        connect.newIntent(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connect.get().isFinishing());
        assertFalse(next(connect.get(), RegionSelectActivity.class).isFinishing());
    }

    @Test
    public void stopServiceWhileSharingGoesThroughTheFloatWindowsClose() {
        AboutActivity about = openAbout();
        // Sets the started flag directly, without a real share. The positive button then reads
        // close_prompt, and confirming it clears the flag and finishes About.
        ModeManager.getInstance().started = true;
        click(about.findViewById(R.id.stop_service));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.close_prompt),
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(ModeManager.getInstance().started);
        assertTrue(about.isFinishing());
    }
}
