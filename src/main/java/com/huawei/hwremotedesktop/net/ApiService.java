/*
 * Builds absolute endpoint URLs by appending fixed paths to one base URL held by a process-wide
 * singleton. setBaseUrl must run before any getter, because every getter reads baseUrl at call
 * time and nothing is cached. The RTM getter first turns the base into its WebSocket form by
 * replacing https with wss, then appends its own path.
 */
package com.huawei.hwremotedesktop.net;

public class ApiService {
    private static final String GET_BLOCK_LIST_URL = "/agent/api/v2/app/appview";

    private static final String GET_SENSITIVEASSESS_URL = "/agent/api/v2/app/sensitiveassess";

    private static final String GET_REMOTE_AGREEMENT_HISTORY = "/agent/history";

    private static final String GET_RTC_CONFIG = "/agent/api/v2/rtcConfig";

    private static final String GET_ROOM_URL = "/agent/api/v1/room";

    private static final String PLUGIN_GET_ROOM_ID_URL = "/agent/api/v1/getRoomByTid";

    private static final String RTM_URL = "/agent/websocket/";

    private static final String HTTPS = "https";

    private static final String WSS = "wss";

    /**
     * Declared volatile so that the double-checked lock in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile ApiService sInstance;

    private String baseUrl;

    private ApiService() {
    }

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public static ApiService getInstance() {
        if (sInstance == null) {
            synchronized (ApiService.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                if (sInstance == null) {
                    sInstance = new ApiService();
                }
            }
        }
        return sInstance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The value is not checked. Each path constant starts with a slash, so a base that ends in a
     * slash produces a double slash.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBlockListUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // If baseUrl is still null, StringBuilder appends the text "null" instead of throwing. The
        // other HTTP getters follow the same pattern.
        return stringBuilder.append(baseUrl).append(GET_BLOCK_LIST_URL).toString();
    }

    public String getSensitiveassessUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(baseUrl).append(GET_SENSITIVEASSESS_URL).toString();
    }

    public String getRemoteAgreementHistoryUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(baseUrl).append(GET_REMOTE_AGREEMENT_HISTORY).toString();
    }

    public String getRtcConfigUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(baseUrl).append(GET_RTC_CONFIG).toString();
    }

    public String getRoomUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(baseUrl).append(GET_ROOM_URL).toString();
    }

    public String getPluginRoomIdUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(baseUrl).append(PLUGIN_GET_ROOM_ID_URL).toString();
    }

    public String getRtmUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(getWebSocketUrl()).append(RTM_URL).toString();
    }

    private String getWebSocketUrl() {
        // String.replace swaps every occurrence of "https", not just the scheme. A base without
        // "https" comes back unchanged, and a null baseUrl throws NullPointerException here.
        return baseUrl.replace(HTTPS, WSS);
    }
}
