package com.huawei.rtc.hianalytics.qoe;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.huawei.rtc.hianalytics.model.MemoryInfo;

/**
 * Class HwRtcSystemManager: memory of the device and of this app, in bytes.
 */
public class HwRtcSystemManager {
    /**
     * 获取内存信息
     *
     * @param context 上下文
     * @return 内存信息
     */
    public static MemoryInfo getMemoryInfo(Context context) {
        MemoryInfo info = new MemoryInfo();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo deviceMemory = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(deviceMemory);
        info.totalMem = deviceMemory.totalMem;
        info.availableMem = deviceMemory.availMem;
        // PSS comes in kilobytes.
        Debug.MemoryInfo[] appMemory = manager.getProcessMemoryInfo(new int[] {Process.myPid()});
        info.appTotalMem = appMemory[0].getTotalPss() * 1024L;
        info.appNativeMem = Debug.getNativeHeapAllocatedSize();
        return info;
    }
}
