/*
 * Checks the share request dialog and how it meets the cellular notice. On Wi-Fi each msgId 13
 * request opens a dialog: its positive button, protect, replies state 0 and sets
 * ShareMode.shareState to 0. Its negative button replies 1, sets shareState to 1 and selects
 * floatLayout. After the switch to cellular a notice appears, and refusing protection brings a
 * second notice; confirming it makes the phone send msgId 12 while shareState stays 1. The next
 * helper remembers the last dialog so that each step waits for a new one.
 */
package remote.mode.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkCapabilities;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hwremotedesktop.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.floatwindow.FloatViewManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ShareRequestListenerTest {
    @Rule
    public Session session = new Session();

    /**
     * The last dialog handed out by next; a dialog counts as new only when it is not this same
     * object.
     */
    private AlertDialog shown;

    @Test
    public void protectRefusesDontProtectResumesAndOnCellularTheNoticeComesFirst() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);

        request().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, session.helper.expect(13).getJSONObject("message").getIntValue("state"));
        assertEquals(0, ShareMode.shareState);
        request().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, session.helper.expect(13).getJSONObject("message").getIntValue("state"));
        assertEquals(1, ShareMode.shareState);
        assertTrue(FloatViewManager.getInstance(session.activity).floatLayout.isSelected());

        // On the switch to cellular a notice appears with no request sent, and it is confirmed
        // before the next request.
        Session.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        request().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog notice = notice();
        // The queue is cleared so that expect(12) sees only frames sent after the second notice is
        // confirmed.
        session.helper.received.clear();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.helper.expect(12);
        assertEquals(1, ShareMode.shareState);
    }

    /**
     * The helper asks to share; returns the dialog that asks the user ("protect" on its positive button).
     */
    private AlertDialog request() throws InterruptedException {
        session.helper.send(13, new JSONObject());
        AlertDialog dialog = next(R.id.dialog_center_content, R.string.dialog_share_request_tips);
        assertEquals(session.activity.getString(R.string.dialog_share_protect_app),
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private AlertDialog notice() throws InterruptedException {
        return next(R.id.content, R.string.dialog_content_network_notice);
    }

    /**
     * Waits for a dialog other than shown, records it, and checks the text of the view with textId
     * against the string resource.
     */
    private AlertDialog next(int textId, int text) throws InterruptedException {
        Session.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(session.activity.getString(text), ((TextView) shown.findViewById(textId)).getText().toString());
        return shown;
    }
}
