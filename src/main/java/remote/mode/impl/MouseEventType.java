package remote.mode.impl;

import com.alibaba.fastjson.TypeReference;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MouseEventBean;

/**
 * 解析鼠标事件信息
 */
public class MouseEventType extends TypeReference<MessageBean<MouseEventBean>> {
    /**
     * @param owner 使用该类型的鼠标模式
     */
    public MouseEventType(InstructMode owner) {}
}
