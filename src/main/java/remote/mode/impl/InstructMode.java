/*
 * Shows a remote pointer on screen while sharing is not paused. Message id 16 carries a mouse
 * event whose value is stored in mouseState. Message id 15 carries one point, which is scaled by a
 * screen ratio and then handled according to the last stored mouseState. So message order matters:
 * a point handled before any event sees mouseState 0 and is only logged as an error. pause,
 * stopShare and release send operation code 3 after the base step.
 */
package remote.mode.impl;

import base.env.AppEnvironment;
import app.util.DeviceUtils;
import app.device.CommonUtils;

import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MouseEventBean;
import com.huawei.hwremotedesktop.bean.MousePositionBean;
import com.huawei.hwremotedesktop.bean.PositionBean;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

/**
 * 鼠标模式
 */
public class InstructMode extends ShareMode {
    /**
     * Last event value from a message id 16, read by handlePointPosition: 2 shows the pointer, 1
     * and 4 send operation code 3, and anything else is logged as an error.
     */
    public int mouseState;

    @Override
    public void onMessage(String message) {
        super.onMessage(message);
        // Only shareState 0 stops handling here; the initial -1 and 1 both let messages through.
        if (shareState == 0) {
            DeviceUtils.logRdWarning("InstructMode", "mode is instruct,but remote service is pause");
            return;
        }
        MessageBean msgBean = CommonUtils.parseJsonAs(message, MessageBean.class).orElse(null);
        if (msgBean == null) {
            return;
        }
        switch (msgBean.getMsgId()) {
            case 15:
                handlePointPosition(message);
                break;
            case 16:
                handleMouseEvent(message);
                break;
            default:
                break;
        }
    }

    private void handlePointPosition(String message) {
        try {
            MessageBean<MousePositionBean<PositionBean>> pointBean =
                    CommonUtils.parseJsonWithType(message, new PointMessageType(this)).orElse(null);
            if (pointBean == null) {
                return;
            }
            MousePositionBean<PositionBean> pointInfo = pointBean.getMessage();
            // Coordinates are divided by a ratio computed from the height in the message. For
            // example, with a ratio of 2, a point at (400, 300) is shown at (200, 150).
            float ratio = DeviceUtils.calculateScreenRatio(pointInfo.getHeight());
            PositionBean pointPosition = pointInfo.getPoints();
            // A missing point becomes a RemoteDesktopException, so the catch below logs it and
            // nothing is shown.
            if (pointPosition == null) {
                throw new RemoteDesktopException("position data is null");
            }
            PositionBean position = new PositionBean();
            position.setXp(pointPosition.getXp() / ratio);
            position.setYp(pointPosition.getYp() / ratio);
            switch (mouseState) {
                case 2:
                    AppEnvironment.windowHelper.showMouse(position, pointBean.getMessage().getColor());
                    break;
                case 1:
                case 4:
                    AppEnvironment.windowHelper.handleDoodleOperation(3);
                    break;
                default:
                    DeviceUtils.logRdError("InstructMode", "mouseState is error");
                    break;
            }
        } catch (RemoteDesktopException e) {
            DeviceUtils.logRdError("InstructMode", "get position data fail when showMouse");
        }
    }

    private void handleMouseEvent(String message) {
        MessageBean<MouseEventBean> eventBean =
                CommonUtils.parseJsonWithType(message, new MouseEventType(this)).orElse(null);
        if (eventBean == null) {
            return;
        }
        // Stored before the check so that later point messages use it. Events 1 and 4 also send
        // operation code 3 at once.
        mouseState = eventBean.getMessage().getEvent();
        if (mouseState == 1 || mouseState == 4) {
            AppEnvironment.windowHelper.handleDoodleOperation(3);
        }
    }

    @Override
    public void stopShare() {
        super.stopShare();
        AppEnvironment.windowHelper.handleDoodleOperation(3);
    }

    @Override
    public void pause() {
        super.pause();
        AppEnvironment.windowHelper.handleDoodleOperation(3);
    }

    @Override
    public void release() {
        super.release();
        AppEnvironment.windowHelper.handleDoodleOperation(3);
    }

    @Override
    public void register() {
        super.register();
    }
}
