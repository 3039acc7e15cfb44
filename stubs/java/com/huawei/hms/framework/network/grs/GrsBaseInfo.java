package com.huawei.hms.framework.network.grs;

/**
 * Stand-in for the route service's request info (not to be had here): the app name and the country
 * whose server is asked for.
 */
public class GrsBaseInfo {
    private String appName;

    private String serCountry;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getSerCountry() {
        return serCountry;
    }

    public void setSerCountry(String serCountry) {
        this.serCountry = serCountry;
    }
}
