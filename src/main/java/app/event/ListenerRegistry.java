/*
 * Keeps one shared registry of EventListener lists, grouped by integer event type. addListener
 * creates a type's list on first use and skips listeners already registered there. notifyListeners
 * calls each non-null listener in that type's list in the order they were added. removeListener
 * takes a listener out of every type at once.
 */
package app.event;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 按事件类型分类管理监听列表
 *
 */
public class ListenerRegistry {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    public static volatile ListenerRegistry INSTANCE;
    /**
     * Maps event type to listeners and is not synchronized, so registration and notification must
     * not run concurrently on different threads.
     */
    public SparseArray<List<EventListener>> listenersByType = new SparseArray<>();

    /**
     * 获取实例
     *
     * @return ListenerRegistry实例
     */
    public static ListenerRegistry getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // racing threads from each creating one.
        if (INSTANCE == null) {
            synchronized (ListenerRegistry.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ListenerRegistry();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 通知指定监听者该事件消息
     *
     * @param eventType  事件类型
     * @param eventParam 事件参数
     */
    public void notifyListeners(int eventType, int eventParam) {
        List<EventListener> eventListeners = this.listenersByType.get(eventType);
        if ((eventListeners == null) || (eventListeners.isEmpty())) {
            return;
        }

        // The ArrayList is iterated directly, so onEvent must not add or remove listeners for the
        // same type.
        for (EventListener listener : eventListeners) {
            if (listener != null) {
                listener.onEvent(eventType, eventParam);
            }
        }
    }

    /**
     * 添加监听者
     *
     * @param eventType     事件类型
     * @param eventListener 监听者
     */
    public void addListener(int eventType, EventListener eventListener) {
        List<EventListener> listenerSet = this.listenersByType.get(eventType);
        if (listenerSet == null) {
            // 10 is only the initial capacity; the list grows past it.
            listenerSet = new ArrayList<>(10);
            this.listenersByType.put(eventType, listenerSet);
        }

        // contains uses equals, so adding the same listener twice for one type leaves one entry
        // and one callback per event.
        if (!listenerSet.contains(eventListener)) {
            listenerSet.add(eventListener);
        }
    }

    /**
     * 移除监听者
     *
     * @param listener 监听者
     */
    public void removeListener(EventListener listener) {
        // Lists that become empty stay in the map.
        for (int i = 0; i < this.listenersByType.size(); ++i) {
            List<EventListener> listeners = this.listenersByType.valueAt(i);
            if ((listeners != null) && (!listeners.isEmpty())) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * EventListener 接口
     *
     */
    public interface EventListener {
        /**
         * 事件回调函数接口
         *
         * @param eventType  事件类型
         * @param eventParam 事件参数
         */
        void onEvent(int eventType, int eventParam);
    }
}
