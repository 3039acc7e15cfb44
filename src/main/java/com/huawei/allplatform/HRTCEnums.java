/*
 * Declares the fixed value sets for media types, connection and stream states, devices, audio
 * routes, audio-file playback and service areas, each as a public enum nested in one holder class.
 * The enums hold no shared state and call nothing; their only behaviour is what Java gives every
 * enum, with ordinals taken from declaration order. HRTCVideoFrameFormat is the one type that
 * carries its own number per constant, set by its constructor and read through getNumVal. Several
 * types come as state and reason pairs, but nothing here ties a given state to a given reason.
 */
package com.huawei.allplatform;

/**
 * 类用途：定义所有枚举类型
 */
public class HRTCEnums {
    public enum HRTCMediaType {
        HRTC_MEDIA_TYPE_AUDIO, HRTC_MEDIA_TYPE_VIDEO;
    }

    public enum HRTCSpeakerModel {
        HRTC_SPEAKER_MODE_EARPIECE, HRTC_SPEAKER_MODE_SPEAKER;
    }

    public enum HRTCStreamType {
        /**
         * Ordinals follow declaration order, from LD at 0 to THD at 4, and compareTo uses that
         * order, so inserting a constant between two others changes how every later value
         * compares.
         */
        HRTC_STREAM_TYPE_LD, HRTC_STREAM_TYPE_SD, HRTC_STREAM_TYPE_HD, HRTC_STREAM_TYPE_FHD, HRTC_STREAM_TYPE_THD;
    }

    public enum HRTCVideoStreamType {
        HRTC_VIDEO_STREAM_TYPE_BIG, HRTC_VIDEO_STREAM_TYPE_SMALL;
    }

    public enum HRTCVideoDisplayMode {
        HRTC_VIDEO_DISPLAY_MODE_FIT,
        HRTC_VIDEO_DISPLAY_MODE_HIDDEN,
        HRTC_VIDEO_DISPLAY_MODE_FILL,
        HRTC_VIDEO_DISPLAY_MODE_ADAPT
    }

    /**
     * Five connection states, DISCONNECTED at ordinal 0 through FAILED at 4; a constant added
     * anywhere but the end shifts the ordinal of each one after it.
     */
    public enum HRTCConnStateTypes {
        HRTC_CONN_DISCONNECTED,
        HRTC_CONN_CONNECTING,
        HRTC_CONN_CONNECTED,
        HRTC_CONN_RECONNETING,
        HRTC_CONN_FAILED;
    }

    /**
     * Twenty-two reasons. Many names share endings with HRTCLeaveReason constants, but no mapping
     * between the two types is defined here, so a switch over this enum must list all 22 cases or
     * fall back to a default.
     */
    public enum HRTCConnChangeReason {
        HRTC_CONN_CHANGED_CONNECTING,
        HRTC_CONN_CHANGED_JOIN_SUCCESS,
        HRTC_CONN_CHANGED_RECONNECTING,
        HRTC_CONN_CHANGED_RECONNECT_SUCCESS,
        HRTC_CONN_CHANGED_JOIN_FAILED,
        HRTC_CONN_CHANGED_RECONNCET_FAILED,
        HRTC_CONN_CHANGED_INTERRUPTED,
        HRTC_CONN_CHANGED_KEEP_ALIVE_TIMEOUT,
        HRTC_CONN_CHANGED_LEAVE_ROOM,
        HRTC_CONN_CHANGED_JOIN_ROOM_SERVER_ERROR,
        HRTC_CONN_CHANGED_SFU_BREAKDOWN,
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_FAILED,
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_RETRY,
        HRTC_CONN_CHANGED_JOIN_ROOM_AUTH_CLOCK_SYNC,
        HRTC_CONN_CHANGED_JOIN_ROOM_URL_NOT_RIGHT,
        HRTC_CONN_CHANGED_JOIN_ROOM_SERVICE_UNREACHABLE,
        HRTC_CONN_CHANGED_INTERNAL_ERROR,
        HRTC_CONN_CHANGED_KICKED_OFF,
        HRTC_CONN_CHANGED_SIGNATURE_EXPIRED,
        HRTC_CONN_CHANGED_USER_REMOVED,
        HRTC_CONN_CHANGED_ROOM_DISMISSED,
        HRTC_CONN_CHANGED_REGION_NOT_COVERED;
    }

    public enum HRTCOrientationMode {
        HRTC_ORIENTATION_MODE_PORTRAIT,
        HRTC_ORIENTATION_MODE_LANDSCAPE,
        HRTC_ORIENTATION_MODE_SENSOR_LANDSCAPE,
        HRTC_ORIENTATION_MODE_SENSOR,
        HRTC_ORIENTATION_MODE_PORTRAIT_FIXED,
        HRTC_ORIENTATION_MODE_ADAPTIVE,
        HRTC_ORIENTATION_MODE_EXTERN;
    }

    public enum HRTCAudioRoute {
        HRTC_AUDIO_ROUTE_SPEAKER,
        HRTC_AUDIO_ROUTE_BLUETOOTH,
        HRTC_AUDIO_ROUTE_RECEIVER,
        HRTC_AUDIO_ROUTE_HEADSET;
    }

    /**
     * Only one constant, so values() has length 1 and its only ordinal is 0.
     */
    public enum HRTCAudioFrameType {
        HRTC_AUDIO_FRAME_TYPE_PCM16;
    }

    /**
     * Each constant carries a number separate from its ordinal: RGBA has ordinal 1 but getNumVal
     * returns 3, and 2D has ordinal 2 but returns 5. Only YUV420P has the same value both ways, 0,
     * so code that needs these numbers must call getNumVal rather than ordinal().
     */
    public enum HRTCVideoFrameFormat {
        HRTC_VIDEO_FRAME_FORMAT_YUV420P(0),
        HRTC_VIDEO_FRAME_FORMAT_RGBA(3),
        HRTC_VIDEO_IMAGE_FORMAT_2D(5);
        /**
         * Set once for each constant by the constructor; no method in this enum writes it again.
         */
        private int numVal;

        /**
         * Enum constructors are implicitly private, so the three constants declared above are its
         * only callers.
         */
        HRTCVideoFrameFormat(int num) {
            numVal = num;
        }

        /**
         * Returns the number given in the constant's declaration, for example 0 for YUV420P.
         */
        public int getNumVal() {
            return numVal;
        }
    }

    public enum HRTCRotationType {
        HRTC_ROTATION_TYPE_0,
        HRTC_ROTATION_TYPE_90,
        HRTC_ROTATION_TYPE_180,
        HRTC_ROTATION_TYPE_270;
    }

    /**
     * Twelve leave reasons, ordinals 0 to 11 in declaration order, with USER_LEAVE_ROOM at 0.
     */
    public enum HRTCLeaveReason {
        HRTC_LEAVE_REASON_USER_LEAVE_ROOM,
        HRTC_LEAVE_REASON_SERVER_ERROR,
        HRTC_LEAVE_REASON_BREAKDOWN,
        HRTC_LEAVE_REASON_SERVICE_UNREACHABLE,
        HRTC_LEAVE_REASON_INTERNAL_ERROR,
        HRTC_LEAVE_REASON_KICKED_OFF,
        HRTC_LEAVE_REASON_SIGNATURE_EXPIRED,
        HRTC_LEAVE_REASON_RECONNECT_FAILED,
        HRTC_LEAVE_REASON_NETWOKT_TEST,
        HRTC_LEAVE_REASON_USER_REMOVED,
        HRTC_LEAVE_REASON_ROOM_DISMISSED,
        HRTC_LEAVE_REASON_REGION_NOT_COVERED;
    }

    public enum HRTCRemoteAudioStreamState {
        HRTC_REMOTE_AUDIO_STATE_STOPPED,
        HRTC_REMOTE_AUDIO_STATE_STARTING;
    }

    public enum HRTCRemoteAudioStreamStateReason {
        HRTC_REMOTE_AUDIO_REASON_REMOTE_OFFLINE,
        HRTC_REMOTE_AUDIO_REASON_REMOTE_MUTED,
        HRTC_REMOTE_AUDIO_REASON_REMOTE_UNMUTED;
    }

    public enum HRTCRemoteVideoStreamState {
        HRTC_REMOTE_VIDEO_STATE_STOPPED,
        HRTC_REMOTE_VIDEO_STATE_STARTING;
    }

    public enum HRTCRemoteVideoStreamStateReason {
        HRTC_REMOTE_VIDEO_REASON_REMOTE_OFFLINE,
        HRTC_REMOTE_VIDEO_REASON_REMOTE_MUTED,
        HRTC_REMOTE_VIDEO_REASON_REMOTE_UNMUTED,
        HRTC_REMOTE_VIDEO_REASON_LOCAL_MUTED,
        HRTC_REMOTE_VIDEO_REASON_LOCAL_UNMUTED;
    }

    public enum HRTCLocalAudioStreamState {
        HRTC_LOCAL_AUDIO_STATE_STOPPED,
        HRTC_LOCAL_AUDIO_STATE_RECORDING,
        HRTC_LOCAL_AUDIO_STATE_FAILED;
    }

    /**
     * Twelve reasons; ERROR_OK sits at ordinal 0, so a check on the ordinal alone tells the first
     * constant apart from the eleven after it.
     */
    public enum HRTCLocalAudioStreamStateReason {
        HRTC_LOCAL_AUDIO_REASON_ERROR_OK,
        HRTC_LOCAL_AUDIO_REASON_ERROR_FAILURE,
        HRTC_LOCAL_AUDIO_REASON_ERROR_RECORD_FAILURE,
        HRTC_LOCAL_AUDIO_REASON_ERROR_STOP_FAILURE,
        HRTC_LOCAL_AUDIO_REASON_ERROR_ACCESS_DENIED,
        HRTC_LOCAL_AUDIO_REASON_ERROR_ON_EXCLUSIVE_MODE,
        HRTC_LOCAL_AUDIO_REASON_ERROR_ENDPOINT_CREATE_FAILED,
        HRTC_LOCAL_AUDIO_REASON_ERROR_MMSYSERR_INVALPARAM,
        HRTC_LOCAL_AUDIO_REASON_ERROR_MMSYSERR_NODRIVER,
        HRTC_LOCAL_AUDIO_REASON_ERROR_AUDIO_SERVER_NOT_RUNNING,
        HRTC_LOCAL_AUDIO_REASON_ERROR_NO_DEVICE,
        HRTC_LOCAL_AUDIO_REASON_ERROR_RESTART_FAILED;
    }

    public enum HRTCLocalVideoStreamState {
        HRTC_LOCAL_VIDEO_STATE_STOPPED,
        HRTC_LOCAL_VIDEO_STATE_CAPTURING,
        HRTC_LOCAL_VIDEO_STATE_FAILED;
    }

    /**
     * Ten reasons, with ERROR_OK at ordinal 0 and CAPTURE_DEVICE_DISCONNECTED at 9.
     */
    public enum HRTCLocalVideoStreamStateReason {
        HRTC_LOCAL_VIDEO_REASON_ERROR_OK,
        HRTC_LOCAL_VIDEO_REASON_ERROR_FAILURE,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_FAILURE,
        HRTC_LOCAL_VIDEO_REASON_ERROR_STOP_FAILURE,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_DEVICE_NO_PERMISSION,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_DEVICE_BUSY,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_APP_IN_BACKGROUND,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_OPEN_CAMERA_FAILED,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_MULTIPLE_FOREGROUND_APP,
        HRTC_LOCAL_VIDEO_REASON_ERROR_CAPTURE_DEVICE_DISCONNECTED;
    }

    public enum HRTCCameraDirection {
        HRTC_CAMERA_REAR, HRTC_CAMERA_FRONT;
    }

    public enum HRTCVideoMirrorType {
        HRTC_VIDEO_MIRROR_TYPE_AUTO,
        HRTC_VIDEO_MIRROR_TYPE_ENABLE,
        HRTC_VIDEO_MIRROR_TYPE_DISABLE;
    }

    public enum HRTCNetworkTestState {
        HRTC_NETWORK_TEST_OK, HRTC_NETWORK_TEST_FAIL;
    }

    /**
     * The trailing comments give each constant's ordinal, 0 for UNKNOWN up to 5 for VBAD; they
     * stay true only while this declaration order is kept.
     */
    public enum HRTCNetworkQualityLevel {
        HRTC_NETWORK_QUALITY_UNKNOWN,//  0
        HRTC_NETWORK_QUALITY_EXCELLENT,//  1
        HRTC_NETWORK_QUALITY_GOOD,//  2
        HRTC_NETWORK_QUALITY_POOR,//  3
        HRTC_NETWORK_QUALITY_BAD,//  4
        HRTC_NETWORK_QUALITY_VBAD;//  5
    }

    /**
     * The comma after the last constant is legal Java and adds no value, so values() still returns
     * two entries, NONE at 0 and CONST_RATIO at 1.
     */
    public enum HRTCVideoEncodeResolutionMode {
        HRTC_VIDEO_ENCODE_RESOLUTION_MODE_NONE,//  0
        HRTC_VIDEO_ENCODE_RESOLUTION_MODE_CONST_RATIO,//  1
    }

    /**
     * As above, the trailing comma adds nothing: there are three constants, with TOPN_OF_ALL at
     * ordinal 0 and TOP_THREE at 2.
     */
    public enum HRTCRemoteAudioMode {
        RTC_REMOTE_AUDIO_TOPN_OF_ALL,
        RTC_REMOTE_AUDIO_SUBSCRIBED,
        RTC_REMOTE_AUDIO_TOP_THREE,
    }

    public enum HRTCMediaConnStateTypes {
        HRTC_MEDIA_CONN_CONNECTED,
        HRTC_MEDIA_CONN_FAILED;
    }

    public enum HRTCMediaConnChangeReason {
        HRTC_MEDIA_CONN_CHANGED_CONNECTED,
        HRTC_MEDIA_CONN_CHANGED_NAT_FAILED;
    }

    /**
     * Ten states in this order, OPEN_COMPLETED at 0 through STATE_UNKNOWN at 9; POSITION_UPDATE
     * sits at 8 among the states rather than in a separate type.
     */
    public enum HRTCAudioFileState {
        HRTC_AUDIO_FILE_OPEN_COMPLETED,
        HRTC_AUDIO_FILE_OPENING,
        HRTC_AUDIO_FILE_IDLE,
        HRTC_AUDIO_FILE_PLAYING,
        HRTC_AUDIO_FILE_PLAY_COMPLETED,
        HRTC_AUDIO_FILE_PAUSED,
        HRTC_AUDIO_FILE_STOPPED,
        HRTC_AUDIO_FILE_FAILED,
        HRTC_AUDIO_FILE_POSITION_UPDATE,
        HRTC_AUDIO_FILE_STATE_UNKNOWN;
    }

    /**
     * Fourteen reasons, NONE at ordinal 0 and UNKNOWN last at 13.
     */
    public enum HRTCAudioFileReason {
        HRTC_AUDIO_FILE_REASON_NONE,
        HRTC_AUDIO_FILE_REASON_URL_NOT_FOUND,
        HRTC_AUDIO_FILE_REASON_CODEC_NOT_SUPPORTED,
        HRTC_AUDIO_FILE_REASON_INVALID_ARGUMENTS,
        HRTC_AUDIO_FILE_REASON_SRC_BUFFER_UNDERFLOW,
        HRTC_AUDIO_FILE_REASON_INTERNAL,
        HRTC_AUDIO_FILE_REASON_INVALID_STATE,
        HRTC_AUDIO_FILE_REASON_NO_RESOURCE,
        HRTC_AUDIO_FILE_REASON_OBJ_NOT_INITIALIZED,
        HRTC_AUDIO_FILE_REASON_INVALID_CONNECTION_STATE,
        HRTC_AUDIO_FILE_REASON_UNKNOWN_STREAM_TYPE,
        HRTC_AUDIO_FILE_REASON_VIDEO_RENDER_FAILED,
        HRTC_AUDIO_FILE_REASON_INVALID_MEDIA_SOURCE,
        HRTC_AUDIO_FILE_REASON_UNKNOWN;
    }

    /**
     * Eight area codes; GLOB comes first at ordinal 0 and AS last at 7.
     */
    public enum HRTCAreaCode {
        HRTC_AREA_CODE_GLOB,//设置全局，表示全球
        HRTC_AREA_CODE_CN,//设置中国
        HRTC_AREA_CODE_NA,//设置北美
        HRTC_AREA_CODE_SA,//设置南美
        HRTC_AREA_CODE_EU,//设置欧洲
        HRTC_AREA_CODE_SEA,//设置东南亚
        HRTC_AREA_CODE_AF,//设置非洲
        HRTC_AREA_CODE_AS;//设置亚洲
    }

    /**
     * Two levels, DEFAULT at ordinal 0 and LEVEL_1 at 1; the list needs no terminating semicolon
     * because no members follow.
     */
    public enum HRTCAudioQualityLevel {
        HRTC_AUDIO_QUALITY_LEVEL_DEFAULT,
        HRTC_AUDIO_QUALITY_LEVEL_1
    }

    public enum HRTCAudioSceneType {
        HRTC_AUDIO_SCENE_DEFAULT,
        HRTC_AUDIO_SCENE_MUSIC
    }

    /**
     * Only one constant, so any variable of this type holds either this value or null.
     */
    public enum HRTCAudioOperateMode {
        HRTC_AUDIO_OPERATE_READ_AND_WRITE;
    }

    public enum HRTCMediaDirection {
        HRTC_MEDIA_LOCAL,
        HRTC_MEDIA_REMOTE;
    }

    /**
     * Eight device types, OUTPUT_EARPIECE at ordinal 0 through SPEAKER at 7.
     */
    public enum HRTCDeviceType {
        HRTC_DEVICE_TYPE_OUTPUT_EARPIECE,
        HRTC_DEVICE_TYPE_INPUT,
        HRTC_DEVICE_TYPE_CAMERA,
        HRTC_DEVICE_TYPE_WITH_MIC,
        HRTC_DEVICE_TYPE_NO_MIC,
        HRTC_DEVICE_TYPE_EXTERNAL_MIC,
        HRTC_DEVICE_TYPE_BLUETOOTH,
        HRTC_DEVICE_TYPE_SPEAKER;
    }

}
