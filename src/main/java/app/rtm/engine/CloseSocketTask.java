/*
 * Closes the engine's WebSocket with status 1000, the normal closure code, and clears the field so
 * a later run finds nothing to close.
 */
package app.rtm.engine;

import okhttp3.WebSocket;

public final class CloseSocketTask implements Runnable {

    public final RtmEngine2 engine;

    public CloseSocketTask(RtmEngine2 rtmEngine) {
        this.engine = rtmEngine;
    }

    @Override
    public final void run() {
        RtmEngine2 rtmEngine = this.engine;

        WebSocket socket;
        if ((socket = rtmEngine.webSocket) != null) {
            socket.close(1000, "Goodbye!");
            rtmEngine.webSocket = null;
        }

    }
}
