package app.device;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One shared network callback fanned out to many listeners. It is registered with the system only
 * while at least one listener exists.
 */
public class EventBridge extends ConnectivityManager.NetworkCallback {

    public static final EventBridge INSTANCE = new EventBridge();

    /**
     * Copy-on-write, so listeners can be added or removed while a callback is iterating.
     */
    public List<NetStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Called when the framework connects and has declared a new network ready for use.
     *
     * @param network The {@link Network} of the satisfying network.
     */
    @Override
    public void onAvailable(Network network) {
        listeners.forEach(new NetStateNotifier(true));
        app.util.DeviceUtils.logRdError("NetStateMonitor", "network onAvailable()");
    }

    /**
     * Called when the framework has a hard loss of the network.
     *
     * @param network The {@link Network} the application was disconnected from.
     */
    @Override
    public void onLost(Network network) {
        listeners.forEach(new NetStateNotifier(false));
        app.util.DeviceUtils.logRdError("NetStateMonitor", "network onLost()");
    }

    /**
     * add Network Listener
     *
     * @param listener NetStateListener
     */
    public void addListener(NetStateListener listener) {
        // Does nothing when no ConnectivityManager is available, so the listener is then not
        // registered.
        DeviceUtils.getConnectivityManager().ifPresent(new ListenerRegister(this, listener));
    }

    /**
     * remove Network Listener
     *
     * @param listener NetStateListener
     */
    public void removeListener(NetStateListener listener) {
        DeviceUtils.getConnectivityManager().ifPresent(new ListenerUnregister(this, listener));
    }

    /**
     * Network Listener
     */
    public interface NetStateListener {
        /**
         * network isConnected
         *
         * @param isConnected boolean
         */
        void onNetworkChanged(boolean isConnected);
    }
}
