/*
 * Shows video frames on a SurfaceView by running all GL work on a separate render thread. The
 * holder callbacks start a GLThread when the surface is created, pass new sizes to it, and stop it
 * when the surface is destroyed. drawFrame posts frames that come from a texture, and reDraw posts
 * frames that the native object draws. GLThread owns the EGL context and window surface, rebuilds
 * them when the shared context id changes, and swaps renderers when a request brings a different
 * factory. Native registration goes through nativeFunctionLock, which NativeRenderer also holds
 * around its JNI calls.
 */
package com.huawei.media.video.render;

import android.content.Context;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.media.video.JNIBridge;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.gles.EglCore;
import com.huawei.media.video.gles.GLDrawerImpl;
import com.huawei.media.video.gles.GlUtil;
import com.huawei.media.video.utils.RunnableQueue;

import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of video render.
 */
public class VideoRenderGLESImpl extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Log tag used by every log call here, including the nested GLThread.
     */
    public static String TAG = "hme_engine_java";

    /**
     * Held while a texture shared with another context is drawn here or updated there.
     */
    public static ReentrantLock renderGLES20Lock = new ReentrantLock();

    // told the surface size
    public VideoRenderSizeCallback sizeCallback = null;

    // surfaceCreated state
    public boolean surfaceCreated = false;

    // openGLCreated state
    public boolean openGLCreated = false;

    // nativeFunctionsRegisted state
    public boolean nativeFunctionsRegisted = false;

    // guard for functions that uses native object
    public ReentrantLock nativeFunctionLock = new ReentrantLock();

    // guard for separated render thread
    public ReentrantLock renderThreadLock = new ReentrantLock();

    // native object
    public long lnativeObject = 0;

    // render thread
    public GLThread thread = null;

    // factory for render by native
    public RendererFactory nativeRendererFactory = new NativeRendererFactory();

    // factory for render by texture
    public RendererFactory textureRendererFactory = new TextureRendererFactory();

    /**
     * Service constructor.
     *
     * @param context Interface to activity.
     */
    public VideoRenderGLESImpl(Context context, VideoRenderSizeCallback sizeCallback, boolean debug) {
        super(context);
        this.sizeCallback = sizeCallback;

        SurfaceHolder surfaceHolder = this.getHolder();
        // With this view as its own holder callback, surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive the render thread's whole lifecycle; a null sizeCallback is
        // skipped later.
        surfaceHolder.addCallback(this);

        LogUtils.i(TAG, "create video render(GLES), holder=" + surfaceHolder);
    }

    /**
     * Interface method of the SurfaceHolder.Callback.
     *
     * @param holder Frame object.
     * @param format Pixel format.
     * @param width  Surface width, in pixels.
     * @param height Surface height, in pixels.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        LogUtils.i(TAG, "enter surfaceChanged w=" + width +
                ",h=" + height + ",holder=" + holder);
        // renderThreadLock stops surfaceDestroyed from clearing the thread while the resize is
        // posted; sizeCallback is then told outside the lock.
        renderThreadLock.lock();
        try {
            if (null != thread) {
                // GLThread stores the size at once, so a renderer it creates later starts with
                // these dimensions.
                thread.onWindowResized(width, height);
            }
        } finally {
            renderThreadLock.unlock();
        }
        if (null != sizeCallback) {
            sizeCallback.onRenderSizeChanged(width, height);
        }
        LogUtils.i(TAG, "leave surfaceChanged.");
    }

    /**
     * Interface method of the SurfaceHolder.Callback.
     *
     * @param holder Frame object.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtils.i(TAG, "enter surfaceCreated holder=" + holder);
        // NativeRenderer.onDrawFrame returns early while this flag is false.
        surfaceCreated = true;

        // start thread
        renderThreadLock.lock();
        try {
            // With an invalid surface no thread is created, so drawFrame and reDraw drop requests
            // until a later surfaceCreated.
            if (holder.getSurface().isValid()) {
                thread = new GLThread(holder);
                thread.startRunning();
            } else {
                LogUtils.d(TAG, "surfaceHolder.getSurface() is invalid");
            }
        } catch (Exception exception) {
            // An exception from creating or starting the thread is printed and not passed back to
            // the holder.
            exception.printStackTrace();
        } finally {
            renderThreadLock.unlock();
        }
        LogUtils.i(TAG, "leave surfaceCreated holder=" + holder);
    }

    /**
     * interface method of the SurfaceHolder.Callback .
     *
     * @param holder Frame object.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtils.i(TAG, "enter surfaceDestroyed holder=" + holder);
        // Cleared before stopping, so native draws still queued return without calling into native
        // code.
        surfaceCreated = false;
        renderThreadLock.lock();
        try {
            if (null != thread) {
                LogUtils.i(TAG, "stop renderThread begin");
                // The queue's stop callback, onRunnableQueueStop, releases the renderer and EGL;
                // holding renderThreadLock keeps drawFrame and reDraw from posting to the stopping
                // queue.
                thread.stopAndWaitForExit();
                // With the field null, later draw requests return early.
                thread = null;
                LogUtils.i(TAG, "stop renderThread end");
            }
        } finally {
            renderThreadLock.unlock();
        }

        LogUtils.i(TAG, "leave surfaceDestroyed holder=" + holder);
    }

    // called by the native renderer
    public void deRegisterNativeObject() {
        // The three fields are changed under the lock NativeRenderer holds, so its JNI calls never
        // see them half-cleared.
        nativeFunctionLock.lock();
        try {
            nativeFunctionsRegisted = false;
            openGLCreated = false;
            // Zero means nothing registered; NativeRenderer skips freeGlNative when it sees it.
            lnativeObject = 0;
        } finally {
            nativeFunctionLock.unlock();
        }
    }

    public void getRemoteSurface() {
    }

    public void drawFrame(
        final int texture, final boolean isOes,
        final int width, final int height,
        final int rotation,
        boolean mirrorX, boolean mirrorY,
        final long sharedContext) {
        renderThreadLock.lock();
        try {
            // With no render thread the frame is dropped, not queued.
            if (null == thread) {
                return;
            }
            // Each call makes a new input object because the runnable reads it later and must not
            // see fields written by the next frame.
            Renderer.RenderingInput renderingInput = new Renderer.RenderingInput();
            renderingInput.isOes = isOes;
            renderingInput.rotation = rotation;
            // GLThread rebuilds its EGL context whenever this differs from the id it last used;
            // zero means no shared context.
            renderingInput.sharedContext = sharedContext;
            renderingInput.texture = texture;
            renderingInput.width = width;
            renderingInput.height = height;
            renderingInput.mirrorX = mirrorX;
            renderingInput.mirrorY = mirrorY;
            // A request carrying a different factory than the current renderer's replaces that
            // renderer. Work is posted under renderThreadLock, so surfaceDestroyed cannot clear
            // the thread mid-call.
            thread.requestRender(
                textureRendererFactory,
                renderingInput
            );
        } finally {
            renderThreadLock.unlock();
        }
    }

    public void javaUpdateResFreeFlag() {
    }

    // called by the native renderer
    public void reDraw() {
        renderThreadLock.lock();
        try {
            if (null == thread) {
                return;
            }
            // The default input has sharedContext 0, so a native redraw after texture frames with
            // a nonzero shared context makes GLThread rebuild EGL without sharing.
            Renderer.RenderingInput renderingInput = new Renderer.RenderingInput();
            // If a TextureRenderer is current, this factory makes GLThread destroy it and create a
            // NativeRenderer; drawFrame does the reverse.
            thread.requestRender(
                nativeRendererFactory,
                renderingInput
            );
        } finally {
            renderThreadLock.unlock();
        }
    }

    // called by the native renderer
    public void registerNativeObject(long lnativeObject) {
        nativeFunctionLock.lock();
        try {
            // openGLCreated is left false, so the next native draw with a positive view size
            // creates native GL state first.
            this.lnativeObject = lnativeObject;
            nativeFunctionsRegisted = true;
        } finally {
            nativeFunctionLock.unlock();
        }
    }

    /**
     * Factory of renderer.
     */
    interface RendererFactory {
        /**
         * Each call must return a new renderer; GLThread keeps the factory only to compare it by
         * reference with later requests.
         */
        Renderer create();
    }

    /**
     * Render thread owning the EGL context and window surface.
     */
    static class GLThread implements RunnableQueue.Callback {
        public SurfaceHolder surfaceHolder = null;
        public EglCore eglCore = null;
        public EGLSurface eglSurface = null;
        public RunnableQueue renderThread = null;

        /**
         * Id the current EGL context was built from; it starts at 0, so the first request with a
         * nonzero id rebuilds EGL.
         */
        public long sharedContextId = 0;

        /**
         * Created on the first request, replaced when a request brings another factory, and
         * destroyed along with EGL.
         */
        public Renderer renderer = null;
        public RendererFactory rendererFactory = null;

        /**
         * Last size from surfaceChanged, written by the caller and read on the render thread when
         * a renderer is created.
         */
        public int viewWidth = 0;
        public int viewHeight = 0;

        public GLThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
            // The queue calls back into this object on start and stop, which is where EGL is built
            // and torn down.
            this.renderThread = new RunnableQueue(this);
        }

        @Override
        public void onRunnableQueueStart() {
            // sharedContextId is still 0 at first start, so the first context does not share.
            initializeEGL(sharedContextId);
        }

        @Override
        public void onRunnableQueueStop() {
            // Releases the renderer before EGL so its GL objects are freed while their context
            // still exists.
            shutdownEGL();
        }

        public void onWindowResized(final int width, final int height) {
            // Stored at once so a renderer created by a later request gets the new size even if
            // this runnable has not run yet.
            viewWidth = width;
            viewHeight = height;
            renderThread.runOnThread(new Runnable() {
                @Override
                public void run() {
                    // With no renderer yet there is nothing to tell; the stored size is applied
                    // when one is created.
                    if (null != renderer) {
                        renderer.onResize(width, height);
                    }
                }
            });
        }

        public void requestRender(final RendererFactory factory, final Renderer.RenderingInput input) {
            renderThread.runOnThread(new Runnable() {
                @Override
                public void run() {
                    // fresh egl if sharedContext changed
                    if (input.sharedContext != sharedContextId) {
                        // shutdownEGL also destroys the renderer, so the code below creates a new
                        // one for the new context. Example: frames with id 0, then id 5, tear down
                        // the unshared context and build one that shares 5.
                        shutdownEGL();
                        initializeEGL(input.sharedContext);
                    }

                    // Factories are compared by reference; the view keeps one instance of each, so
                    // the type switches only when callers switch between drawFrame and reDraw.
                    if (null != renderer && factory != rendererFactory) {
                        renderer.onDestroyed();
                        renderer = null;
                    }
                    // initialize renderer
                    if (null == renderer) {
                        renderer = factory.create();
                        rendererFactory = factory;
                        // A new renderer missed earlier onResize calls, so it is given the stored
                        // view size here.
                        renderer.onResize(viewWidth, viewHeight);
                    }
                    // Only the draw is under renderGLES20Lock, so another context cannot update
                    // the shared texture while it is sampled; swapBuffers runs after release.
                    renderGLES20Lock.lock();
                    try {
                        renderer.onDrawFrame(input);
                    } finally {
                        renderGLES20Lock.unlock();
                    }
                    // The swap happens even when NativeRenderer returned without drawing.
                    eglCore.swapBuffers(eglSurface);
                }
            });
        }

        public void startRunning() {
            this.renderThread.startThread();
        }

        public void stopAndWaitForExit() {
            this.renderThread.stopThread();
            this.renderThread.waiting(1000);//防止线程阻塞
            // Dropped so this GLThread posts no more work; surfaceDestroyed discards the GLThread
            // right after.
            this.renderThread = null;
        }

        private void initializeEGL(long sharedContextId) {
            LogUtils.i(TAG, "initialize EGL begin");
            // Any earlier renderer and EGL are released first, so calling this again never leaves
            // an old context alive.
            shutdownEGL();
            this.sharedContextId = sharedContextId;

            EGLContext ctx = null;
            // With an id of zero EglCore gets a null context and shares nothing.
            if (sharedContextId != 0) {
                ctx = GlUtil.createEGLContextFromId(sharedContextId);
            }
            eglCore = new EglCore(ctx, 1);
            // The window surface is bound to this thread's SurfaceHolder and made current, so
            // renderers can issue GL calls at once.
            eglSurface = eglCore.createWindowSurface(surfaceHolder);
            eglCore.makeCurrent(eglSurface);

            LogUtils.i(TAG, "initialize EGL success!");
        }

        private void shutdownEGL() {
            LogUtils.i(TAG, "shutdown EGL");
            // release renderer
            if (null != renderer) {
                renderer.onDestroyed();
                renderer = null;
            }
            // release EGL
            if (null != eglCore) {
                // Unbinding before releasing means neither the surface nor the context is current
                // when destroyed.
                eglCore.makeNothingCurrent();
                if (null != eglSurface) {
                    eglCore.releaseSurface(eglSurface);
                }
                eglCore.release();
                // With eglCore null, a second call skips the EGL release; eglSurface is only
                // released while eglCore is set.
                eglCore = null;
            }
        }
    }

    /**
     * Renderer of GL.
     */
    interface Renderer {
        public void onResize(int width, int height);

        public void onDestroyed();

        public void onDrawFrame(RenderingInput input);

        public static class RenderingInput {
            public boolean isOes;
            /**
             * Degrees; TextureRenderer treats only 90, 180 and 270 specially, and any other value
             * draws unrotated.
             */
            public int rotation;
            public boolean mirrorX;
            public boolean mirrorY;
            /**
             * 0 for no shared context; reDraw leaves it at 0.
             */
            public long sharedContext;
            public int texture;
            public int width;
            public int height;
        }
    }

    /**
     * Renderer by native.
     */
    class NativeRenderer implements Renderer {
        /**
         * An inner class, so it uses the view's native fields under the view's nativeFunctionLock.
         */
        public int viewWidth = 0;
        public int viewHeight = 0;

        @Override
        public void onResize(int width, int height) {
            viewWidth = width;
            viewHeight = height;

            // set 'openGLCreated' false for creating on next drawing
            nativeFunctionLock.lock();
            try {
                // Frees native GL state so onDrawFrame recreates it at the new size; skipped while
                // no native object is registered.
                if (lnativeObject != 0) {
                    JNIBridge.freeGlNative(lnativeObject);
                    openGLCreated = false;
                }
            } finally {
                nativeFunctionLock.unlock();
            }
        }

        @Override
        public void onDestroyed() {
            // The same release as onResize, run when the renderer is replaced or EGL is torn down.
            nativeFunctionLock.lock();
            try {
                if (lnativeObject != 0) {
                    JNIBridge.freeGlNative(lnativeObject);
                    openGLCreated = false;
                }
            }finally {
                nativeFunctionLock.unlock();
            }
        }

        @Override
        public void onDrawFrame(RenderingInput input) {
            nativeFunctionLock.lock();
            try {
                // Nothing is drawn until a native object is registered and the surface exists.
                if (!nativeFunctionsRegisted || !surfaceCreated) {
                    return;
                } else if (!openGLCreated && viewWidth > 0 &&
                        viewHeight > 0) {
                    // create for drawing if not created
                    int ret = JNIBridge.createOpenGLNative(lnativeObject,viewWidth, viewHeight);
                    // A nonzero result skips this frame; openGLCreated stays false, so the next
                    // frame tries again.
                    if (ret != 0) {
                        return;
                    } else {
                        openGLCreated = true;
                    }
                }

                // drawing by native
                JNIBridge.drawNative(lnativeObject);
            } finally {
                nativeFunctionLock.unlock();
            }
        }
    }

    /**
     * factory of renderer by native
     */
    class NativeRendererFactory implements RendererFactory {
        @Override
        public Renderer create() {
            // Each call gives a new NativeRenderer bound to this view's native fields.
            return new NativeRenderer();
        }
    }

    /**
     * renderer by texture
     */
    static class TextureRenderer implements Renderer {
        /**
         * Built on the first draw, since its shader depends on whether frames are OES.
         */
        public GLDrawerImpl drawer = null;
        /**
         * Quad corners in normalized device coordinates, in the order bottom-left, bottom-right,
         * top-left, top-right; updateDrawRect rewrites them in place.
         */
        public FloatBuffer drawRect = GlUtil.createFloatBuffer(new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        });

        public int viewWidth = 0;
        public int viewHeight = 0;

        /**
         * Frame size drawRect was last fitted to; 0 forces a refit on the next frame.
         */
        public int texWidth = 0;
        public int texHeight = 0;

        @Override
        public void onResize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
            texWidth = 0;
            texHeight = 0;
        }

        @Override
        public void onDestroyed() {
            if (null != drawer) {
                drawer.release();
                drawer = null;
            }
        }

        @Override
        public void onDrawFrame(RenderingInput input) {
            // The shader is chosen once from the first frame's isOes; later frames reuse this
            // drawer.
            if (null == drawer) {
                // fragment shader
                String fragmentShader
                    = "precision mediump float;\n"
                    + "uniform sampler2D tex;\n"
                    + "varying vec2 tc;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(tex, tc); \n"
                    + "}\n"
                    ;

                // External OES textures need the extension line and a samplerExternalOES uniform
                // in place of sampler2D.
                if (input.isOes == true) {
                    // extension
                    final String extension = "#extension GL_OES_EGL_image_external : require\n";
                    final String oesSampler = "uniform samplerExternalOES tex;\n";
                    fragmentShader = extension + "precision mediump float;\n"
                            + oesSampler + "varying vec2 tc;\n" + "void main() {\n"
                            + "    gl_FragColor = texture2D(tex, tc); \n" + "}\n";
                }
                drawer = new GLDrawerImpl(fragmentShader);
            }

            // vertex matrix
            float vertexMatrix[] = GLDrawerImpl.getDefaultVertexMatrix();
            // Any other rotation keeps the default matrix.
            if (90 == input.rotation) {
                vertexMatrix = GLDrawerImpl.getVertexMatrixRotate90();
            } else if (180 == input.rotation) {
                vertexMatrix = GLDrawerImpl.getVertexMatrixRotate180();
            } else if (270 == input.rotation) {
                vertexMatrix = GLDrawerImpl.getVertexMatrixRotate270();
            }

            // mirror
            vertexMatrix = vertexMatrix.clone();
            // Edits apply to a copy, not the array GLDrawerImpl returned. mirrorY negates nonzero
            // entries 0 and 1 and flips entry 2 between 0 and 1; mirrorX does the same to entries
            // 4 to 6.
            if (input.mirrorY) {
                if (vertexMatrix[0] != 0) {
                    vertexMatrix[0] = -vertexMatrix[0];
                }
                if (vertexMatrix[1] != 0) {
                    vertexMatrix[1] = -vertexMatrix[1];
                }
                if (vertexMatrix[2] != 0) {
                    vertexMatrix[2] = 0.0f;
                } else {
                    vertexMatrix[2] = 1.0f;
                }
            }
            if (input.mirrorX) {
                if (vertexMatrix[4] != 0) {
                    vertexMatrix[4] = -vertexMatrix[4];
                }
                if (vertexMatrix[5] != 0) {
                    vertexMatrix[5] = -vertexMatrix[5];
                }
                if (vertexMatrix[6] != 0) {
                    vertexMatrix[6] = 0.0f;
                } else {
                    vertexMatrix[6] = 1.0f;
                }
            }

            // Cleared to opaque black, so the bars outside a letterboxed drawRect are black.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // A change of frame size recomputes drawRect; onResize clears texWidth, so a view
            // resize does too. texWidth starts at 0, so the first frame with a nonzero size
            // always takes this path.
            if (input.width != texWidth || input.height != texHeight) {
                // updateDrawRect reads these stored sizes and the current view size.
                texWidth = input.width;
                texHeight = input.height;
                updateDrawRect(texWidth, texHeight, viewWidth, viewHeight);
                drawer.setDrawRect(drawRect);
            }
            // Both paths draw over the whole view from 0,0; only the texture target differs.
            if (input.isOes) {
                drawer.drawOES(
                    input.texture,
                    vertexMatrix,
                    viewWidth,viewHeight,
                    0, 0,
                    viewWidth, viewHeight
                );
            } else {
                drawer.draw(
                    input.texture,
                    vertexMatrix,
                    viewWidth, viewHeight,
                    0, 0,
                    viewWidth, viewHeight
                );
            }
        }

        public void updateDrawRect(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
            // Any size of zero or less leaves drawRect as it is, for example before surfaceChanged
            // has set a view size.
            if (frameWidth <= 0 || frameHeight <= 0
                    || viewWidth <= 0 || viewHeight <= 0) {
                return;
            }
            // full screen at default
            drawRect.put(0, -1.0f);
            drawRect.put(1, -1.0f);
            drawRect.put(2, 1.0f);
            drawRect.put(3, -1.0f);
            drawRect.put(4, -1.0f);
            drawRect.put(5, 1.0f);
            drawRect.put(6, 1.0f);
            drawRect.put(7, 1.0f);

            // adjust if not full screen
            if (viewWidth * frameHeight > frameWidth * viewHeight) {
                // The view is wider than the frame, so x shrinks. Example: frame 640x480, view
                // 1920x1080: 921600 > 691200, right = 691200 / 921600 = 0.75, so x spans -0.75 to
                // 0.75 with bars at the sides.
                float right = ((float)(frameWidth * viewHeight)) / (viewWidth * frameHeight);
                drawRect.put(0, -right);
                drawRect.put(2, right);
                drawRect.put(4, -right);
                drawRect.put(6, right);
            } else if (viewWidth * frameHeight < frameWidth * viewHeight) {
                // The view is taller than the frame, so y shrinks. Example: frame 1280x720, view
                // 1080x1920: top = 777600 / 2457600 ≈ 0.316. Equal ratios keep the full quad.
                float top = ((float)(viewWidth * frameHeight)) / (frameWidth * viewHeight);
                drawRect.put(1, -top);
                drawRect.put(3, -top);
                drawRect.put(5, top);
                drawRect.put(7, top);
            }
        }
    }

    /**
     * Factory of renderer by texture.
     */
    class TextureRendererFactory implements RendererFactory {
        @Override
        public Renderer create() {
            return new TextureRenderer();
        }
    }
}
