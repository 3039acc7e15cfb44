/*
 * Checks when the phone answers a share request (msgId 13) with a state and no dialog. On cellular
 * the network notice shows first, and while it is open the reply is 0. After the notice is
 * confirmed and another app comes to the front, the reply is 2. Once the overlay view appears the
 * reply is 0 again, and the last dialog is still the notice.
 */
package remote.mode.impl;

import static org.junit.Assert.assertEquals;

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

import app.peldevio.PeldeVioImpl;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ShareModeTest {
    @Rule
    public Session session = new Session();

    @Test
    public void requestRefusedUnaskedWhileNoticeOrProtectionShowsOrTopAppBlocked() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        session.share();
        session.helper.expect(19);
        Session.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(session.activity.getString(R.string.dialog_content_network_notice),
            ((TextView) notice.findViewById(R.id.content)).getText().toString());
        // While the notice is still open, the request is answered with state 0 at once.
        assertEquals(0, reply());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Session.foreground("com.android.contacts");
        // Once the contacts app reports as foreground, the reply is 2.
        assertEquals(2, reply());
        Session.waitUntil(() -> PeldeVioImpl.SingletonHolder.instance.overlayView != null);
        assertEquals(0, reply());
        // The latest dialog is still the notice, so none of the three requests opened a new
        // dialog.
        assertEquals(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The helper asks to share; returns the state of the phone's reply.
     */
    private int reply() throws InterruptedException {
        // expect skips other frames until the msgId 13 reply arrives; its state sits under
        // message.
        session.helper.send(13, new JSONObject());
        return session.helper.expect(13).getJSONObject("message").getIntValue("state");
    }
}
