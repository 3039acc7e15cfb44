/*
 * Wraps the choice of video capture output format, either raw YUV data or an Android texture. It
 * is set at construction and can be changed later.
 */
package com.huawei.rtc.models;

public class HRTCVideoCapParam {

    public enum HRTCCaptureDataType{
        /**
         * 默认格式。 YUV格式输出
         */
        HRTC_CAPTURE_RAWDATA,
        /**
         * Android Texture格式
         */
        HRTC_CAPTURE_ANDROID_TEXTURE,
    }

    //视频采集数据格式
    private HRTCVideoCapParam.HRTCCaptureDataType captureDataType;

    /**
     * Any constant, or null, is stored exactly as given; no default format is substituted here.
     */
    public HRTCVideoCapParam(HRTCVideoCapParam.HRTCCaptureDataType captureDataType) {
        this.captureDataType = captureDataType;
    }

    public HRTCVideoCapParam.HRTCCaptureDataType getCaptureDataType() {
        return captureDataType;
    }

    public void setCaptureDataType(HRTCVideoCapParam.HRTCCaptureDataType captureDataType) {
        this.captureDataType = captureDataType;
    }
}
