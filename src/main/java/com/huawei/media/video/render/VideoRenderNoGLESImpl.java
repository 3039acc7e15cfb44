/*
 * Renders RGB_565 video frames onto a SurfaceView through its Canvas, without OpenGL ES. The
 * caller first creates a bitmap or a direct byte buffer sized to the frame, fills it, and then
 * calls drawByteBuffer or drawBitmap, which scales srcRect of the bitmap into dstRect of the
 * surface. setSurfaceViewDisplayParas derives both rectangles from the frame size, the surface
 * size and the display type, so the picture is letterboxed, cropped or stretched. The
 * SurfaceHolder callbacks keep the surface size and validity current, and a lock keeps drawing and
 * surface destruction from overlapping. When MediaCodec preview is enabled, every method returns
 * at once and nothing is drawn here.
 */
package com.huawei.media.video.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.media.video.LogFile;
import com.huawei.media.video.LogUtils;
import com.huawei.media.video.ViERenderer;
import com.huawei.media.video.VideoRenderNoGLES;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each public drawing or setup method checks isMediaCodecPreviewEnable first, because in that mode
 * surfaceHolder is never assigned.
 */
public class VideoRenderNoGLESImpl implements VideoRenderNoGLES, SurfaceHolder.Callback {
    /**
     * 绘制与surfaceDestroyed之间共用的锁
     */
    private static final ReentrantLock surfaceHolderSysLock = new ReentrantLock();
    /**设备的制造厂商*/
    private static final String MANUFATURER = Build.MANUFACTURER;
    
    /**
     * Frame bitmap in RGB_565, two bytes per pixel; drawBitmap and drawBlack do nothing until it
     * exists.
     */
    private Bitmap bitmap = null;
    
    /**
     * Direct buffer the caller writes frame pixels into; its size matches the bitmap so
     * copyPixelsFromBuffer can fill the whole bitmap.
     */
    private ByteBuffer byteBuffer = null;
    private SurfaceHolder surfaceHolder;
    /**
     * Volatile because surface callbacks and the drawing thread read and write it from different
     * threads.
     */
    private volatile boolean isSurfaceValid = true;
    /**
     * Part of the bitmap that is drawn; the clipping mode narrows it to crop the frame.
     */
    private Rect srcRect = new Rect();
    /**
     * Part of the surface that is drawn to, in pixels, recomputed from the four scale fields
     * below.
     */
    private Rect dstRect = new Rect();
    private static final int DISPLAY_BORDER = 0;
    private static final int DISPLAY_CLIPPING = 1;
    private static final int DISPLAY_NONE = 2;
    /**
     * Starts at DISPLAY_NONE, so the whole frame is stretched over dstRect until setCoordinates
     * passes another type.
     */
    private int displayType = DISPLAY_NONE;

    /**
     * 创建bitmap或bytebuffer之后设置为true
     */
    private boolean creatNativeFlag = false;
    /**
     * Frame size in pixels, set only by createByteBuffer; zero makes setSurfaceViewDisplayParas
     * return without change.
     */
    private int dataWidth = 0;
    private int dataHeight = 0;
    
    /**目的高度值*/
    private int dstHeight = 0;
    
    /**目的宽度值*/
    private int dstWidth = 0;

    /**
     * Fractions of the surface size, kept so surfaceChanged can rebuild dstRect for a new size;
     * the defaults 0 and 1 cover the full surface.
     */
    private float dstLeftScale = 0;
    private float dstRightScale = 1;
    private float dstTopScale = 0;
    private float dstBottomScale = 1;
    
    private boolean isMediaCodecPreviewEnable = false;
 
    public VideoRenderNoGLESImpl(SurfaceView view) {
        LogUtils.i("hme-video", "enter video render(NO GLES) create !");
        
        // Read once here; the mode cannot change for the lifetime of this renderer.
        isMediaCodecPreviewEnable = ViERenderer.getRemoteRenderUseMediaCodecPreview();
        if(isMediaCodecPreviewEnable){
            LogUtils.d("hme-video", "not need display by this, use mediacodec  decoder with surface display");
            return;
        }
        
        surfaceHolder = view.getHolder();
        if(null == surfaceHolder){
        	return;
        }
        
        // Locks the canvas only to read the current surface frame as the first dstRect, then posts
        // it back unchanged.
        Canvas canvas = surfaceHolder.lockCanvas();
        if (null != canvas) {
            Rect rect = surfaceHolder.getSurfaceFrame();
            if (rect != null) {
                dstRect.set(rect);
                
                dstHeight = dstRect.bottom - dstRect.top;
                dstWidth = dstRect.right - dstRect.left;
                
            }
            
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
        
        // An empty srcRect means nothing is taken from a bitmap until createBitmap or
        // createByteBuffer sets the frame size.
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = 0;
        srcRect.right = 0;
        
        creatNativeFlag = false;
        // 监听surface的创建、变化和销毁
        surfaceHolder.addCallback(this);
        LogUtils.d("hme-video", "leave video render(NO GLES) !");
    }
    
    @Override
    public Bitmap createBitmap(int width, int height) {
        if(isMediaCodecPreviewEnable){
            return null;
        }

        // Only the first creation raises the calling thread to display priority; later
        // re-creations with a new size skip it.
        if (null == bitmap) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            } catch (Exception e) {
                LogUtils.e("Logerr", "IOException");
            }
        }
        // Replaces any earlier bitmap, and srcRect is reset to the full new frame, but dataWidth
        // and dataHeight are left unchanged.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = height;
        srcRect.right = width;
        
        creatNativeFlag = true;
        
        return bitmap;
    }

    @Override
    public ByteBuffer createByteBuffer(int width, int height) {
        if(isMediaCodecPreviewEnable){
            return null;
        }

        if (null == bitmap) {
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            } catch (Exception e) {
                LogUtils.e("Logerr", "IOException");
            }
        }
        try{
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Two bytes per pixel for RGB_565; for example 640x480 gives 614400 bytes.
            byteBuffer = ByteBuffer.allocateDirect(width * height * 2);
            srcRect.top = 0;
            srcRect.bottom = height;
            srcRect.left = 0;
            srcRect.right = width;
            creatNativeFlag = true;
            dataWidth = width;
            dataHeight = height;
            // Re-derives the rectangles now that the frame size is known.
            setSurfaceViewDisplayParas();
        }catch(RuntimeException e){
            LogUtils.e("hme-video", "Failed to createByteBuffer RuntimeException");
            // On any failure both buffers are cleared, so null is returned and drawByteBuffer
            // becomes a no-op.
            bitmap = null;
            byteBuffer = null;
        }catch(Exception e){
            LogUtils.e("hme-video", "Failed to createByteBuffer");
            bitmap = null;
            byteBuffer = null;
        }
        return byteBuffer;
    }

    @Override
    public void drawBitmap() {
        if(isMediaCodecPreviewEnable){
            return;
        }

        if (null == bitmap) {
            return;
        }

        // 绘制时加锁，避免与surfaceDestroyed同时操作surfaceholder
        surfaceHolderSysLock.lock();
        try
        {
            // Checked under the lock, so once surfaceDestroyed has cleared the flag no new canvas
            // is locked on the destroyed surface.
            if (!isSurfaceValid) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // Scales the srcRect part of the frame into dstRect; surface pixels outside
                // dstRect are not painted here.
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        finally
        {
            surfaceHolderSysLock.unlock();
        }
    }
    
    /**
     * 填充黑色
     */
    public void drawBlack(){
        if(isMediaCodecPreviewEnable){
            return;
        }

        if (null == bitmap) {
            return;
        }
        
        surfaceHolderSysLock.lock();
        try
        {
            if (!isSurfaceValid) {
                return;
            }
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // Fills the whole canvas, not just dstRect, so the margins left around a
                // letterboxed picture appear black.
                canvas.drawColor(Color.BLACK);
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        finally
        {
            surfaceHolderSysLock.unlock();
        }
    }

    @Override
    public void drawByteBuffer() {
        if(isMediaCodecPreviewEnable){
            return;
        }

        if (null == byteBuffer) {
            return;
        }
        
        // Sets the position back to zero so the whole buffer is copied, whatever position the
        // caller left it at.
        byteBuffer.rewind();
        bitmap.copyPixelsFromBuffer(byteBuffer);
        drawBitmap();
    }

    @Override
    public void removeCallback() {
        if (null != surfaceHolder) {
            surfaceHolder.removeCallback(this);
        }
    }
  
    @Override
    public void setCoordinates(float dstLeftScale, float dstTopScale,
            float dstRightScale, float dstBottomScale, int type) {
        if(isMediaCodecPreviewEnable){
            return;
        }

        this.dstLeftScale = dstLeftScale;
        this.dstRightScale = dstRightScale;
        this.dstTopScale = dstTopScale;
        this.dstBottomScale = dstBottomScale;
        
        // Scales multiply the current surface size; with a 1920-wide surface, a left scale of
        // 0.125 gives 240.
        dstRect.left = (int) (dstLeftScale * dstWidth);
        dstRect.top = (int) (dstTopScale * dstHeight);
        dstRect.bottom =(int) (dstBottomScale * dstHeight);
        dstRect.right = (int) (dstRightScale * dstWidth);
        
        LogUtils.i("hme-video",
                new StringBuilder().append("setCoordinates + left:")
                        .append(dstRect.left).append(" top:").append(dstRect.top)
                        .append(" bottom:").append(dstRect.bottom)
                        .append(" right:").append(dstRect.right).append(" Type:")
                        .append(type).toString());
        
        // Stored only; a later call to setSurfaceViewDisplayParas uses this type to choose how to
        // fit the frame.
        displayType = type;
    }
    
    /**
     * 设置显示参数
     */
    public void setSurfaceViewDisplayParas() {
        if(isMediaCodecPreviewEnable){
            return;
        }

        float ratio = 0.0f;
        if (LogFile.isOpenLogcat()) {
            LogUtils.i("hme-video",
                    new StringBuilder()
                            .append("setSurfaceViewDisplayParas + dataWidth:")
                            .append(dataWidth).append(" dataHeight:")
                            .append(dataHeight).append(" displayType:")
                            .append(displayType).toString());
            LogUtils.i("hme-video",
                    "setSurfaceViewDisplayParas + dstWidth/dstHeight:"
                            + (float) dstWidth / dstHeight + " width/height:"
                            + (float) dataWidth / dataHeight);
        }

        // Exits before any division when the frame or the surface size is still unknown.
        if ((0 == dataWidth) || (0 == dataHeight) ||
            (0 == dstWidth) || (0 == dstHeight)) {
            return;
        }
        
        switch (displayType) {
        case DISPLAY_BORDER: {
            // 保持数据比例，在显示区域两侧留黑边
            if (((float) dstWidth / (float) dstHeight) >= ((float) dataWidth / (float) dataHeight)) {
                float tempDestWidth = (float) (dstHeight * dataWidth) / dataHeight;
                ratio = 1.0f - tempDestWidth / dstWidth;
                LogUtils.i("hme-video", "createByteBuffer + ratio:" + ratio
                        + " tempDestWidth:" + tempDestWidth + " dstWidth:" + dstWidth);
                setCoordinates(ratio / 2.0f, 0.0f, 1.0f - ratio / 2.0f, 1.0f, DISPLAY_BORDER);
            } else if (((float) dstWidth / (float) dstHeight) < ((float) dataWidth / (float) dataHeight)) {
                float tempDestHeight = (float) (dstWidth * dataHeight) / dataWidth;
                ratio = 1.0f - tempDestHeight / dstHeight;
                if (LogFile.isOpenLogcat()) {
                    LogUtils.d("hme-video",
                            new StringBuilder().append("createByteBuffer + ratio:").append(ratio)
                                    .append(" tempDestHeight:").append(tempDestHeight)
                                    .append(" dstHeight:").append(dstHeight).toString());
                }
                setCoordinates(0.0f, ratio / 2.0f, 1.0f, 1.0f - ratio / 2.0f, DISPLAY_BORDER);
            }
            // Clears the old picture from the margins, which drawBitmap no longer paints after
            // dstRect shrinks.
            drawBlack();
            drawBlack();
            drawBlack();
            break;
        }
        case DISPLAY_CLIPPING: {
            // 需要裁剪一部分数据,符合布局中的显示尺寸
            if (((float) dstWidth / (float) dstHeight) >= ((float) dataWidth / (float) dataHeight)) {
                int tempDataHeight = (int) ((float) (dstHeight * dataWidth) / dstWidth);
                srcRect.left = 0;
                srcRect.right = dataWidth;
                srcRect.top = ((dataHeight - tempDataHeight) / 2);
                srcRect.bottom = srcRect.top + tempDataHeight;
                
                LogUtils.d("hme-video",
                        new StringBuilder().append("createByteBuffer + top")
                                .append(srcRect.top).append(" bottom:")
                                .append(srcRect.bottom).toString());
            } else if (((float) dstWidth / (float) dstHeight) < ((float) dataWidth / (float) dataHeight)) {
                // Crops columns instead; e.g. surface 1080x1920, frame 640x480 gives tempDataWidth
                // 270, so columns 185 to 455 are drawn.
                int tempDataWidth = (int) ((float) (dstWidth * dataHeight) / dstHeight);
                srcRect.top = 0;
                srcRect.bottom = dataHeight;
                srcRect.left = ((dataWidth - tempDataWidth) / 2);
                srcRect.right = srcRect.left + tempDataWidth;
                
                LogUtils.d("hme-video",
                        new StringBuilder().append("createByteBuffer + left")
                                .append(srcRect.left).append(" right:")
                                .append(srcRect.right).toString());
            }
            break;
        }
        case DISPLAY_NONE: {
            // 不需要黑边显示，直接把数据显示在屏幕中
            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.bottom = dataHeight;
            srcRect.right = dataWidth;
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        if(isMediaCodecPreviewEnable){
            LogUtils.i("hme-video", "not need display by this, use mediacodec  decoder with surface display");
            return;
        }

        LogUtils.i(
                "hme-video",
                new StringBuilder().append("surfaceChanged  width:").append(width).append(" height:").append(height).append("format: ").append(format).append(" creatNativeFlag:").append(creatNativeFlag).toString());
        
        dstHeight = height;
        dstWidth = width;
        
        // Rebuilds dstRect from the stored scales, so the current fit survives a resize.
        dstRect.left = (int) (dstLeftScale * dstWidth);
        dstRect.top = (int) (dstTopScale * dstHeight);
        dstRect.bottom =(int) (dstBottomScale * dstHeight);
        dstRect.right = (int) (dstRightScale * dstWidth);
        
        // The fit is only recomputed once a frame buffer exists, because before that the frame
        // size is unknown.
        if(creatNativeFlag){
            LogUtils.i("hme-video", "before set SurfaceView DisplayParas");
            setSurfaceViewDisplayParas();
            LogUtils.i("hme-video", "after set SurfaceView DisplayParas");
        }
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(isMediaCodecPreviewEnable){
            LogUtils.d("hme-video", "surfaceCreated not need display by this, use mediacodec  decoder with surface display");
            return;
        }

        LogUtils.i("hme-video", "enter surfaceCreated  this:" + this
                + " holder:" + holder);
        
        // Set without the lock; drawing is allowed again as soon as the new surface exists.
        isSurfaceValid = true;
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(isMediaCodecPreviewEnable){
            LogUtils.d("hme-video", "surfaceDestroyed not need display by this, use mediacodec  decoder with surface display");
            return;
        }

        // 加锁，避免与drawBitmap同时操作surfaceholder
        surfaceHolderSysLock.lock();
        try
        {
            // 当surface被销毁的时候，应该避免后续对surface的操作
            LogUtils.i("hme-video", "enter surfaceDestroyed this:" + this + " holder:" + holder);
            // Cleared under the lock, so any draw that has already locked a canvas finishes before
            // this method returns.
            isSurfaceValid = false;
        }
        finally
        {
            surfaceHolderSysLock.unlock();
        }
    }
}
