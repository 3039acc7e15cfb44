/*
 * Retries the socket connection up to three times while reconnection is enabled and the state is
 * not 2, then reports the result. If retrying ends without success, it posts status 1002 when
 * reconnection was disabled, or 1003 when the attempts ran out.
 */
package app.rtm.engine;

import app.rtm.signal.RtmAdapter2;
import app.util.DeviceUtils;

public final class ReconnectTask implements Runnable {

    public final RtmEngine2 engine;

    public ReconnectTask(RtmEngine2 engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        while(engine.retryCount < 3 && engine.state != 2 && engine.reconnectEnabled) {
            try {
                engine.rejoinPending = true;
                engine.state = 4;
                ++engine.retryCount;
                engine.openSocket();
                // The wait after each attempt grows: 3000, 6000, then 9000 ms. An interrupt is
                // only logged before the loop condition is checked again.
                Thread.sleep((long)(3000 * engine.retryCount));
            } catch (InterruptedException e) {
                DeviceUtils.logRdWarning("RtmEngine", "RtmWebSocketClient: sleep error");
            }
        }

        app.device.DeviceUtils.reportJson(19, null, null);
        RtmEngine.RtmEngineListener callback = engine.callback;
        // State 1 skips both notifications. callback must be an RtmAdapterListener for the casts
        // below.
        if (callback != null && engine.state != 1) {
            if (!engine.reconnectEnabled) {
                RtmAdapter2.RtmAdapterListener listener = (RtmAdapter2.RtmAdapterListener) callback;
                DeviceUtils.logRdInfo("RtmAdapterImpl", "onNetWorkLost: no network!");
                RtmAdapter2.notifyStatus(listener.getAdapter(), 1002);
            } else if (engine.retryCount >= 3 && engine.state != 2) {
                RtmAdapter2.RtmAdapterListener listener = (RtmAdapter2.RtmAdapterListener) callback;
                DeviceUtils.logRdInfo("RtmAdapterImpl", "onConnectionLost: webSocket connection lost!");
                RtmAdapter2.notifyStatus(listener.getAdapter(), 1003);
            }
        }

        StringBuilder builder = new StringBuilder();
        DeviceUtils.logRdWarning("RtmEngine", builder.append("WebSocket current status: ").append(engine.state).append(" retry times: ").append(engine.retryCount).append(" network connected: ").append(engine.reconnectEnabled).toString());
        // Resetting gives the next run three fresh attempts.
        engine.retryCount = 0;
    }
}
