package com.huawei.media.video.gip;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters run on the GL thread: each draws into its own frame buffer, whose texture is
 * the next filter's input. The last filter reports the result to the process end callback.
 */
public class GLFiltersRunner {
    private final int width;
    private final int height;
    private final List<GLFilter> filters = new ArrayList<>();
    private final List<GLFrameBuffer> frameBuffers = new ArrayList<>();
    private GLFilter.FilterProcessEndCallback processEndCallback = null;

    public GLFiltersRunner(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addFilter(GLFilter filter) {
        filter.initialize(width, height);
        filters.add(filter);
    }

    public List<GLFilter> getFilters() {
        return filters;
    }

    public GLFilter getFirstFilter() {
        return filters.isEmpty() ? null : filters.get(0);
    }

    public GLFilter getLastFilter() {
        return filters.isEmpty() ? null : filters.get(filters.size() - 1);
    }

    public void setProcessEndCallback(GLFilter.FilterProcessEndCallback callback) {
        processEndCallback = callback;
    }

    public void process(int[] textures) {
        int[] input = textures;
        for (int i = 0; i < filters.size(); i++) {
            GLFilter filter = filters.get(i);
            filter.setProcessEndCallback(i == filters.size() - 1 ? processEndCallback : null);
            input = filter.process(input, frameBufferOf(i, filter.getOutputTexWidth(), filter.getOutputTexHeight()));
        }
    }

    /**
     * Frame buffers are made on first use, on the GL thread, and made again when a filter's
     * output size has changed.
     */
    private GLFrameBuffer frameBufferOf(int index, int fbWidth, int fbHeight) {
        if (index == frameBuffers.size()) {
            frameBuffers.add(new GLFrameBuffer(fbWidth, fbHeight));
        }
        GLFrameBuffer frameBuffer = frameBuffers.get(index);
        if (frameBuffer.getWidth() != fbWidth || frameBuffer.getHeight() != fbHeight) {
            frameBuffer.destroy();
            frameBuffer = new GLFrameBuffer(fbWidth, fbHeight);
            frameBuffers.set(index, frameBuffer);
        }
        return frameBuffer;
    }

    public void destroy() {
        for (GLFrameBuffer frameBuffer : frameBuffers) {
            frameBuffer.destroy();
        }
        frameBuffers.clear();
        for (GLFilter filter : filters) {
            filter.destroy();
        }
    }
}
