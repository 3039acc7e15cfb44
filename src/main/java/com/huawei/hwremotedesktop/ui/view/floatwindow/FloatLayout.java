/*
 * Lets the user drag a frame layout, hosted in its own WindowManager window, around the screen and
 * snaps it to a side when released. attachWindow must run before any touch arrives, because it
 * supplies the layout params, window manager, root view and the two child views the touch code
 * dereferences. dispatchTouchEvent moves the window by raw-coordinate deltas on each move. On
 * release it picks a side, records it, starts snapToEdge and stores the position as fractions of
 * screen size. onInterceptTouchEvent takes the gesture from children once the finger travels more
 * than 5 pixels, dimming the float view and showing the touched ball.
 */
package com.huawei.hwremotedesktop.ui.view.floatwindow;

import app.base.util.AppUtils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import base.common.core.helper.widget.floating.SnapAnimatorListener;

import com.huawei.hwremotedesktop.R;

public class FloatLayout extends FrameLayout {
    
    public Context context;
    
    public View rootView;
    
    public View floatView;

    public WindowManager.LayoutParams layoutParams;

    public WindowManager windowManager;

    /**
     * Reusable buffer that snapToEdge fills from getLocationOnScreen.
     */
    public int[] screenLocation = new int[2];

    /**
     * Raw down position used only for the 5-pixel interception threshold.
     */
    public float interceptDownX;

    public float interceptDownY;

    public boolean intercepting = false;

    /**
     * current x ratio in screen width
     */
    public float curXWeight = 0;

    /**
     * current y ratio in screen height
     */
    public float curYWeight = 0;

    /**
     * Starts true and is set again on every drag release, false when the window's center ended
     * past half the screen width.
     */
    public boolean onLeftSide = true;

    public ImageView touchedBall;

    public FloatLayout(Context context) {
        super(context);
    }

    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * get the window root view of a float layout
     *
     * @param layout float layout
     * @return window root view
     */
    public static View getWindowView(FloatLayout layout) {
        // Returns the root view passed to attachWindow, null before that call.
        return layout.rootView;
    }

    /**
     * attach window
     *
     * @param layoutParams WindowManager LayoutParams
     * @param windowManager windowManager
     * @param rootView rootView
     */
    public void attachWindow(WindowManager.LayoutParams layoutParams, WindowManager windowManager, View rootView) {
        this.context = getContext();
        this.layoutParams = layoutParams;
        this.windowManager = windowManager;
        this.rootView = rootView;
        // setBallActive dereferences floatView and touchedBall, so the root view must contain both
        // ids.
        floatView = this.rootView.findViewById(R.id.float_view);
        touchedBall = this.rootView.findViewById(R.id.iv_touched_ball);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null) {
            // A null event is reported as intercepted.
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                intercepting = false;
                interceptDownX = event.getRawX();
                interceptDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Threshold of 5 raw pixels on either axis; e.g. down at (100,100) and move to
                // (104,106) gives a y difference of 6, so the gesture is intercepted.
                if (Math.abs(interceptDownX - event.getRawX()) > 5 || Math.abs(interceptDownY - event.getRawY()) > 5) {
                    intercepting = true;
                    // Left margin that centers the ball on the touch x in local coordinates; e.g.
                    // x 200 and ball width 40 give margin 180.
                    setBallActive(true, (int) (event.getX() - touchedBall.getWidth() / 2));
                } else {
                    intercepting = false;
                }
                break;
            default:
                break;
        }
        // Returning true makes Android cancel the children's gesture and route the rest to this
        // layout; otherwise the default decision applies.
        return intercepting ? intercepting : super.onInterceptTouchEvent(event);
    }

    public boolean isDragging;

    public int prevRawX;

    public int prevRawY;

    public int rawX;

    public int rawY;

    public int downRawX;

    public int downRawY;

    public int upRawX;

    public int upRawY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }
        int action = event.getAction();
        if (!isEnabled()) {
            // A disabled layout consumes every event without moving the window or reaching
            // children.
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                prevRawX = (int) event.getRawX();
                prevRawY = (int) event.getRawY();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = (int) event.getRawX();
                rawY = (int) event.getRawY();
                // Moves by the delta since the previous event, not since the down point; e.g.
                // prevRawX 300 and rawX 310 add 10 to layoutParams.x.
                layoutParams.x += (rawX - prevRawX);
                layoutParams.y += (rawY - prevRawY);
                windowManager.updateViewLayout(rootView, layoutParams);
                prevRawX = rawX;
                prevRawY = rawY;
                break;
            case MotionEvent.ACTION_UP:
                upRawX = (int) event.getRawX();
                upRawY = (int) event.getRawY();
                // Any 1-pixel difference between down and up counts as a drag; a tap with no
                // movement leaves the window where it is.
                if (Math.abs(downRawX - upRawX) >= 1 || Math.abs(downRawY - upRawY) >= 1) {
                    isDragging = true;
                }
                if (isDragging) {
                    setBallActive(false, 0);
                    int viewLeft = getParamX();
                    // viewRight here holds the window's horizontal center: left x plus half the
                    // root view's width.
                    int viewRight = viewLeft + rootView.getWidth() / 2;
                    // Example: screen 1080, root width 200, x 500 gives center 600, above 540, so
                    // the window goes to the right side at 1080 minus 200 minus the margin_x_space
                    // value passed through dpToPx.
                    if ((float) viewRight > AppUtils.getScreenWidth(context) / 2) {
                        viewRight = AppUtils.getScreenWidth(context) - rootView.getWidth() - AppUtils.dpToPx(context,
                            (int) context.getResources().getDimension(R.dimen.margin_x_space));
                        layoutParams.x = viewRight;
                        // snapToEdge computes its own target from the root view's screen location
                        // and animates layoutParams.x there, overwriting the value just assigned.
                        snapToEdge();
                        onLeftSide = false;
                    } else {
                        onLeftSide = true;
                        viewLeft = AppUtils.dpToPx(context,
                            (int) context.getResources().getDimension(R.dimen.margin_x_space));
                        layoutParams.x = viewLeft;
                        snapToEdge();
                    }
                    if (layoutParams != null) {
                        // The weights use the target x assigned above, not the animated frames;
                        // e.g. x 880 on a 1080-wide screen gives 0.8148.
                        int curX = layoutParams.x;
                        int curY = layoutParams.y;
                        // A zero coordinate or zero screen size leaves the previous weight
                        // unchanged and avoids dividing by zero.
                        if (curX != 0 && AppUtils.getScreenWidth(context) != 0) {
                            curXWeight = Math.abs(curX) * 1.0f / AppUtils.getScreenWidth(context);
                        }
                        if (curY != 0 && AppUtils.getScreenHeight(context) != 0) {
                            curYWeight = Math.abs(curY) * 1.0f / AppUtils.getScreenHeight(context);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Events are always passed on, so the interception logic and children still see them.
        return super.dispatchTouchEvent(event);
    }

    private int getParamX() {
        return layoutParams.x;
    }

    private int getParamY() {
        return layoutParams.y;
    }

    /**
     * show the touched ball and dim the float view, or restore them
     *
     * @param active active flag
     * @param marginX left margin of the touched ball
     */
    public final void setBallActive(boolean active, int marginX) {
        if (active) {
            // The margin is applied only while the ball is hidden, so it keeps its first position
            // for the rest of a drag.
            if (touchedBall.getVisibility() == GONE) {
                ViewGroup.LayoutParams params = touchedBall.getLayoutParams();
                if (params instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) params;
                    frameParam.leftMargin = marginX;
                    touchedBall.requestLayout();
                }
            }
            // While dragging, the float view is dimmed to 70 percent opacity and shrunk to 90
            // percent.
            floatView.setAlpha(0.7f);
            floatView.setScaleX(0.9f);
            floatView.setScaleY(0.9f);
            touchedBall.setVisibility(VISIBLE);
        } else {
            floatView.setAlpha(1f);
            floatView.setScaleX(1f);
            floatView.setScaleY(1f);
            touchedBall.setVisibility(GONE);
        }
    }

    public boolean isOnLeftSide() {
        return onLeftSide;
    }

    /**
     * animate the window to the nearest screen edge
     */
    public void snapToEdge() {
        final int viewWidth = rootView.getWidth();
        rootView.getLocationOnScreen(screenLocation);
        int viewLeft = screenLocation[0];
        int screenWidth = AppUtils.getScreenWidth(context);
        int finalX;
        // Same center test as on release, but using the on-screen location and integer halves.
        if (viewWidth / 2 + viewLeft <= screenWidth / 2) {
            finalX = AppUtils.dpToPx(context,
                (int) context.getResources().getDimension(R.dimen.margin_x_space));
        } else {
            finalX =
                screenWidth - viewWidth - AppUtils.dpToPx(context,
                    (int) context.getResources().getDimension(R.dimen.margin_x_space));
        }
        // Animates from the current left edge to the target in 150 ms, slowing down; each frame
        // writes layoutParams.x and updates the window.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(viewLeft, finalX);
        valueAnimator.setDuration(150L);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            if (animation == null) {
                return;
            }
            Object animValue = animation.getAnimatedValue();
            // ofInt yields Integer values; anything else is ignored.
            if (animValue instanceof Integer) {
                int value = (Integer) animValue;
                layoutParams.x = value;
                windowManager.updateViewLayout(rootView, layoutParams);
            }
        });
        valueAnimator.addListener(new SnapAnimatorListener(this));
        valueAnimator.start();
    }

    public float getCurXWeight() {
        return curXWeight;
    }

    public float getCurYWeight() {
        return curYWeight;
    }
}
