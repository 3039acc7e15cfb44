/*
 * Receives string messages through RtmAdapter's listener callback, posts each to a Handler, and
 * there passes it to every registered MessageListener. onMessage only wraps the string in a
 * Message. The connection check, the weak lookup of the center and the delivery all happen later
 * in MessageHandler.handleMessage, on the handler's thread.
 */
package app.message;

import android.os.Handler;
import android.os.Message;

import app.rtm.signal.RtmAdapter;
import app.rtm.signal.RtmAdapter2;
import app.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * 用来统一分发消息和管理监听者
 *
 */
public class MessageCenter implements RtmAdapter.MessageListener {
    public static volatile MessageCenter INSTANCE;

    /**
     * Read on the handler's thread during delivery; listeners are called in list order.
     */
    public LinkedList<MessageListener> listeners = new LinkedList<>();

    /**
     * onMessage dereferences this, so it must be assigned before the first message arrives.
     */
    public MessageHandler messageHandler;

    /**
     * 获取单例
     *
     * @return MessageCenter
     */
    public static MessageCenter getInstance() {
        if (INSTANCE == null) {
            synchronized (MessageCenter.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MessageCenter();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onMessage(String message) {
        // obtain takes a Message from the system pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.obj = message;
        messageHandler.sendMessage(msg);
    }

    public static class MessageHandler extends Handler {
        /**
         * Weak, so a queued message does not keep the center reachable; if the center has been
         * collected, the message is ignored.
         */
        public WeakReference<MessageCenter> messageCenterWeakReference;

        public MessageHandler(MessageCenter messageCenter) {
            // The no-argument Handler constructor binds to the Looper of the thread that
            // constructs it.
            super();
            messageCenterWeakReference = new WeakReference<>(messageCenter);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The connection is checked when the message is handled, not when it was received, so
            // messages queued just before a disconnect are dropped.
            if (!((RtmAdapter2) RtmAdapter.getInstance()).rtmEngine.isConnected()) {
                DeviceUtils.logRdDebug("MessageCenter", "Rtm disconnected, dispose this message!");
                return;
            }
            MessageCenter messageCenter = messageCenterWeakReference.get();
            if (messageCenter == null) {
                return;
            }
            Object object = msg.obj;

            String message;
            if (object instanceof String) {
                message = (String) object;
            } else {
                return;
            }

            for (MessageListener msgListener : messageCenter.listeners) {
                msgListener.onMessage(message);
            }
        }
    }

    /**
     * 接收消息的回调接口
     *
     */
    public interface MessageListener {
        /**
         * 收到消息时的回调
         *
         * @param message 消息字符串
         */
        void onMessage(String message);
    }
}
