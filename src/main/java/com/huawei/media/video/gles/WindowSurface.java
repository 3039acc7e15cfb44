/*
 * Wraps a Surface in an EGL window surface of the given EglCore, and passes making it current,
 * size queries, presentation times and buffer swaps on to that core.
 */
package com.huawei.media.video.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over a Surface, such as a view's or an encoder's input.
 */
public class WindowSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    /**
     * When true, release also releases the Surface itself.
     */
    private final boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        // The EGL surface is destroyed before the Surface it draws into. Afterwards neither field
        // holds a surface.
        eglCore.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
