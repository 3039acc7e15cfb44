/*
 * Robolectric tests of the messaging engine during a live session. One test checks that helper
 * messages start and stop the countdown timer, and that messages sent after 21 still arrive but
 * change nothing. The other cuts the network and the socket to drive the retry, failure report and
 * restart path. Both open the session through startSession and inspect state by casting singletons
 * to their concrete classes.
 */
package app.rtm.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.net.ApiService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.connect.callback.ConnectModelImpl;
import app.device.EventBridge;
import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;
import remote.mode.manager.ModeManager;
import standin.server.AgentServer;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class RtmEngine2Test {
    @Rule
    public Session session = new Session();

    @Test
    public void helperMessagesReachTheirHandlersAndLeavingClosesDroppingLateOnes() throws Exception {
        ConnectModelImpl model = startSession();
        session.helper.send(7, new JSONObject());
        Session.waitUntil(() -> model.countdownTimer.isRunning);
        session.helper.send(9, new JSONObject());
        Session.waitUntil(() -> !model.countdownTimer.isRunning);

        // This listener sees the raw messages, so arrived counts both 21 and 7 even though that 7
        // must not restart the countdown.
        List<String> arrived = new CopyOnWriteArrayList<>();
        ((RtmAdapter2) RtmAdapter.getInstance()).messageListeners.add(arrived::add);
        session.helper.send(21, new JSONObject());
        session.helper.send(7, new JSONObject());
        Session.waitUntil(() -> arrived.size() == 2);
        // Message 7 started the timer earlier; sent after 21, it leaves the timer stopped.
        assertFalse(model.countdownTimer.isRunning);
        session.helper.expect(5);
        Session.idle(250);
        // After the app's message 5 and a short idle, the engine has dropped its socket, and the
        // activity then finishes.
        assertNull(engine().webSocket);
        Session.waitUntil(() -> session.activity.isFinishing());
    }

    @Test
    public void lostSocketRetriesThreeTimesThenReportsTheLoss() throws Exception {
        ConnectModelImpl model = startSession();
        ConnectivityManager connectivity = session.activity.getSystemService(ConnectivityManager.class);
        // Without network a lost socket is not retried: 1002, event 4 with its 30 s wait.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(null));
        session.server.close();
        Session.waitUntil(() -> model.countdownTimer.isRunning);
        assertFalse(model.rtmConnectFailed);

        // With the network back: tries after 3, 6 and 9 s, then 1003, event 4 as a failed connection.
        long start = System.currentTimeMillis();
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(null));
        Session.waitUntil(30, () -> model.rtmConnectFailed);
        // The retry delays add up to 3 + 6 + 9 = 18 s, so the failure cannot be reported in less
        // than 18000 ms.
        assertTrue(System.currentTimeMillis() - start >= 18000);

        // The wait ends the session with the server error; a new code starts a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(session.activity.getString(R.string.tips_connected_server_error),
            session.activity.tipsView.getText().toString());
        Session.waitUntil(() -> !ModeManager.getInstance().started && !session.activity.isConnect);

        // The old server was closed above, so a new session needs a fresh AgentServer and its base
        // URL.
        session.server = new AgentServer().start();
        ApiService.getInstance().setBaseUrl(session.server.baseUrl());
        startSession();
        session.end();
    }

    /**
     * Starts sharing and expects the app's messages 3 and 19 to reach the helper. It returns the
     * controller's room callback, cast so the tests can read its countdown timer and failure flag.
     */
    private ConnectModelImpl startSession() throws InterruptedException {
        session.share();
        session.helper.expect(3);
        session.helper.expect(19);
        return (ConnectModelImpl) session.activity.controller.roomCallback;
    }

    /**
     * Reaches the engine through the adapter singleton; both casts hold only while RtmAdapter2 and
     * RtmEngine2 are the classes in use, and otherwise a ClassCastException fails the test.
     */
    private static RtmEngine2 engine() {
        return (RtmEngine2) ((RtmAdapter2) RtmAdapter.getInstance()).rtmEngine;
    }
}
