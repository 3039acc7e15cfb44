package com.huawei.rtc.hianalytics.model;

/**
 * Class MemoryInfo
 */
public final class MemoryInfo {
    /**
     * device total mem
     */
    public long totalMem = 0;

    /**
     * device avail mem
     */
    public long availableMem = 0;

    /**
     * app total mem
     */
    public long appTotalMem = 0;

    /**
     * app native mem
     */
    public long appNativeMem = 0;

    /**
     * get app mem ratio
     *
     * @return app mem ratio
     */
    public float getAppMemRatio() {
        if (totalMem == 0) {
            return 0.0f;
        }

        float ratio = appTotalMem * 100.0f / totalMem;

        return ratio;
    }

    /**
     * get device mem ratio
     *
     * @return device mem ratio
     */
    public float getDeviceMemRatio() {
        if (totalMem == 0) {
            return 0.0f;
        }

        float ratio = 100.0f - availableMem * 100.0f / totalMem;

        return ratio;
    }

    @Override
    public String toString() {
        return "MemoryInfo{"
                + "totalMem=" + totalMem
                + ", availableMem=" + availableMem
                + ", appTotalMem=" + appTotalMem
                + ", appNativeMem=" + appNativeMem
                + '}';
    }
}
