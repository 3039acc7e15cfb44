package remote.mode.impl;

import com.alibaba.fastjson.TypeReference;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.MousePositionBean;
import com.huawei.hwremotedesktop.bean.PositionBean;

import java.util.List;

/**
 * 解析涂鸦信息
 */
public class DoodleMessageType extends TypeReference<MessageBean<MousePositionBean<List<PositionBean>>>> {
    /**
     * @param owner 使用该类型的涂鸦模式
     */
    public DoodleMessageType(DoodleMode owner) {}
}
