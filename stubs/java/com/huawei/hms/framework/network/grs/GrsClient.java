package com.huawei.hms.framework.network.grs;

import android.content.Context;

/**
 * Stand-in for the route service client (not to be had here). The route service names the server of
 * a country; here one setting names it for every country: the system property
 * {@value #BASE_URL_PROPERTY} (for example http://127.0.0.1:8080, the stand-in server on this
 * machine). Unset, no server is known and the answer is empty, as the real client answers when it
 * cannot reach its service.
 */
public class GrsClient {
    public static final String BASE_URL_PROPERTY = "hwremotedesktop.grs.url";

    private final GrsBaseInfo info;

    public GrsClient(Context context, GrsBaseInfo info) {
        this.info = info;
    }

    public String synGetGrsUrl(String serviceName, String key) {
        return System.getProperty(BASE_URL_PROPERTY, "");
    }
}
