/*
 * Checks how sensitive apps are masked during a Wi-Fi share. With the contacts app in front,
 * frames must be masked and an overlay shows only a cancel button. Cancelling sends agree 2 for
 * the package, then a message with appType 5, and removes the overlay. A wallet app also masks
 * frames but offers a confirm button, and confirming sends agree 1 and unmasks the next frame.
 */
package com.huawei.hwremotedesktop.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.peldevio.PeldeVioImpl;
import app.rtc.capture.RtcAdapter;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    @Rule
    public Session session = new Session();

    @Test
    public void blockedOrUnconsentedTopAppMasksFramesAndShowsItsDialogWhoseAnswerGoesOut() throws Exception {
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);
        session.share();
        session.helper.expect(19);
        Session.foreground("com.android.contacts");
        RtcAdapterImpl rtc = (RtcAdapterImpl) RtcAdapter.getInstance();
        Session.nextFrame();
        assertTrue(rtc.topAppVisible);

        PeldeVioImpl protection = PeldeVioImpl.SingletonHolder.instance;
        // The overlay appears asynchronously, so the test waits for the field to be set before
        // reading its views.
        Session.waitUntil(() -> protection.overlayView != null);
        View overlay = protection.overlayView;
        assertEquals(session.activity.getString(R.string.dialog_share_sensitive_app_tips),
            ((TextView) overlay.findViewById(R.id.request_share_message)).getText().toString());
        // The confirm button is hidden, leaving cancel as the only answer for this app.
        assertEquals(View.GONE, overlay.findViewById(R.id.request_share_confirm).getVisibility());
        overlay.findViewById(R.id.request_share_cancel).performClick();

        JSONObject answer = session.helper.expect(35).getJSONObject("message");
        assertEquals("com.android.contacts", answer.getString("packageName"));
        assertEquals("2", answer.getString("agree"));
        assertEquals(5, session.helper.expect(34).getJSONObject("message").getIntValue("appType"));
        // After the answer the overlay must be both dropped from the field and detached from its
        // window.
        assertNull(protection.overlayView);
        assertFalse(overlay.isAttachedToWindow());

        Session.foreground("com.example.wallet");
        Session.nextFrame();
        assertTrue(rtc.topAppVisible);
        Session.waitUntil(() -> protection.overlayView != null);
        TextView allow = protection.overlayView.findViewById(R.id.request_share_confirm);
        assertEquals(session.activity.getString(R.string.dialog_share_not_protect_app), allow.getText().toString());
        allow.performClick();
        answer = session.helper.expect(35).getJSONObject("message");
        assertEquals("com.example.wallet", answer.getString("packageName"));
        assertEquals("1", answer.getString("agree"));
        // Allowing takes effect on the next frame, which must go out unmasked with no overlay
        // left.
        Session.nextFrame();
        assertFalse(rtc.topAppVisible);
        assertNull(protection.overlayView);
    }
}
