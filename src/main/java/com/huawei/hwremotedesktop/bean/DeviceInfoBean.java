/*
 * Holds a snapshot of device properties as strings, with RAM, internal storage and external
 * storage each split into available and total values in nested beans. Lombok @Data generates
 * getters, setters, equals, hashCode and toString for the outer class and for each nested class.
 */
package com.huawei.hwremotedesktop.bean;

import lombok.Data;

@Data
public class DeviceInfoBean {
    private String deviceName;

    private String systemVersion;

    private String romVersion;

    private String batteryPercent;

    private RamInfoBean ramInfo;

    private InternalStorageBean internalStorage;

    private ExternalStorageBean externalStorage;

    private String cellularInfo;

    private String wifiInfo;

    private String screenResolution;

    private String systemLanguage;

    private String muteInfo;

    private String roaming;

    private String ringtoneValue;

    private String speakerValue;

    private String appVersion;

    /**
     * The nested beans are static, so they can be created without an enclosing DeviceInfoBean
     * instance.
     */
    @Data
    public static class RamInfoBean {
        private String available;

        private String total;
    }

    @Data
    public static class InternalStorageBean {
        private String available;

        private String total;
    }

    @Data
    public static class ExternalStorageBean {
        private String available;

        private String total;
    }
}
