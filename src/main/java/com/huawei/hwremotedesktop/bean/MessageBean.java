/*
 * Wraps a payload of any type with an int message id, and toJsonString turns the whole bean into
 * JSON with fastjson.
 */
package com.huawei.hwremotedesktop.bean;

import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import lombok.Data;

/**
 * 信息实体
 *
 * @param <T> 不同规则
 */
@Data
public class MessageBean<T> {
    private static final String TAG = "MessageBean";
    private int msgId;

    private T message;

    /**
     * 将数据类转换成json字符串
     *
     * @return json字符串
     */
    public String toJsonString() {
        String jsonMsg;
        try {
            // fastjson reads the Lombok getters, so msgId and message become JSON properties and
            // the static TAG is left out.
            jsonMsg = JSON.toJSONString(this);
        } catch (JSONException jsonException) {
            DeviceUtils.logRdError(TAG, "messageBean to json fail.");
            // On failure the error is logged and an empty string is returned, so callers must
            // treat an empty result as failure.
            jsonMsg = "";
        }
        return jsonMsg;
    }

}
