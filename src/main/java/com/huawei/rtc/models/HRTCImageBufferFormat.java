package com.huawei.rtc.models;

import com.huawei.rtc.utils.HRTCEnums;

/**
 * The form of the video frames the engine hands out: the frame format (sent by its numeric
 * value) and the buffer type (sent by ordinal). The defaults are YUV420P in a byte array.
 */
public class HRTCImageBufferFormat {
    /**
     * The two data carriers of HRTCVideoFrame.
     */
    public enum HRTCBufferType {
        HRTC_BUFFER_TYPE_BYTE_ARRAY,
        HRTC_BUFFER_TYPE_BYTE_BUFFER
    }

    private HRTCEnums.HRTCVideoFrameFormat format = HRTCEnums.HRTCVideoFrameFormat.HRTC_VIDEO_FRAME_FORMAT_YUV420P;

    private HRTCBufferType bufferType = HRTCBufferType.HRTC_BUFFER_TYPE_BYTE_ARRAY;

    public HRTCEnums.HRTCVideoFrameFormat getFormat() {
        return format;
    }

    public void setFormat(HRTCEnums.HRTCVideoFrameFormat format) {
        this.format = format;
    }

    public HRTCBufferType getBufferType() {
        return bufferType;
    }

    public void setBufferType(HRTCBufferType bufferType) {
        this.bufferType = bufferType;
    }
}
