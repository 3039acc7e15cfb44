/*
 * Covers the two consent paths after a region is picked on a fresh launch. Row 0 leads to
 * PrivacyNoticeActivity, whose cancel only finishes it and whose agree saves the acceptance and
 * opens ConnectActivity. Row 2 leads to the two overseas pages: cancel or back on the second page
 * returns to the first, and only agree on the second page saves the acceptance.
 */
package com.huawei.hwremotedesktop.activity;

import static com.huawei.hwremotedesktop.activity.Screens.click;
import static com.huawei.hwremotedesktop.activity.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

import app.device.PreferenceManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    /**
     * An acceptance means three stored values: the flag, a timestamp in a year-month-day
     * hour:minute:second pattern, and the app version.
     */
    private static void assertAccepted() {
        SharedPreferences preferences = PreferenceManager2.getInstance().getPreferences();
        assertTrue(preferences.getBoolean("is_privacy_notice_accepted", false));
        assertTrue(preferences.getString("privacy_notice_accepted_date", "")
            .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("1.0.0", preferences.getString("app_version", ""));
    }

    /**
     * No acceptance is stored in a fresh process, so the region list is shown. The given row is
     * clicked, then next.
     */
    private static RegionSelectActivity launchAndPick(int row) {
        ShadowBuild.setManufacturer("HUAWEI");
        RegionSelectActivity region = Screens.launch();
        ListView list = region.findViewById(R.id.list);
        shadowOf(list).performItemClick(row);
        click(region.findViewById(R.id.next));
        return region;
    }

    @Before
    public void newProcess() {
        Screens.newProcess();
    }

    @Test
    public void chinaNoticeAgreeSavesTheAcceptanceAndOpensConnectCancelFinishes() {
        Intent toNotice = shadowOf(launchAndPick(0)).getNextStartedActivity();
        PrivacyNoticeActivity notice = Screens.start(PrivacyNoticeActivity.class, toNotice).get();
        click(notice.findViewById(R.id.cancel));
        assertTrue(notice.isFinishing());
        // Cancel starts nothing and stores no acceptance.
        assertEquals(null, shadowOf(notice).getNextStartedActivity());
        assertFalse(PreferenceManager2.getInstance().getPreferences().getBoolean("is_privacy_notice_accepted", false));

        // The same intent is reused to start a second notice screen, as if the region screen had
        // sent it again.
        notice = Screens.start(PrivacyNoticeActivity.class, toNotice).get();
        click(notice.findViewById(R.id.next));
        assertAccepted();
        assertTrue(notice.isFinishing());
        assertFalse(next(notice, ConnectActivity.class).isFinishing());
    }

    @Test
    public void overseasFirstThenSecondPageWhoseCancelAndBackReturnToTheFirstAndAgreeOpensConnect() {
        OverseasPrivacyFirstActivity first = next(launchAndPick(2), OverseasPrivacyFirstActivity.class);
        assertEquals("Device Maker Europe GmbH controls your data.",
            ((TextView) first.findViewById(R.id.data_controller)).getText().toString());

        click(first.findViewById(R.id.next));
        OverseasPrivacySecondActivity second = next(first, OverseasPrivacySecondActivity.class);
        click(second.findViewById(R.id.cancel));
        // Cancel on the second page starts the first page again, which still shows the data
        // controller text it received.
        first = next(second, OverseasPrivacyFirstActivity.class);
        assertEquals("Device Maker Europe GmbH controls your data.",
            ((TextView) first.findViewById(R.id.data_controller)).getText().toString());

        click(first.findViewById(R.id.next));
        second = next(first, OverseasPrivacySecondActivity.class);
        // The back key behaves like cancel and starts the first page again.
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        first = next(second, OverseasPrivacyFirstActivity.class);

        click(first.findViewById(R.id.next));
        second = next(first, OverseasPrivacySecondActivity.class);
        // Reaching the second page alone stores nothing; only its next button does.
        assertFalse(PreferenceManager2.getInstance().getPreferences().getBoolean("is_privacy_notice_accepted", false));
        click(second.findViewById(R.id.next));
        assertAccepted();
        assertTrue(second.isFinishing());
        assertFalse(next(second, ConnectActivity.class).isFinishing());
    }
}
