package com.huawei.rtc.models;

/**
 * The battery state from ACTION_BATTERY_CHANGED, read by the native engine. -1 marks a missing
 * extra.
 */
public class HRTCBatteryStatus {
    private int temperature;

    private int status;

    private int level;

    private int health;

    public HRTCBatteryStatus(int temperature, int status, int level, int health) {
        this.temperature = temperature;
        this.status = status;
        this.level = level;
        this.health = health;
    }
}
