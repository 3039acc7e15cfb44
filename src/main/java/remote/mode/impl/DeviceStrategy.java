package remote.mode.impl;

import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

/**
 * 工作模式（共享、鼠标、涂鸦）的统一接口，由ModeManager切换
 */
public interface DeviceStrategy {
    /**
     * 成为当前模式时注册监听
     */
    void register();

    /**
     * 处理转给当前模式的消息
     *
     * @param message 消息字符串
     */
    void onMessage(String message);

    /**
     * 开始共享
     *
     * @param roomId 房间号
     * @throws RemoteDesktopException 开始失败
     */
    void startShare(String roomId) throws RemoteDesktopException;

    /**
     * 停止共享
     */
    void stopShare();

    /**
     * 会话断开后销毁引擎和监听
     */
    void destroy();

    /**
     * 不再是当前模式时释放监听
     */
    void release();

    /**
     * 暂停共享
     */
    void pause();

    /**
     * 恢复共享
     */
    void resume();
}
