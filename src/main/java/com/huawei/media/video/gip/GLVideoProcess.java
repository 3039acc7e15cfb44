package com.huawei.media.video.gip;

/**
 * A frame processor running a filter chain on its own GL thread.
 */
public interface GLVideoProcess {
    /**
     * Called on the GL thread to build, tear down and rebuild the filter chain.
     */
    interface Callback extends GLFilter.FilterProcessEndCallback {
        void onCreateFilters();

        void onDestroyFilters();

        void onResettingFilters();
    }

    void processNV21(byte[] data, int dataLength);
}
