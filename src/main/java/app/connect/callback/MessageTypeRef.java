/*
 * Fastjson type reference that captures the full generic type MessageBean<StatusBean> for parsing.
 */
package app.connect.callback;

import com.alibaba.fastjson.TypeReference;
import com.huawei.hwremotedesktop.bean.MessageBean;
import com.huawei.hwremotedesktop.bean.StatusBean;

/**
 * MessageTypeRef
 */
public class MessageTypeRef extends TypeReference<MessageBean<StatusBean>> {
    public MessageTypeRef(ConnectModelImpl owner) {
    }
}
