/*
 * Singleton broadcast receiver that listens for connectivity-change broadcasts and passes each one
 * on to registered observers. Static methods register or unregister the shared instance with a
 * Context and add or remove observers. On each matching broadcast it asks NetworkUtils for the
 * current type, then calls onNetworkDisconnected for NETWORK_NO and onNetworkConnected otherwise.
 * Observers sit in a copy-on-write list, so adding or removing one during a notification pass does
 * not disturb the snapshot being iterated.
 */
package com.huawei.allplatform.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.allplatform.utils.logger.Logger;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private CopyOnWriteArrayList<NetworkChangeObserver> mObservers = new CopyOnWriteArrayList<>();

    /**
     * Holder idiom: the single instance is created when InstanceHolder is first touched, and the
     * JVM runs that initialization once.
     */
    public static class InstanceHolder {
        private static final NetworkChangeReceiver INSTANCE = new NetworkChangeReceiver();

        private InstanceHolder() {
        }
    }

    /**
     * The two paths are exclusive: a NETWORK_NO type never reaches onNetworkConnected, and every
     * observer gets exactly one callback per call.
     */
    private void notifyObservers(NetworkType networkType) {
        if (networkType == NetworkType.NETWORK_NO) {
            Iterator<NetworkChangeObserver> it = this.mObservers.iterator();
            while (it.hasNext()) {
                it.next().onNetworkDisconnected();
            }
            return;
        }
        Iterator<NetworkChangeObserver> it2 = this.mObservers.iterator();
        while (it2.hasNext()) {
            it2.next().onNetworkConnected(networkType);
        }
    }

    public static void registerObserver(NetworkChangeObserver observer) {
        // Null observers and ones already in the list are skipped, so a repeated register does not
        // add a second entry.
        if (observer != null && !InstanceHolder.INSTANCE.mObservers.contains(observer)) {
            InstanceHolder.INSTANCE.mObservers.add(observer);
        }
    }

    public static void registerReceiver(Context context) {
        if (context == null) {
            return;
        }
        IntentFilter statusFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration failures are logged and swallowed, so the caller gets no signal that
        // broadcasts will not arrive.
        try {
            context.registerReceiver(InstanceHolder.INSTANCE, statusFilter);
        } catch (Exception e) {
            Logger.e("NetworkChangeReceiver", "registerReceiver CONNECTIVITY_ACTION exception:" + e.getMessage());
        }
    }

    public static void unregisterObserver(NetworkChangeObserver observer) {
        if (observer != null && InstanceHolder.INSTANCE.mObservers != null) {
            InstanceHolder.INSTANCE.mObservers.remove(observer);
        }
    }

    public static void unregisterReceiver(Context context) {
        if (context != null) {
            try {
                // Exceptions from the system are logged and swallowed, so unregistering twice does
                // not propagate an error.
                context.unregisterReceiver(InstanceHolder.INSTANCE);
            } catch (Exception e) {
                Logger.e("NetworkChangeReceiver", "unregisterReceiver exception.", e);
            }
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            notifyObservers(NetworkUtils.getNetworkType(context));
        }
    }
}
