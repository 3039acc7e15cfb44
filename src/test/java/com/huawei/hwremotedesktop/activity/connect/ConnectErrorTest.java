/*
 * Tests how the connect screen reports failures while a code is entered. Wrong codes show the
 * tries left, and ten of them lock input across a restart until the lock timestamp is an hour old.
 * An unreachable server and a missing network each get a label that offers retry or settings, and
 * server error responses get their own tips. Session supplies the screen and a local server;
 * typeAndWait enters a code and blocks until the tip leaves the connecting text, so each check
 * reads one finished attempt. The error count and lock time live in preferences, which is how the
 * lock outlives a destroyed activity.
 */
package com.huawei.hwremotedesktop.activity.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import com.huawei.hms.framework.network.grs.GrsClient;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.hwremotedesktop.view.ErrorInfoLabelView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import app.device.PreferenceManager2;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ConnectErrorTest {
    @Rule
    public Session session = new Session();

    @Test
    public void wrongCodesTellTheTriesLeft() throws Exception {
        ConnectActivity activity = session.openConnectScreen();
        typeAndWait(activity, "000000");
        // One wrong code shows the plain error text with no count.
        assertEquals(activity.getString(R.string.connection_code_error), activity.tipsView.getText().toString());
        for (int i = 2; i <= 4; i++) {
            typeAndWait(activity, "000000");
        }
        String tip = activity.tipsView.getText().toString();
        // After four wrong codes the stored count is 4, and the tip is the plural string with
        // quantity 6, which both picks the plural form and fills its first placeholder.
        assertEquals(activity.getResources().getQuantityString(R.plurals.error_count_string, 6, 6, 1), tip);
        assertEquals(4, PreferenceManager2.getInstance().getPreferences().getInt("input_error_count", 0));
    }

    @Test
    public void inputLocksAtTenAlsoAfterRestartUntilAnHourPassed() throws Exception {
        session.openConnectScreen();
        // Ten wrong codes in a row must switch the tip to the one-hour message and leave the code
        // view in its submitting state.
        for (int i = 1; i <= 10; i++) {
            typeAndWait(session.activity, "000000");
        }
        String locked = session.activity.getString(R.string.try_one_hour_later, 1);
        assertEquals(locked, session.activity.tipsView.getText().toString());
        assertTrue(session.activity.verifyCodeView.isSubmitting);

        // Destroying and reopening the screen keeps the lock, because the count and the lock time
        // are read back from preferences.
        session.screen.pause().stop().destroy();
        session.openConnectScreen();
        assertEquals(locked, session.activity.tipsView.getText().toString());
        assertTrue(session.activity.verifyCodeView.isSubmitting);

        // Backdating the lock timestamp by 3 600 000 ms, one hour, releases the lock on the next
        // open: the hint comes back, and a wrong code gets the plain error again.
        PreferenceManager2.getInstance().getPreferences().edit()
            .putLong("input_error_timestamp", System.currentTimeMillis() - 3600000L).commit();
        session.screen.pause().stop().destroy();
        ConnectActivity activity = session.openConnectScreen();
        assertEquals(activity.getConnectCodeHint(), activity.tipsView.getText().toString());
        typeAndWait(activity, "000000");
        assertEquals(activity.getString(R.string.connection_code_error), activity.tipsView.getText().toString());
    }

    @Test
    public void unreachableServerOffersRetryAndNoNetworkOffersSettings() throws Exception {
        // Binding a loopback socket on port 0 and closing it at the end of the try leaves an
        // address with nothing listening, and the GRS base URL property is pointed there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(GrsClient.BASE_URL_PROPERTY,
                "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort());
        }
        ConnectActivity activity = session.openConnectScreen();
        // The room code is valid, so the failure comes from the unreachable address and not from
        // the code.
        String code = session.server.openRoom();
        activity.codeEditText.setText(code);
        Session.waitUntil(() -> activity.errorInfoView.getVisibility() == View.VISIBLE);
        assertEquals(ErrorInfoLabelView.ErrorType.CONNECT_AGAIN, activity.errorInfoView.getErrorType());

        // Once ApiService points at the working server, tapping the retry label must lead to an
        // activity started for result with request code 1, which the test answers with
        // RESULT_CANCELED.
        ApiService.getInstance().setBaseUrl(session.server.baseUrl());
        activity.errorInfoView.performClick();
        Session.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);

        // With the default network inactive, a resume must show the set-network label, and tapping
        // it must open wireless settings. A code typed now fails with connect_failed, checked
        // without waiting.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        session.screen.pause().resume();
        assertEquals(View.VISIBLE, activity.errorInfoView.getVisibility());
        assertEquals(ErrorInfoLabelView.ErrorType.SET_NETWORK, activity.errorInfoView.getErrorType());
        activity.errorInfoView.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.codeEditText.setText(code);
        assertEquals(activity.getString(R.string.connect_failed), activity.tipsView.getText().toString());
    }

    @Test
    public void serverErrorUnlocksInput() throws Exception {
        ConnectActivity activity = session.openConnectScreen();
        // The body sits in a one-element array so the anonymous dispatcher, which may only capture
        // effectively final variables, sees the body that is swapped later.
        String[] body = {"{\"code\":500}"};
        try (MockWebServer failing = new MockWebServer()) {
            failing.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setResponseCode(500).setBody(body[0]);
                }
            });
            failing.start(InetAddress.getLoopbackAddress(), 0);
            ApiService.getInstance().setBaseUrl("http://" + failing.getHostName() + ":" + failing.getPort());
            typeAndWait(activity, "000000");
            // A 500 response whose JSON body has code 500 must show the too-frequent message and
            // leave input unlocked.
            assertEquals(activity.getString(R.string.input_code_frequently), activity.tipsView.getText().toString());
            assertFalse(activity.verifyCodeView.isSubmitting);

            // an error page that is no JSON offers a retry; each request is sent again three times
            body[0] = "<html>Bad gateway</html>";
            activity.codeEditText.setText("000000");
            Session.waitUntil(() -> activity.errorInfoView.getVisibility() == View.VISIBLE);
            assertEquals(ErrorInfoLabelView.ErrorType.CONNECT_AGAIN, activity.errorInfoView.getErrorType());
            assertFalse(activity.verifyCodeView.isSubmitting);
            // The request count covers every request this server received during the test, from
            // both codes typed.
            assertEquals(8, failing.getRequestCount());
        }
    }

    private static void typeAndWait(ConnectActivity activity, String code) throws InterruptedException {
        // Returns once the tip differs from the connecting string; Session.waitUntil rereads the
        // view on each poll.
        activity.codeEditText.setText(code);
        String connecting = activity.getString(R.string.connecting);
        Session.waitUntil(() -> !connecting.equals(activity.tipsView.getText().toString()));
    }
}
