package com.huawei.allplatform.grs;

/**
 * Where the native side finds the route service's bottom-up root file and the CA file.
 */
public class GrsPathConfig {
    private String grsPath;

    private String caPath;

    public GrsPathConfig(String grsPath, String caPath) {
        this.grsPath = grsPath;
        this.caPath = caPath;
    }
}
