/*
 * Tests for the region screen in a fresh process. The letter index scrolls the list, a picked row
 * enables next, and next stores the region and opens the overseas notice with its data controller.
 * A stored acceptance and region skip straight to ConnectActivity. A different manufacturer gets a
 * dialog that cannot be cancelled and that finishes the screen.
 */
package com.huawei.hwremotedesktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.uikit.phone.hwalphaindexerlistview.widget.HwAlphaIndexerListView;

import app.device.PreferenceManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RegionSelectActivityTest {
    @Before
    public void newProcess() {
        Screens.newProcess();
    }

    /**
     * A down and an up at the same point, with event times 0 and 10, make one tap. The looper is
     * then idled so the resulting scroll or click is applied.
     */
    static void tap(android.view.View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen short enough that the six regions do not all fit. */
    @Test
    @Config(qualifiers = "h250dp")
    public void letterScrollsRowSelectsAndNextOpensTheOverseasNoticeWithItsDataController() {
        ShadowBuild.setManufacturer("HUAWEI");
        RegionSelectActivity activity = Screens.launch();
        ListView list = activity.findViewById(R.id.list);
        HwAlphaIndexerListView index = activity.findViewById(R.id.alpha);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("C,F,G,R,S,U", String.join(",", index.sections));
        assertEquals(0, list.getFirstVisiblePosition());

        // The index is split into six equal bands, one per letter, so a point 2.5 bands down falls
        // in the middle of the third, G. On a 300 high index that is y 125, in the 100 to 150
        // band.
        tap(index, index.getWidth() / 2f, index.getHeight() / 6f * 2.5f);
        // The G section starts at list position 2, so after the scroll that row is the first
        // visible one.
        assertEquals(2, list.getFirstVisiblePosition());
        assertEquals("Germany", ((TextView) list.getChildAt(0)).getText().toString());

        shadowOf(list).performItemClick(2);
        assertEquals(2, activity.regionAdapter.selectedPosition);
        assertTrue(activity.nextButton.isClickable());
        activity.nextButton.performClick();

        SharedPreferences preferences = PreferenceManager2.getInstance().getPreferences();
        // Position 2 in the list is stored as region index 1, so the saved index is not the list
        // position.
        assertEquals(1, preferences.getInt("region_index", -1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OverseasPrivacyFirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Device Maker Europe GmbH", next.getStringExtra("data_controller"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedNoticeAndSavedRegionGoStraightToConnect() {
        ShadowBuild.setManufacturer("HUAWEI");
        // With both values stored, the screen finishes in onCreate, and Screens.start destroys it
        // instead of resuming it.
        PreferenceManager2.getInstance().getPreferences().edit()
            .putBoolean("is_privacy_notice_accepted", true).putInt("region_index", 0).commit();
        RegionSelectActivity activity = Screens.launch();

        assertTrue(activity.isFinishing());
        assertFalse(Screens.next(activity, ConnectActivity.class).isFinishing());
        assertEquals(0, PreferenceManager2.getInstance().getPreferences().getInt("region_index", -1));
    }

    @Test
    public void deviceOfAnotherMakerGetsABlockingDialogThatFinishesTheScreen() {
        // Any manufacturer other than the one the other tests set gets the dialog. The screen
        // stays open until the dialog's negative button is pressed.
        ShadowBuild.setManufacturer("OTHER");
        RegionSelectActivity activity = Screens.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(R.string.not_support_model), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
