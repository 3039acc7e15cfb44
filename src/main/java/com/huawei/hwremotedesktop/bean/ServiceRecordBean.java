/*
 * Lombok-generated holder for one cast run: start, close and cost time strings, an integer state
 * and a list of detail entries. toJsonString serializes the whole object, including the detail
 * list, through fastjson.
 */
package com.huawei.hwremotedesktop.bean;

import app.util.DeviceUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 投屏运行记录。
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ServiceRecordBean {
    private static final String TAG = "ServiceRecordBean";

    private String startTime;

    private String closeTime;

    private String costTime;

    private int state;

    private List<ServiceDetailBean> serviceDetailBeans;

    /**
     * ServiceRecordBean to json.
     * @return json
     */
    public String toJsonString() {
        try {
            return JSON.toJSONString(this);
        } catch (JSONException e) {
            DeviceUtils.logRdError(TAG, "serviceRecordBean to json fail.");
            // A fastjson failure is logged and turned into an empty string rather than thrown, so
            // an empty result means serialization failed.
            return "";
        }
    }
}
