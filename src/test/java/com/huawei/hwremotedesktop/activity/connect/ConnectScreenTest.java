package com.huawei.hwremotedesktop.activity.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.widget.PopupMenu;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.AboutActivity;
import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;
import com.huawei.hwremotedesktop.activity.RegionSelectActivity;
import com.huawei.hwremotedesktop.activity.ServiceRecordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;

import app.device.PreferenceManager2;
import app.text.links.LinkSpan;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    @Rule
    public Session session = new Session();

    @Test
    public void overlayPermissionIsAskedUntilGrantedOrTheScreenCloses() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        ConnectActivity activity = session.openConnectScreen();
        AlertDialog dialog = activity.overlayDialog;
        assertTrue(dialog.isShowing());
        // The positive button must open the system overlay-permission settings; idling the main
        // looper lets the click's queued work finish before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // A resume without the permission leaves the dialog up, and a resume after granting
        // dismisses it, so the screen rechecks the permission on each resume.
        session.screen.pause().resume();
        assertTrue(dialog.isShowing());
        ShadowSettings.setCanDrawOverlays(true);
        session.screen.pause().resume();
        assertFalse(dialog.isShowing());

        ShadowSettings.setCanDrawOverlays(false);
        // A fresh screen opened with the permission refused must finish when the dialog is
        // declined.
        activity = session.openConnectScreen();
        activity.overlayDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changedPrivacyVersionsAskAgainWithTheirLinks() throws Exception {
        PreferenceManager2.getInstance().getPreferences().edit()
            .putString("privacy_statement_version_overseas", "20200101")
            .putString("user_agreement_version_overseas", "20200101").commit();
        ConnectActivity activity = session.openConnectScreen();
        assertTrue(activity.privacyDialog.isShowing());
        Spanned text = (Spanned) activity.privacyMessageView.getText();
        // Older versions force the privacy dialog, whose message must hold exactly two LinkSpans;
        // the first one opens the privacy statement page.
        LinkSpan[] links = text.getSpans(0, text.length(), LinkSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(activity.privacyMessageView);
        assertEquals(PrivacyWebActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.privacyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.privacyDialog.isShowing());
        // Accepting stores the current version, 20230223, and keeps the screen open.
        assertEquals("20230223", PreferenceManager2.getInstance().getPreferences()
            .getString("privacy_statement_version_overseas", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuOpensServiceRecordAndAboutAndNoUpdateKeepsTheScreen() throws Exception {
        ConnectActivity activity = session.openConnectScreen();
        activity.menuIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_service_record));
        assertEquals(ServiceRecordActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_about));
        assertEquals(AboutActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Neither menu action may raise any dialog or close the connect screen.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void codeInTheLaunchLinkFillsTheField() throws Exception {
        PreferenceManager2.getInstance().getPreferences().edit()
            .putBoolean("is_privacy_notice_accepted", true).putInt("region_index", 0).commit();
        String code = session.server.openRoom();
        // The code travels as the whole query part of the custom-scheme URI.
        Activity launcher = Robolectric.buildActivity(RegionSelectActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("hwremotedesktop://connect?" + code))).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());

        shadowOf(launcher).clearNextStartedActivities();
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        // The forwarded intent alone must bring the code into the field. Afterwards the screen
        // starts an activity for result with request code 1, the same request seen after the retry
        // in the error tests.
        Session.waitUntil(() -> code.equals(activity.codeEditText.getText().toString()));
        Session.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
