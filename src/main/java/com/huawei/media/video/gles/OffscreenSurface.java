package com.huawei.media.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL pbuffer surface, to have a current context before any window exists.
 */
public class OffscreenSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public void release() {
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
