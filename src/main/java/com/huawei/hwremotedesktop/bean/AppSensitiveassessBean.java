/*
 * Lombok data holder for lists of name-to-integer maps of permissions and sensitive words, plus a
 * threshold.
 */
package com.huawei.hwremotedesktop.bean;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.util.HashMap;
import java.util.List;

@Data
public class AppSensitiveassessBean {
    private List<HashMap<String, Integer>> permissions;
    /**
     * Bound to the JSON key sensitive_word by fastjson.
     */
    @JSONField(name = "sensitive_word")
    private List<HashMap<String, Integer>> sensitiveWords;
    private int threshold;
}
