package remote.mode.impl;

import com.alibaba.fastjson.TypeReference;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MousePositionBean;
import com.huawei.hwremotedesktop.bean.PositionBean;

/**
 * 解析鼠标位置信息
 */
public class PointMessageType extends TypeReference<MessageBean<MousePositionBean<PositionBean>>> {
    /**
     * @param owner 使用该类型的鼠标模式
     */
    public PointMessageType(InstructMode owner) {}
}
