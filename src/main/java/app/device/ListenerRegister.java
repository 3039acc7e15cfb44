/*
 * EventBridge.addListener runs this through Optional.ifPresent, so it runs only when a
 * ConnectivityManager is available. It adds each listener once and registers the shared bridge as
 * the default network callback.
 */
package app.device;

import android.net.ConnectivityManager;

import java.util.function.Consumer;

public final class ListenerRegister implements Consumer<ConnectivityManager> {

    public final EventBridge monitor;
    public final EventBridge.NetStateListener listener;

    public ListenerRegister(EventBridge bridge, EventBridge.NetStateListener netStateListener) {
        this.monitor = bridge;
        this.listener = netStateListener;
    }

    @Override
    public final void accept(ConnectivityManager manager) {
        EventBridge outer = monitor;
        if (!outer.listeners.contains(listener)) {
            outer.listeners.add(listener);
            // Only the first listener triggers registration, so the bridge is registered once no
            // matter how many listeners join.
            if (outer.listeners.size() == 1) {
                manager.registerDefaultNetworkCallback(outer);
            }
        }
    }
}
