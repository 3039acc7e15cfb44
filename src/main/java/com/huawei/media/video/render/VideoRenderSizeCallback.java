package com.huawei.media.video.render;

/**
 * Told the size of a renderer's surface whenever it changes.
 */
public interface VideoRenderSizeCallback {
    void onRenderSizeChanged(int width, int height);
}
