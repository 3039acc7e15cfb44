package app.rtm.signal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.device.EventBridge;
import app.rtm.engine.RtmEngine;
import app.rtm.engine.RtmEngine2;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RtmAdapter2 extends RtmAdapter implements EventBridge.NetStateListener {
    public List<StatusListener> statusListeners = Collections.synchronizedList(new LinkedList<>());

    public List<MessageListener> messageListeners = Collections.synchronizedList(new LinkedList<>());

    public RtmEngine rtmEngine;

    /**
     * Bound to the main looper, so notifyStatus delivers on the main thread whatever thread calls
     * it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());


    public RtmAdapter2(Context context) {
        RtmEngine.RtmEngineListener engineListener = new RtmAdapterListener();
        // The engine is process-wide. Only the first adapter's listener reaches RtmEngine2, and
        // later adapters reuse that engine with the earlier callback.
        if (RtmEngine.instance == null) {
            synchronized (RtmEngine.class) {
                if (RtmEngine.instance == null) {
                    RtmEngine.instance = new RtmEngine2(engineListener);
                }
            }
        }

        this.rtmEngine = RtmEngine.instance;
    }

    /**
     * post a status change to the status listeners on the main thread
     *
     * @param outer RtmAdapter2
     * @param status int
     */
    public static void notifyStatus(RtmAdapter2 outer, int status) {
        outer.mainHandler.post(new StatusNotifier(outer, status));
    }

    /**
     * network state changed
     *
     * @param connected boolean
     */
    @Override
    public void onNetworkChanged(boolean connected) {
        rtmEngine.setReconnectEnabled(connected);
    }

    /**
     * send a message to the helper
     *
     * @param message String
     */
    @Override
    public boolean sendMessage(String message) {
        return this.rtmEngine.sendMessage(message);
    }

    /**
     * ReconnectTask casts the engine callback to this class and uses getAdapter to reach the
     * owning adapter.
     */
    public class RtmAdapterListener implements RtmEngine.RtmEngineListener {

        /**
         * the adapter this listener belongs to
         *
         * @return RtmAdapter2
         */
        public RtmAdapter2 getAdapter() {
            return RtmAdapter2.this;
        }
    }
}
