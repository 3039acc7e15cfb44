/*
 * Carries a new capture size and calls onResolutionChanged with it on every listener registered
 * with the adapter, in list order.
 */
package app.rtc.capture;

import com.huawei.hwremotedesktop.rtc.RtcAdapterImpl;

import java.util.Iterator;

public final class ResolutionNotifier implements Runnable {

    public final RtcAdapterImpl adapter;
    public final int width;
    public final int height;

    public ResolutionNotifier(RtcAdapterImpl rtcAdapter, int newWidth, int newHeight) {
        adapter = rtcAdapter;
        width = newWidth;
        height = newHeight;
    }

    @Override
    public final void run() {
        RtcAdapter rtcAdapter = adapter;
        int newWidth = width;
        int newHeight = height;
        Iterator<RtcAdapter.ResolutionListener> iterator = rtcAdapter.listeners.iterator();

        // The list is a plain LinkedList, so a callback must not add or remove listeners. If it
        // does, the iterator throws ConcurrentModificationException.
        while(iterator.hasNext()) {
            RtcAdapter.ResolutionListener listener = iterator.next();
            listener.onResolutionChanged(newWidth, newHeight);
        }

    }
}
