/*
 * Passes remote doodle strokes to the window helper. Each message goes through the base class
 * handling first. It is then dropped while sharing is paused, when it is empty, or while a
 * protection dialog is showing. Only message id 18 is parsed further, into a list of positions
 * with a colour. register, resume and agreeRequest send operation code 1 after the base step, and
 * pause, stopShare and release send code 2.
 */
package remote.mode.impl;

import android.text.TextUtils;

import base.env.AppEnvironment;
import app.util.DeviceUtils;
import app.device.CommonUtils;
import app.peldevio.PeldeVioImpl;

import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MousePositionBean;
import com.huawei.hwremotedesktop.bean.PositionBean;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import java.util.List;

/**
 * 涂鸦模式
 */
public class DoodleMode extends ShareMode {
    /**
     * 接收终端数据解析
     *
     * @param message 信息
     */
    @Override
    public void onMessage(String message) {
        // The base class answers message id 13 itself, so that handling runs for every message
        // before the doodle filter below.
        super.onMessage(message);
        // shareState is static and set to 0 by pause and rejectRequest, so a pause or rejection in
        // any mode also stops doodling here.
        if (shareState == 0 || TextUtils.isEmpty(message) || PeldeVioImpl.SingletonHolder.instance.dialogShowing) {
            DeviceUtils.logRdWarning("DoodleMode", "mode is doodle,but remote service is not shared or message is empty");
            return;
        }
        MessageBean mesBean = CommonUtils.parseJsonAs(message, MessageBean.class).orElse(null);
        if (mesBean == null || mesBean.getMsgId() != 18) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            DeviceUtils.logRdError("DoodleMode", "doodle event message is empty");
            return;
        }
        // The generic DoodleMessageType tells the parser the full nested type, so each list
        // element is built as a PositionBean.
        MessageBean<MousePositionBean<List<PositionBean>>> pointBean =
                CommonUtils.parseJsonWithType(message, new DoodleMessageType(this)).orElse(null);
        if (pointBean == null) {
            return;
        }
        try {
            int mouseState = pointBean.getMessage().getState();
            // State 1 only sends operation code 4 and draws nothing. Any other state converts the
            // points and draws them in the colour carried by the message.
            if (mouseState == 1) {
                AppEnvironment.windowHelper.handleDoodleOperation(4);
            } else {
                List<PositionBean> positionList = DeviceUtils.convertPositions(pointBean.getMessage());
                AppEnvironment.windowHelper.drawDoodle(positionList, pointBean.getMessage().getColor());
            }
        } catch (RemoteDesktopException e) {
            DeviceUtils.logRdError("DoodleMode", "RemoteDesktopException when parsing doodle message");
        }
    }

    @Override
    public void stopShare() {
        super.stopShare();
        AppEnvironment.windowHelper.handleDoodleOperation(2);
    }

    @Override
    public void resume() {
        super.resume();
        AppEnvironment.windowHelper.handleDoodleOperation(1);
    }

    @Override
    public void register() {
        super.register();
        AppEnvironment.windowHelper.handleDoodleOperation(1);
    }

    @Override
    public void pause() {
        super.pause();
        AppEnvironment.windowHelper.handleDoodleOperation(2);
    }

    @Override
    public void agreeRequest() {
        super.agreeRequest();
        AppEnvironment.windowHelper.handleDoodleOperation(1);
    }

    @Override
    public void release() {
        super.release();
        AppEnvironment.windowHelper.handleDoodleOperation(2);
    }
}
