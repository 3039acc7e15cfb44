/*
 * EventBridge hands this to listeners.forEach, and it passes one fixed value to every listener:
 * true from onAvailable and false from onLost.
 */
package app.device;

import java.util.function.Consumer;

public final class NetStateNotifier implements Consumer<EventBridge.NetStateListener> {

    public final boolean enabled;

    public NetStateNotifier(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    @Override
    public final void accept(EventBridge.NetStateListener listener) {
        boolean isEnabled = this.enabled;
        listener.onNetworkChanged(isEnabled);
    }
}
