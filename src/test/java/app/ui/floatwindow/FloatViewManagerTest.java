/*
 * Robolectric tests that drive the share's floating window through a real share started by the
 * Session rule. Each test waits for FloatViewManager to build or attach its layout, then acts on
 * it with touch events, broadcasts and clicks on its switch and close views. It then checks the
 * window position, the ModeManager state and the values the helper returns. FloatViewManager is
 * one process-wide instance from getInstance, so the tests read its fields (floatAdded,
 * floatLayout, layoutParams, hintDialog) directly once the session has idled. The second test
 * switches the overlay permission off before sharing, to check that the share still runs with the
 * layout built but never attached.
 */
package app.ui.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.view.floatwindow.FloatLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;


import app.device.DeviceUtils;
import remote.mode.impl.ShareMode;
import remote.mode.manager.ModeManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class FloatViewManagerTest {
    @Rule
    public Session session = new Session();

    private final Application app = RuntimeEnvironment.getApplication();

    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    /**
     * Sends one touch event straight to the layout, with its down time and event time both set to
     * now. It then idles the session, so the layout has handled this event before the next one is
     * sent.
     */
    private static void touch(FloatLayout layout, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Session.idle(20);
    }

    @Test
    public void windowMovesPausesResumesAndClosesTheShare() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);
        FloatViewManager manager = FloatViewManager.getInstance(app);
        // The window is added some time after the share starts, so the test polls for floatAdded
        // instead of reading the layout at once.
        Session.waitUntil(() -> manager.floatAdded);
        FloatLayout layout = manager.floatLayout;
        assertTrue(layout.isAttachedToWindow());
        assertTrue(layout.isSelected());

        // dropped right of the middle it snaps to the right edge; a rotation keeps its side and its height share
        int width = DeviceUtils.getScreenWidthPixels(app);
        int height = DeviceUtils.getScreenHeightPixels(app);
        // The edge margin that the snap leaves. It is computed the same way for the expected x
        // below, so the assertion follows the resource value.
        int margin = DeviceUtils.dpToPx(app, (int) app.getResources().getDimension(R.dimen.margin_x_space));
        touch(layout, MotionEvent.ACTION_DOWN, 10, 10);
        touch(layout, MotionEvent.ACTION_MOVE, width * 3 / 4, height / 2);
        touch(layout, MotionEvent.ACTION_UP, width * 3 / 4, height / 2);
        Session.idle(500);
        // The expected snapped x is width minus layout width minus margin: a 320 wide screen, a 48
        // wide layout and a 16 margin give 256.
        assertEquals(width - layout.getWidth() - margin, manager.layoutParams.x);
        int y = manager.layoutParams.y;
        // Switching to landscape swaps the axes, so the old height becomes the new width. That is
        // why the expected x below uses height.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Session.idle(500);
        assertEquals(height - layout.getWidth() - margin, manager.layoutParams.x);
        // The vertical position keeps its share of the screen: y 240 of a 480 height (0.5) should
        // become about 160 on the 320 high landscape screen, within 0.01.
        assertEquals((float) y / height, (float) manager.layoutParams.y / width, 0.01f);

        // a language change recreates the connect screen, which leaves the share running
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        Session.idle(0);
        // Recreating the activity must not stop the share or remove the window, which both
        // assertions below check.
        session.activity.recreate();
        Session.idle(0);
        assertTrue(ModeManager.getInstance().started);
        assertTrue(manager.floatAdded);

        // the switch pauses and resumes the share; with no network it only tells so
        ShareMode mode = (ShareMode) ModeManager.getInstance().currentMode;
        manager.switchLayout.performClick();
        session.helper.expect(11);
        assertEquals(0, mode.shareState);
        manager.switchLayout.performClick();
        session.helper.expect(12);
        assertEquals(1, mode.shareState);
        // With no active network, the third click only shows the no_network toast, so no helper
        // value is awaited and shareState stays 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.switchLayout.performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mode.shareState);

        // close, confirmed: the share and the session end and the window goes
        manager.closeView.performClick();
        // hintDialog is the confirmation the close view opens. Only its positive button ends the
        // share.
        AlertDialog confirm = manager.hintDialog;
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle(0);
        assertFalse(ModeManager.getInstance().started);
        assertFalse(manager.floatAdded);
        assertFalse(layout.isAttachedToWindow());
        // Each pass takes the next helper value for 10 and compares the record of its first
        // message. Values whose record is not the close_hw_desktop text are skipped until a match
        // arrives.
        while (!app.getString(R.string.close_hw_desktop).equals(
                session.helper.expect(10).getJSONArray("message").getJSONObject(0).getString("record"))) {
            continue;
        }
        session.helper.expect(5);
    }

    @Test
    public void withoutOverlayPermissionTheShareRunsWithoutTheWindowAlsoOnRotation() throws Exception {
        session.openConnectScreen();
        // Overlay drawing is denied before the share starts, so the manager builds its layout but
        // cannot add it.
        ShadowSettings.setCanDrawOverlays(false);
        session.share();
        FloatViewManager manager = FloatViewManager.getInstance(app);
        // floatAdded never becomes true here, so the wait is on floatLayout existing instead.
        Session.waitUntil(() -> manager.floatLayout != null);
        // A configuration change runs the rotation path, which must still leave the window
        // unattached.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Session.idle(500);
        assertTrue(ModeManager.getInstance().started);
        assertFalse(manager.floatAdded);
        assertFalse(manager.floatLayout.isAttachedToWindow());
        session.end();
    }
}
