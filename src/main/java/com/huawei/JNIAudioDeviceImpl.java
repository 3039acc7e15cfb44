package com.huawei;

import android.content.Context;

/**
 * The native audio device that AudioDeviceAndroid hands its device facts and events to; one
 * implementation per native audio engine (AudioDeviceAndroid.getJniType).
 */
public abstract class JNIAudioDeviceImpl {
    public abstract void Notify(int type, int parm);

    public abstract void setVision(String device, int sdkVersion, String model, String hardware);

    public abstract void setSTBDev(int fd);

    public abstract void setAndroidObjects(Context context, String logTag);
}
