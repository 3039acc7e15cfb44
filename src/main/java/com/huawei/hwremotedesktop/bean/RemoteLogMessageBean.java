/*
 * Carries a code, a transaction id and a room id, and serializes itself to JSON with fastjson,
 * logging and returning an empty string if that fails.
 */
package com.huawei.hwremotedesktop.bean;

import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

/**
 * 远程日志
 *
 */
@Data
public class RemoteLogMessageBean {
    private static final String TAG = "RemoteLogMessageBean";

    /**
     * fastjson writes and reads this field under the JSON key code, not verifyCode.
     */
    @JSONField(name = "code")
    private String verifyCode;

    private String transactionId;

    private String roomId;

    /**
     * 将数据类转换成json字符串
     *
     * @return json字符串
     */
    public String toJsonString() {
        String jsonMsg;
        try {
            jsonMsg = JSON.toJSONString(this);
        } catch (JSONException jsonException) {
            DeviceUtils.logRdError(TAG, "messageBean to json fail.");
            // An empty string tells the caller that serialization failed.
            jsonMsg = "";
        }
        return jsonMsg;
    }

}
