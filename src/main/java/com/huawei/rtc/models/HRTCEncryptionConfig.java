package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * Media encryption: mode, cipher suite, secret and the secret's format. Mode, suite and format
 * cross to native by ordinal.
 */
public class HRTCEncryptionConfig {
    /**
     * Cipher suites; the constants are the native side's.
     */
    public enum HRTCSuiteType {
    }

    /**
     * Formats of the secret; the constants are the native side's.
     */
    public enum HRTCSecFormat {
    }

    private HRTCEnums.HRTCCryptionMode cryptionMode;

    private HRTCSuiteType suiteType;

    private String cryptionSec;

    private HRTCSecFormat secFormat;

    public HRTCEncryptionConfig(HRTCEnums.HRTCCryptionMode cryptionMode, HRTCSuiteType suiteType,
        String cryptionSec, HRTCSecFormat secFormat) {
        this.cryptionMode = cryptionMode;
        this.suiteType = suiteType;
        this.cryptionSec = cryptionSec;
        this.secFormat = secFormat;
    }

    public HRTCEnums.HRTCCryptionMode getCryptionMode() {
        return cryptionMode;
    }

    public HRTCSuiteType getSuiteType() {
        return suiteType;
    }

    public String getCryptionSec() {
        return cryptionSec;
    }

    public HRTCSecFormat getSecFormat() {
        return secFormat;
    }
}
