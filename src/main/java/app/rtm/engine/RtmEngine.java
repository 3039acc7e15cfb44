package app.rtm.engine;

public abstract class RtmEngine {
    /**
     * login to the rtm server
     *
     * @param roomId String
     * @param userType String
     */
    public abstract void login(String roomId, String userType);

    /**
     * logout to the rtm server
     */
    public abstract void disconnect();

    /**
     * is connect,
     *
     * @return Boolean
     */
    public abstract boolean isConnected();

    /**
     * reconnect
     */
    public abstract void connect();

    /**
     * set whether a lost socket is reconnected, that is whether the network is connected
     *
     * @param enabled boolean reconnect
     */
    public abstract void setReconnectEnabled(boolean enabled);

    /**
     * send a message over the socket
     *
     * @param message String
     * @return Boolean
     */
    public abstract boolean sendMessage(String message);

    /**
     * RTM(real-time message) engine callback
     */
    public interface RtmEngineListener {
    }

    /**
     * Created once by the first RtmAdapter2 under a lock on RtmEngine.class. volatile keeps the
     * double-checked read consistent.
     */
    public static volatile RtmEngine instance = null;
}
