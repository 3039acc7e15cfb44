package com.huawei.rtc;

import com.huawei.rtc.models.HRTCStatsInfo;
import com.huawei.rtc.utils.HRTCEnums;

/**
 * Engine events, called by the native engine. Every callback does nothing here; the app
 * overrides the ones it needs.
 */
public abstract class IHRTCEngineEventHandler {
    /**
     * An error the engine cannot recover from.
     *
     * @param error the error code
     * @param msg the description
     */
    public void onError(int error, String msg) {
    }

    /**
     * The local user joined the room.
     *
     * @param roomId the room
     * @param userId the local user
     */
    public void onJoinRoomSuccess(String roomId, String userId) {
    }

    /**
     * Joining the room failed.
     *
     * @param error the error code
     * @param msg the description
     */
    public void onJoinRoomFailure(int error, String msg) {
    }

    /**
     * The local user left the room.
     *
     * @param reason why
     * @param statsInfo the call statistics
     */
    public void onLeaveRoom(HRTCEnums.HRTCLeaveReason reason, HRTCStatsInfo statsInfo) {
    }

    /**
     * The connection to the room changed state.
     *
     * @param state the new state
     * @param reason why it changed
     * @param description the description
     */
    public void onConnectionChangedNotify(HRTCEnums.HRTCConnStateTypes state, HRTCEnums.HRTCConnChangeReason reason,
        String description) {
    }

    /**
     * A remote user left the room.
     *
     * @param roomId the room
     * @param userId the remote user
     * @param reason why
     */
    public void onRemoteUserOffline(String roomId, String userId, int reason) {
    }

    /**
     * The join authorization expired: renewAuthorization gives a new one.
     */
    public void onAuthorizationExpired() {
    }
}
