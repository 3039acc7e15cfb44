package standin.server;

import com.alibaba.fastjson.JSON;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote-assistance service's server (not to be had here), on a loopback port.
 * It speaks what the app's callers ask of it (ApiService, ConnectPresenter, RtcAdapterImpl,
 * BlockAppConfig, RtmEngine2):
 * <ul>
 * <li>a helper opens a room ({@link #openRoom()}) and gets its 6-digit code;</li>
 * <li>{@code POST /agent/api/v1/room} ({@code number}) answers that code with the room id and an unknown
 * code with an empty result;</li>
 * <li>{@code POST /agent/api/v2/rtcConfig} ({@code roomId}, {@code userId}, {@code timeout}) answers from the
 * request: an app id, this server as RTC domain, the expiry (now + timeout, seconds) and a signature
 * naming the room and user;</li>
 * <li>{@code POST /agent/api/v2/app/appview} and {@code /agent/api/v2/app/sensitiveassess} answer from
 * small lists of its own;</li>
 * <li>{@code GET /agent/history/<yyyyMMdd>/<language>/<page>} answers a past version of the terms from the
 * folder {@code history/<yyyyMMdd>/<page>} beside this class, the same page for every language, and 404 for a
 * version or page it does not hold;</li>
 * <li>{@code /agent/websocket/} (headers {@code roomId}, {@code userType}) relays each text frame to the
 * other sockets of the same room, so the phone and a helper client talk through it.</li>
 * </ul>
 * Replies are {@code {"code":200,"data":{"result":..,"message":..}}}; a path in {@link #unavailable}
 * answers 503 {@code {"code":503}}. The request signature is not checked.
 */
public class AgentServer implements Closeable {
    private final MockWebServer server = new MockWebServer();

    private final SecureRandom random = new SecureRandom();

    /**
     * Room id by 6-digit code.
     */
    private final Map<String, String> rooms = new ConcurrentHashMap<>();

    /**
     * Open sockets by room id.
     */
    private final Map<String, Set<WebSocket>> sockets = new ConcurrentHashMap<>();

    /**
     * Paths whose service is down (503).
     */
    public final Set<String> unavailable = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server on a free loopback port.
     *
     * @return this server
     * @throws IOException when no port can be had
     */
    public AgentServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    /**
     * The base URL the app is to use, e.g. http://127.0.0.1:41234
     *
     * @return base URL without a trailing slash
     */
    public String baseUrl() {
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    /**
     * Opens a room for a helper.
     *
     * @return the room's 6-digit code
     */
    public String openRoom() {
        String number;
        do {
            number = String.format("%06d", random.nextInt(1000000));
        } while (rooms.containsKey(number));
        rooms.put(number, UUID.randomUUID().toString().replace("-", ""));
        return number;
    }

    /**
     * The room id behind a code.
     *
     * @param number 6-digit code
     * @return room id, or null for an unknown code
     */
    public String roomId(String number) {
        return rooms.get(number);
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
        if (unavailable.contains(path)) {
            return new MockResponse().setResponseCode(503).setBody("{\"code\":503}");
        }
        if (path.startsWith("/agent/history/")) {
            return archived(request.getRequestUrl().pathSegments());
        }
        switch (path) {
            case "/agent/api/v1/room": {
                String roomId = rooms.get(String.valueOf(form.queryParameter("number")));
                return reply(roomId == null ? "" : roomId);
            }
            case "/agent/api/v2/rtcConfig": {
                Map<String, Object> config = new HashMap<>();
                long timeout = Long.parseLong(form.queryParameter("timeout") == null ? "300" : form.queryParameter("timeout"));
                config.put("appId", "standin");
                config.put("rtcDomain", server.getHostName());
                config.put("expiredTime", String.valueOf(System.currentTimeMillis() / 1000L + timeout));
                config.put("rtcSignature", "standin:" + form.queryParameter("roomId") + ":" + form.queryParameter("userId"));
                return reply(config);
            }
            case "/agent/api/v2/app/appview": {
                Map<String, Object> lists = new HashMap<>();
                lists.put("whiteList",
                    Arrays.asList("com.android.launcher3", "com.android.settings", "com.example.trustedpay"));
                lists.put("sensitiveList", Collections.singletonList("com.android.contacts"));
                return reply(Collections.singletonList(lists));
            }
            case "/agent/api/v2/app/sensitiveassess": {
                Map<String, Object> assess = new HashMap<>();
                assess.put("permissions", Arrays.asList(Collections.singletonMap("protection_dangerous", 3),
                        Collections.singletonMap("protection_signature", 1)));
                assess.put("sensitive_word", Arrays.asList(Collections.singletonMap("bank", 5),
                        Collections.singletonMap("pay", 5), Collections.singletonMap("wallet", 5)));
                assess.put("threshold", 5);
                return reply(assess);
            }
            case "/agent/websocket/": {
                String roomId = request.getHeader("roomId");
                if (roomId == null || !rooms.containsValue(roomId)) {
                    return new MockResponse().setResponseCode(403);
                }
                return new MockResponse().withWebSocketUpgrade(new Relay(roomId));
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse archived(List<String> segments) {
        InputStream page = segments.size() == 5
            ? AgentServer.class.getResourceAsStream("history/" + segments.get(2) + "/" + segments.get(4)) : null;
        if (page == null) {
            return new MockResponse().setResponseCode(404);
        }
        try (InputStream in = page) {
            return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody(new Buffer().readFrom(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MockResponse reply(Object result) {
        Map<String, Object> data = new HashMap<>();
        data.put("result", result);
        data.put("message", "success");
        Map<String, Object> body = new HashMap<>();
        body.put("code", 200);
        body.put("data", data);
        return new MockResponse().setBody(JSON.toJSONString(body));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /**
     * One socket of a room: what it sends goes to the room's other sockets.
     */
    private final class Relay extends WebSocketListener {
        private final String roomId;

        Relay(String roomId) {
            this.roomId = roomId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.computeIfAbsent(roomId, key -> ConcurrentHashMap.newKeySet()).add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            for (WebSocket other : sockets.getOrDefault(roomId, Collections.emptySet())) {
                if (other != webSocket) {
                    other.send(text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.getOrDefault(roomId, Collections.emptySet()).remove(webSocket);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.getOrDefault(roomId, Collections.emptySet()).remove(webSocket);
        }
    }
}
