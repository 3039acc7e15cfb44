/*
 * EventBridge.removeListener runs this through Optional.ifPresent. It drops a known listener and
 * unregisters the bridge when none remain.
 */
package app.device;

import android.net.ConnectivityManager;

import java.util.function.Consumer;

public final class ListenerUnregister implements Consumer<ConnectivityManager> {

    public final EventBridge monitor;
    public final EventBridge.NetStateListener listener;

    public ListenerUnregister(EventBridge bridge, EventBridge.NetStateListener netStateListener) {
        this.monitor = bridge;
        this.listener = netStateListener;
    }

    @Override
    public final void accept(ConnectivityManager manager) {
        EventBridge outer = monitor;

        if (outer.listeners.contains(listener)) {
            outer.listeners.remove(listener);
            // Unregistering only when the list empties matches the single registration made for
            // the first listener. An unknown listener changes nothing.
            if (outer.listeners.size() == 0) {
                manager.unregisterNetworkCallback(outer);
            }
        }
    }
}
