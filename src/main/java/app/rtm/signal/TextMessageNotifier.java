/*
 * Hands one text message to every message listener of the adapter, in list order.
 */
package app.rtm.signal;

import java.util.Iterator;

public final class TextMessageNotifier implements Runnable {

    public final RtmAdapter2 adapter;
    public final String message;

    public TextMessageNotifier(RtmAdapter2 rtmAdapter, String text) {
        adapter = rtmAdapter;
        message = text;
    }

    @Override
    public final void run() {
        RtmAdapter2 rtmAdapter = adapter;
        Iterator<RtmAdapter.MessageListener> iterator = rtmAdapter.messageListeners.iterator();
        while(iterator.hasNext()) {
            RtmAdapter.MessageListener listener = iterator.next();
            // Null entries are skipped without stopping the loop, so the remaining listeners still
            // receive the message.
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }
}
