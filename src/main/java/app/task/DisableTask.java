/*
 * Shared Runnable that unmutes the RtcAdapter singleton by calling setMuted(false) each time it
 * runs.
 */
package app.task;

import app.rtc.capture.RtcAdapter;

/**
 * Description: 取消mute
 *
 */
public final class DisableTask implements Runnable {
    public static final DisableTask INSTANCE = new DisableTask();

    @Override
    public final void run() {
        RtcAdapter.getInstance().setMuted(false);
    }
}
