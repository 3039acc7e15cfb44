/*
 * Routes remote messages to one active device strategy and switches among the three strategies
 * built at construction, keyed 1, 2 and 3. Message ids 13, 15, 16 and 18 go to the current mode,
 * and id 14 carries a work mode that triggers switchMode. The singleton is created lazily with
 * double-checked locking on a volatile field.
 */
package remote.mode.manager;

import android.text.TextUtils;

import app.device.CommonUtils;
import app.util.DeviceUtils;
import remote.mode.impl.DeviceStrategy;
import app.message.MessageCenter;

import com.alibaba.fastjson.TypeReference;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.WorkModeBean;

import java.util.HashMap;

/**
 * 模式和状态管理类
 */
public class ModeManager implements MessageCenter.MessageListener {
    public static volatile ModeManager instance;

    public DeviceStrategy currentMode;

    public HashMap<Integer, DeviceStrategy> modes = new HashMap<>(16);

    public boolean started = false;

    /**
     * Mode 1 becomes current here, but register is not called on it at this point.
     */
    public ModeManager() {
        currentMode = DeviceUtils.createStrategy(1);
        modes.put(1, currentMode);
        modes.put(2, DeviceUtils.createStrategy(2));
        modes.put(3, DeviceUtils.createStrategy(3));
    }

    /**
     * 获取单例（双重检查锁）
     *
     * @return ModeManager实例
     */
    public static ModeManager getInstance() {
        if (instance == null) {
            synchronized (ModeManager.class) {
                if (instance == null) {
                    instance = new ModeManager();
                }
            }
        }
        return instance;
    }

    /**
     * 接收模式切换
     *
     * @param message 模式切换消息
     */
    @Override
    public void onMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            DeviceUtils.logRdError("RemoteDesktopMgr", "message is empty in onMessage");
            return;
        }
        MessageBean msgBean = CommonUtils.parseJsonAs(message, MessageBean.class).orElse(null);
        if (msgBean == null) {
            return;
        }
        switch (msgBean.getMsgId()) {
            case 13:
            case 15:
            case 16:
            case 18:
                currentMode.onMessage(message);
                break;
            case 14:
                MessageBean<WorkModeBean> workBean =
                        CommonUtils.parseJsonWithType(message, new TypeReference<MessageBean<WorkModeBean>>() {})
                                .orElse(null);
                if (workBean == null) {
                    return;
                }
                // An unknown mode value leaves the current mode unchanged, because switchMode
                // returns when the map has no entry for it.
                int mode = workBean.getMessage().getMode();
                switchMode(mode);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭当前功能模块
     */
    public void stopCurrent() {
        // stopShare runs only while started is true. started is then reset, so a second call does
        // nothing.
        if (started) {
            currentMode.stopShare();
            started = false;
        }
    }

    /**
     * 切换模式
     *
     * @param workMode 工作模式
     */
    public void switchMode(int workMode) {
        DeviceStrategy mode = modes.get(workMode);
        if (mode == null) {
            return;
        }

        // Switching to a mode equal to the current one does nothing. Otherwise the old mode is
        // released before the new one registers.
        if (!mode.equals(currentMode)) {
            currentMode.release();
            currentMode = mode;
            mode.register();
        }
    }
}
