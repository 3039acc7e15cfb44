package com.huawei.rtc.models;

/**
 * What joinRoom hands to the native engine: the local user, the room, and the authorization
 * (signature) with its expiry time ctime.
 */
public class HRTCJoinParam extends HRTCUserInfo {
    private String roomId;

    private String authorization;

    private long ctime;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }
}
