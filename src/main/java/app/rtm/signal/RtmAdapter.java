package app.rtm.signal;

public abstract class RtmAdapter {
    /**
     * Assigned by the concrete adapter; getInstance only reads it.
     */
    public static volatile RtmAdapter instance = null;

    /**
     * get instance
     *
     * @return RtmAdapter
     */
    public static synchronized RtmAdapter getInstance() {

        // Throws until instance is assigned, so every caller depends on init having run first.
        if (instance == null) {
            throw new IllegalStateException("RtmAdapter is null, maybe you forget to init it first.");
        }
        return instance;
    }

    /**
     * MessageListener
     */
    public interface MessageListener {

        /**
         * callback of new text message
         *
         * @param message String
         */
        void onMessage(String message);
    }

    /**
     * StatusListener
     */
    public interface StatusListener {

        /**
         * StatusChanged
         *
         * @param status int
         * @param extra int
         */
        void onStatusChanged(int status, int extra);
    }

    /**
     * send a message to the helper
     *
     * @param message String
     */
    public abstract boolean sendMessage(String message);

}
