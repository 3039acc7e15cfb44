/*
 * Checks the notice shown when a share runs on a cellular network. While noticeDialog is open the
 * layout is unselected, and its positive button selects the layout again and makes the helper
 * return 12. When a network becomes available again while on cellular, the notice shows a second
 * time. Choosing radioButton1 and confirming then opens the system wireless settings and leaves
 * the layout unselected.
 */
package app.ui.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ShowNoticeDialogRunnableTest {
    @Rule
    public Session session = new Session();

    private final Application app = RuntimeEnvironment.getApplication();

    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    @Test
    public void cellularNetworkAsksBeforeSharing() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        session.share();
        session.helper.expect(19);
        FloatViewManager manager = FloatViewManager.getInstance(app);
        Session.waitUntil(() -> manager.floatAdded);
        // A value of 11 is awaited here without any click, the same value the switch's pause
        // produces in the float window test.
        session.helper.expect(11);
        AlertDialog notice = manager.noticeDialog;
        assertTrue(notice.isShowing());
        assertFalse(manager.floatLayout.isSelected());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle(0);
        session.helper.expect(12);
        assertTrue(manager.floatLayout.isSelected());

        // the network comes back, on cellular: asked again; this time the user opens the network settings
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        Session.idle(0);
        session.helper.expect(11);
        manager.radioButton1.performClick();
        // Earlier started activities are cleared, so getNextStartedActivity below returns only the
        // one the dialog starts.
        shadowOf(app).clearNextStartedActivities();
        manager.noticeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Session.idle(0);
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        // After sending the user to the settings, the layout stays unselected.
        assertFalse(manager.floatLayout.isSelected());
    }
}
