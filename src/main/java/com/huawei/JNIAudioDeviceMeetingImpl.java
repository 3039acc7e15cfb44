package com.huawei;

import android.content.Context;

/**
 * The audio device of the meeting engine (jni type 1), in its native library.
 */
public class JNIAudioDeviceMeetingImpl extends JNIAudioDeviceImpl {
    @Override
    public native void Notify(int type, int parm);

    @Override
    public native void setVision(String device, int sdkVersion, String model, String hardware);

    @Override
    public native void setSTBDev(int fd);

    @Override
    public native void setAndroidObjects(Context context, String logTag);
}
