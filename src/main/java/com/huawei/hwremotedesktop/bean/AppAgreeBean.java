/*
 * Lombok data holder for an app's agreement record, plus a mapping from a numeric app level to its
 * string code.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

@Data
public class AppAgreeBean {
    private String packageName;
    private String appLevel;
    private String agree;
    private String equipment;

    /**
     * Maps 1 to "1", 2 or 3 to "3", 4 to "2", and 5 or 6 to "4"; any other level returns null.
     */
    public static String transAppLevel(TopAppInfoBean topAppInfoBean) {
        String appLevel = null;
        switch (topAppInfoBean.getAppLevel()) {
            case 1:
                appLevel = "1";
                break;
            case 2:
            case 3:
                appLevel = "3";
                break;
            case 4:
                appLevel = "2";
                break;
            case 5:
            case 6:
                appLevel = "4";
                break;
            default:
                break;
        }
        return appLevel;
    }
}
