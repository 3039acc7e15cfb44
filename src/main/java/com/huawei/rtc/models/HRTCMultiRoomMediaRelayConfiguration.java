package com.huawei.rtc.models;

/**
 * Relays the media of a source room into a destination room; each room is given by its join
 * parameters. Read by the native engine.
 */
public class HRTCMultiRoomMediaRelayConfiguration {
    private HRTCJoinParam srcRoomMediaInfo;

    private HRTCJoinParam destRoomMediaInfo;

    public HRTCMultiRoomMediaRelayConfiguration(HRTCJoinParam srcRoomMediaInfo, HRTCJoinParam destRoomMediaInfo) {
        this.srcRoomMediaInfo = srcRoomMediaInfo;
        this.destRoomMediaInfo = destRoomMediaInfo;
    }

    public HRTCJoinParam getSrcRoomMediaInfo() {
        return srcRoomMediaInfo;
    }

    public HRTCJoinParam getDestRoomMediaInfo() {
        return destRoomMediaInfo;
    }
}
