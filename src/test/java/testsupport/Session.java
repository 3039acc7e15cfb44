package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.framework.network.grs.GrsClient;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;
import com.huawei.hwremotedesktop.net.ApiService;
import com.huawei.rtc.internal.ShadowHRTCEngineImpl;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import remote.mode.manager.ModeManager;
import standin.screen.ScreenCapture;
import standin.screen.ShadowMediaProjection;
import standin.server.AgentServer;

/**
 * A session as the user starts it: the stand-in server, the connect screen on a device of the app's maker with
 * the overlay permission, a helper's room whose code the user types, the capture consent granted.
 */
public class Session extends ExternalResource {
    public AgentServer server;

    public ConnectActivity activity;

    /**
     * The connect screen's lifecycle, for a restart.
     */
    public ActivityController<ConnectActivity> screen;

    public String code;

    /**
     * The remote helper's end of the session, in the room of the typed code.
     */
    public Helper helper;

    @Override
    protected void before() throws Throwable {
        server = new AgentServer().start();
        System.setProperty(GrsClient.BASE_URL_PROPERTY, server.baseUrl());
        ShadowBuild.setManufacturer("HUAWEI");
        ShadowSettings.setCanDrawOverlays(true);
        // Services start as the app binds them (Robolectric otherwise only records the binding).
        System.setProperty("robolectric.bindRealServices", "true");
        // Robolectric resets only its own shadows between tests.
        ShadowHRTCEngineImpl.reset();
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the phone's active network on the given transport (NetworkCapabilities.TRANSPORT_WIFI, _CELLULAR).
     */
    public static void network(int transport) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Brings the app of the given package to the front, as ActivityManager reports it (top process state, with
     * activities, foreground importance).
     */
    public static void foreground(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 1000,
            new String[] {packageName});
        process.processState = ActivityManager.PROCESS_STATE_TOP;
        process.flags = ActivityManager.RunningAppProcessInfo.FLAG_HAS_ACTIVITIES;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
            .setProcesses(Collections.singletonList(process));
    }

    /**
     * Lets the main looper's clock run on by the given time, running what falls due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds (at most 10 s of real time, for the network threads).
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(10, condition);
    }

    /**
     * Runs the main looper until the condition holds, at most the given seconds of real time.
     */
    public static void waitUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Lets the screen show its next frame and waits until the engine got a frame captured from it.
     */
    public static void nextFrame() throws InterruptedException {
        int pushed = ShadowHRTCEngineImpl.pushedFrames;
        idle(ShadowMediaProjection.FRAME_MS);
        waitUntil(() -> ShadowHRTCEngineImpl.pushedFrames > pushed);
    }

    /**
     * Opens the connect screen and waits for the server's address.
     */
    public ConnectActivity openConnectScreen() throws InterruptedException {
        ApiService.getInstance().setBaseUrl("");
        screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = screen.get();
        waitUntil(() -> !ApiService.getInstance().getBaseUrl().isEmpty());
        return activity;
    }

    /**
     * Types the code of a new room and grants the capture consent; returns once the share has started.
     */
    public ConnectActivity share() throws InterruptedException {
        if (activity == null) {
            openConnectScreen();
        }
        code = server.openRoom();
        helper = new Helper(server.roomId(code));
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        activity.codeEditText.setText(code);
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, ScreenCapture.grant());
        waitUntil(() -> ModeManager.getInstance().started);
        return activity;
    }

    /**
     * The helper ends the session (msg 6); returns once the app stopped sharing, closed its socket 250 ms later
     * and destroyed the RTC engine.
     */
    public void end() throws InterruptedException {
        helper.send(6, new JSONObject());
        waitUntil(() -> !ModeManager.getInstance().started);
        idle(250);
        waitUntil(() -> ShadowHRTCEngineImpl.engine == 0);
    }

    /**
     * A helper client on the server's WebSocket relay.
     */
    public class Helper extends WebSocketListener {
        public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        public final WebSocket socket;

        private final CountDownLatch opened = new CountDownLatch(1);

        Helper(String roomId) throws InterruptedException {
            Request request = new Request.Builder().url(server.baseUrl().replace("http", "ws") + "/agent/websocket/")
                .header("roomId", roomId).header("userType", "agent").build();
            socket = new OkHttpClient().newWebSocket(request, this);
            // The relay forwards only to sockets already open: the helper is in the room before the phone joins.
            opened.await(10, TimeUnit.SECONDS);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(JSON.parseObject(text));
        }

        public void send(int msgId, Object message) {
            JSONObject frame = new JSONObject();
            frame.put("msgId", msgId);
            frame.put("message", message);
            socket.send(frame.toJSONString());
        }

        /**
         * Waits for the next frame with the given msgId from the phone, skipping others.
         */
        public JSONObject expect(int msgId) throws InterruptedException {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject frame = received.poll();
                if (frame != null && frame.getIntValue("msgId") == msgId) {
                    return frame;
                }
                if (frame == null) {
                    Thread.sleep(20);
                }
            }
            throw new AssertionError("no msgId " + msgId);
        }
    }
}
