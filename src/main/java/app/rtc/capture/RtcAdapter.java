package app.rtc.capture;

import java.util.LinkedList;

public abstract class RtcAdapter {
    /**
     * Not synchronized; ResolutionNotifier iterates it directly.
     */
    public LinkedList<ResolutionListener> listeners = new LinkedList<>();

    /**
     * Assigned by the concrete adapter; getInstance never creates one.
     */
    public static volatile RtcAdapter instance = null;

    /**
     * get instance
     *
     * @return RtcAdapter
     */
    public static synchronized RtcAdapter getInstance() {
        // Calling before init throws instead of returning null.
        if (instance == null) {
            throw new IllegalStateException("RtcAdapter is null, maybe you forget to init it first.");
        }
        return instance;
    }

    /**
     * setMuted
     *
     * @param isMuted boolean
     */
    public abstract void setMuted(boolean isMuted);

    /**
     * restart the timer that pushes the last frame again
     */
    public abstract void restartFramePush();

    /**
     * ResolutionListener
     */
    public interface ResolutionListener {

        /**
         * onResolutionChanged
         *
         * @param width int width
         * @param height int height
         */
        void onResolutionChanged(int width, int height);
    }

}
