/*
 * Keeps one realtime messaging WebSocket per engine. login stores the room and user type, and
 * openSocket sends them as request headers, adds an Origin header taken from the API base URL, and
 * starts an OkHttp socket against the RTM URL. The inner listener moves the integer state: onOpen
 * sets 2 and sends a join or control message, onFailure sets 7 and queues ReconnectTask on a
 * single-thread scheduler, and onClosed reports the leave. Open, message and failure events are
 * handled only for the socket stored in webSocket, so a replaced socket's late events are dropped.
 * Outgoing text goes through sendMessage, which needs state 2, and dispatchStateChange turns state
 * changes and incoming text into adapter notifications.
 */
package app.rtm.engine

import android.os.Handler
import android.text.TextUtils
import app.device.CommonUtils
import app.rtm.signal.RtmAdapter2
import app.rtm.signal.TextMessageNotifier
import app.util.DeviceUtils
import com.huawei.hwremotedesktop.net.ApiService
import com.huawei.hwremotedesktop.net.HttpParams
import com.huawei.hwremotedesktop.net.HttpsNetworkConnector
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import java.util.Random
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketExtensions

class RtmEngine2(callback: RtmEngineListener?) : RtmEngine() {
    val connectTask = ReconnectTask(this)
    /**
     * A single worker thread, so the tasks queued by scheduleReconnect run one after another; if
     * this is set to null, scheduling does nothing because execute is reached through a safe call.
     */
    var executor: ScheduledExecutorService? = ScheduledThreadPoolExecutor(1)

    /**
     * The ping interval set here is also passed to each RealWebSocket in openSocket, and the 15 s
     * connect timeout and TLS setup apply through socket.connect(okHttpClient).
     */
    var okHttpClient: OkHttpClient = OkHttpClient.Builder().let {
        it.connectTimeout(15, TimeUnit.SECONDS)
        it.pingInterval(10, TimeUnit.SECONDS)
        HttpsNetworkConnector.setSslSocketFactory(it)
        it.build()
    }

    @JvmField
    var callback: RtmEngineListener?

    var roomId: String? = null
    /**
     * Set together with roomId by login and sent as headers on every openSocket, so a socket
     * opened again later carries the values of the last login.
     */
    var userType: String? = null

    var listener: RtmSocketListener? = null
    @JvmField
    var webSocket: WebSocket? = null
    /**
     * Only changed through setReconnectEnabled, which calls scheduleReconnect when the flag turns
     * true.
     */
    @JvmField
    var reconnectEnabled = true
    /**
     * Chooses in onOpen between the join message followed by dispatch 2, and control message 8
     * followed by dispatch 3; login clears it.
     */
    @JvmField
    var rejoinPending = false
    /**
     * Starts at 1; onOpen sets 2, onFailure sets 7 and disconnect sets 1 again. isConnected and
     * sendMessage accept only 2, and scheduleReconnect acts only at 7.
     */
    @JvmField
    var state = 1
    /**
     * Reset to 0 by login and by setReconnectEnabled; scheduleReconnect queues a task only while
     * it is 0.
     */
    @JvmField
    var retryCount = 0

    init {
        this.callback = callback
    }

    public override fun connect() {
    }

    /**
     * Builds the handshake request and replaces any existing socket. If the RTM URL is empty or
     * rejected by Request.Builder, it returns before touching the current socket, so the old
     * socket and state stay as they were.
     */
    fun openSocket() {
        val httpParams = HttpParams()
        httpParams.add("roomId", roomId)
        httpParams.add("userType", userType)
        val builder = Headers.Builder()
        httpParams.addToBuilder(builder)
        // Origin is the scheme and host of the API base URL, or empty when it cannot be parsed
        val baseUrl = ApiService.getInstance().getBaseUrl()
        val uri = try {
            URI(baseUrl)
        } catch (e: URISyntaxException) {
            DeviceUtils.logRdError("CommonUtils", "uri syntax error!")
            null
        }
        val origin = if (uri == null) "" else String.format(Locale.ENGLISH, "%s://%s", uri.scheme, uri.host)
        builder.add("Origin", origin)
        val rtmUrl = ApiService.getInstance().getRtmUrl()
        val request = if (TextUtils.isEmpty(rtmUrl)) {
            DeviceUtils.logRdError("RtmEngine", "url is null")
            null
        } else {
            try {
                // url() throws IllegalArgumentException for text that is not an http, https, ws or
                // wss URL; that case is logged and becomes null.
                Request.Builder().headers(builder.build()).url(rtmUrl).build()
            } catch (e: IllegalArgumentException) {
                DeviceUtils.logRdError("RtmEngine", "Invalid URL.")
                null
            }
        }
        if (request == null) {
            DeviceUtils.logRdError("RtmEngine", "request is null.")
            return
        }
        // Cancelling the old socket and clearing the field first means that socket's later
        // callbacks fail the identity check in the listener and are ignored.
        if (webSocket != null) {
            webSocket!!.cancel()
            webSocket = null
        }

        // A new listener for each socket; its callbacks still compare against the engine's current
        // webSocket field, not against a socket of their own.
        listener = RtmSocketListener()
        // The client's ping interval is passed in. The socket is stored before connect() starts the
        // handshake, so an early onOpen passes the identity check; onOpen reports success later.
        val socket = RealWebSocket(TaskRunner.INSTANCE, request, listener!!, Random(), okHttpClient.pingIntervalMillis.toLong(), null as WebSocketExtensions?, okHttpClient.minWebSocketMessageToCompress)
        webSocket = socket
        socket.connect(okHttpClient)
    }

    /**
     * When state is not 2, the leave is reported here at once; from state 2 nothing is reported
     * here, and onClosed dispatches 5 when the socket's close completes.
     */
    public override fun disconnect() {
        DeviceUtils.logRdInfo("RtmEngine", "leave channel")
        if (state != 2) {
            dispatchStateChange(5, null)
        }
        // This must be sent before state drops to 1, because sendMessage refuses to send unless
        // state is 2.
        sendControlMessage(5)
        state = 1
        // Handler() binds to the calling thread's Looper, so disconnect must run on a thread that
        // has one; CloseSocketTask runs 250 ms later, after control message 5 has been queued on
        // the socket.
        Handler().postDelayed(CloseSocketTask(this), 250)
    }

    public override fun isConnected(): Boolean {
        return webSocket != null && state == 2
    }

    /**
     * Returns true once the text has been handed to OkHttp's send, whose own result is not
     * checked; empty text, and any state other than 2, return false without sending.
     */
    public override fun sendMessage(message: String): Boolean {
        if (TextUtils.isEmpty(message)) {
            return false
        }
        if (webSocket == null || state != 2) {
            DeviceUtils.logRdDebug("RtmEngine", "send message error, current service is unavailable.")
            return false
        }
        webSocket!!.send(message)
        return true
    }

    /**
     * Clears the retry and rejoin flags before opening, so the next onOpen sends the join message
     * and reports 2.
     */
    public override fun login(roomId: String, userType: String) {
        retryCount = 0
        rejoinPending = false
        this.roomId = roomId
        this.userType = userType
        openSocket()
    }

    /**
     * Acts only when the value changes. Enabling resets retryCount and calls scheduleReconnect,
     * which queues only if the socket is already at state 7; disabling only stores the flag.
     */
    public override fun setReconnectEnabled(enabled: Boolean) {
        if (reconnectEnabled != enabled) {
            reconnectEnabled = enabled
            if (enabled) {
                retryCount = 0
                scheduleReconnect()
            }
        }
    }

    /**
     * Both guards must pass: after onFailure sets state 7 while retryCount is 0, connectTask is
     * queued; with retryCount 1, or with state 2, nothing happens.
     */
    fun scheduleReconnect() {
        if (retryCount != 0) {
            return
        }
        if (state != 7) {
            return
        }
        executor?.execute(connectTask)
    }

    /**
     * Maps engine states to adapter status codes, 2 to 1000, 3 to 1004 and 5 to 1001, and state 6
     * delivers text. Other values do nothing, and so does a null callback; each branch casts the
     * callback to RtmAdapter2.RtmAdapterListener.
     */
    fun dispatchStateChange(state: Int, message: String?) {
        val listener = callback ?: return
        var msg = ""
        when (state) {
            2 -> {
                val adapterListener = listener as RtmAdapter2.RtmAdapterListener
                DeviceUtils.logRdDebug("RtmAdapterImpl", "onJoinSuccess: webSocket connected!")
                RtmAdapter2.notifyStatus(adapterListener.adapter, 1000)
            }
            3 -> {
                val adapterListener = listener as RtmAdapter2.RtmAdapterListener
                DeviceUtils.logRdDebug("RtmAdapterImpl", "onReconnectedSuccess: webSocket reconnected!")
                RtmAdapter2.notifyStatus(adapterListener.adapter, 1004)
            }
            5 -> {
                val adapterListener = listener as RtmAdapter2.RtmAdapterListener
                DeviceUtils.logRdDebug("RtmAdapterImpl", "onLeaveSuccess: webSocket disconnect!")
                RtmAdapter2.notifyStatus(adapterListener.adapter, 1001)
            }
            // Null text, and text of 2097152 characters or more, is logged as an error and
            // dropped; other text is posted to the adapter's main handler, so the notifier runs on
            // that handler's thread and not on the socket thread.
            6 -> {
                if (message == null) {
                    msg = "receive message is null."
                } else if (message.length >= 2097152) {
                    msg = "receive message is too large."
                } else {
                    val outer = (listener as RtmAdapter2.RtmAdapterListener).adapter
                    DeviceUtils.logRdDebug("RtmAdapterImpl", "onReceiveMessage: message = $message")
                    val textMessageNotifier = TextMessageNotifier(outer, message)
                    val handler = outer.mainHandler
                    handler.post(textMessageNotifier)
                    return
                }
                DeviceUtils.logRdError("RtmEngine", msg)
            }
        }
    }

    /**
     * Sends only msgId and version; for example, item 5 gives
     * {"msgId":5,"message":{"version":"v2"}}. Like any send, it is dropped unless state is 2.
     */
    fun sendControlMessage(item: Int) {
        sendMessage(String.format(Locale.ENGLISH, "{\"msgId\":%s,\"message\":{\"version\":\"v2\"}}", item))
    }

    /**
     * Callbacks arrive on OkHttp's threads; onOpen, onMessage and onFailure act only for the
     * socket currently stored in the engine.
     */
    inner class RtmSocketListener : WebSocketListener() {
        public override fun onOpen(webSocket: WebSocket, response: Response) {
            if (webSocket == this@RtmEngine2.webSocket) {
                // State must be 2 before sending, or sendMessage drops the join message.
                state = 2
                if (!rejoinPending) {
                    // joinType is read from CommonUtils when the socket opens; a value of 1 gives
                    // {"msgId":3,"message":{"version":"v2","joinType":1}}.
                    val joinMessage = String.format(Locale.ENGLISH, "{\"msgId\":%s,\"message\":{\"version\":\"v2\",\"joinType\":%s}}", 3, CommonUtils.joinType.getJoinTypeValue())
                    sendMessage(joinMessage)
                } else {
                    sendControlMessage(8)
                }
                // Reports 3 after a rejoin and 2 after a first join.
                dispatchStateChange(if (rejoinPending) 3 else 2, null as String?)
            } else {
                DeviceUtils.logRdError("RtmEngine", "webSocket is not current.")
            }
        }

        public override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket == this@RtmEngine2.webSocket) {
                dispatchStateChange(6, text)
            }
        }

        /**
         * A failure of the current socket marks it lost (state 7) and queues the reconnect. A socket
         * that was replaced or cancelled is ignored.
         */
        public override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket == this@RtmEngine2.webSocket) {
                DeviceUtils.logRdError("RtmEngine", "webSocket failure.")
                state = 7
                scheduleReconnect()
            }
        }

        /**
         * Reached after disconnect() closed the socket (it is no longer the current one then): the
         * leave is reported.
         */
        public override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            dispatchStateChange(5, null)
        }
    }


}
