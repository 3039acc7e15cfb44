/*
 * Lets a floating overlay window be dragged by touch and then slides it to the nearer horizontal
 * screen edge. onInterceptTouchEvent detects a drag once the finger moves more than 5 pixels and
 * switches to a dimmed, shrunk look with a ball icon. dispatchTouchEvent moves the window through
 * WindowManager on each move. On release it restores the look, snaps layoutParams.x to an edge,
 * starts animateToEdge and stores the position as fractions of the screen size. The caller
 * supplies layoutParams, windowManager, rootView, floatView, touchedBallView and context through
 * the public fields.
 */
package com.huawei.hwremotedesktop.view.floatwindow;

import android.animation.Animator;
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

import app.device.DeviceUtils;
import app.ui.floatwindow.FloatPositionAnimListener;

import com.huawei.hwremotedesktop.R;

public class FloatLayout extends FrameLayout {

    public int downX;
    public int downY;

    public int releaseX;
    public int releaseY;

    public int [] location = new int[2];

    public int lastTouchX;
    public int lastTouchY;

    public int currentX;
    public int currentY;

    public float interceptDownX;
    public float interceptDownY;

    public boolean dragged; // 是否有移动动作

    public  boolean intercepting = false;

    public  View rootView;

    public View floatView;

    // 拖拽状态显示的图标
    public ImageView touchedBallView;

    public Context context;

    public WindowManager.LayoutParams layoutParams;

    public WindowManager windowManager;

    // 记录浮窗拖拽完成时X比例
    public float curXWeight = 0.0f;

    // 记录浮窗拖拽完成时y比例
    public float curYWeight = 0.0f;

    // 其记录浮窗是否处于左侧
    public boolean onLeftSide = true;

    // 布局是否从右向左
    public boolean isRtl;

    /**
     * layoutParams, windowManager, rootView and context must be set before the first touch, or
     * these calls fail. While this layout is disabled, every event is consumed without moving the
     * window.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }
        int action = event.getAction();
        if (!isEnabled()) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts as not dragged. lastTouch is the reference for move deltas,
                // and the down point is kept for the release check.
                dragged = false;
                lastTouchX = (int) event.getRawX();
                lastTouchY = (int) event.getRawY();
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = (int) event.getRawX();
                currentY = (int) event.getRawY();
                // Deltas are taken from the previous event rather than the down point, so the
                // window follows the finger by adding each step to its current position.
                int moveX = currentX - lastTouchX;
                layoutParams.x += moveX;
                int moveY = currentY - lastTouchY;
                layoutParams.y += moveY;
                windowManager.updateViewLayout(rootView,layoutParams);
                lastTouchX = currentX;
                lastTouchY = currentY;
                break;
            case MotionEvent.ACTION_UP:
                releaseX = (int) event.getRawX();
                releaseY = (int) event.getRawY();
                // A difference of one pixel or more between down and release counts as a drag. A
                // gesture that ends where it began skips the edge snap and the weight update.
                if (Math.abs(downX - releaseX) >= 1
                        || Math.abs(downY - releaseY) >= 1) {
                    dragged = true;
                }
                if (dragged) {
                    setDragState(false, 0);
                    int paramX = getParamX();
                    // Picks the edge from the window centre. On a 1080-pixel screen, a 200-pixel
                    // window at x 500 has its centre at 600, which is past 540, so x becomes 1080
                    // − 200 − margin and onLeftSide becomes false.
                    if ((paramX + rootView.getWidth() / 2)
                            > DeviceUtils.getScreenWidthPixels(context) / 2) {
                        layoutParams.x = (int) (DeviceUtils.getScreenWidthPixels(context) - rootView.getWidth()
                                - context.getResources().getDimension(R.dimen.margin_x_space));
                        animateToEdge();
                        onLeftSide = false;
                    } else {
                                onLeftSide = true;
                                layoutParams.x = DeviceUtils.dpToPx(context,
                                        (int)context.getResources()
                               .getDimension(R.dimen.margin_x_space));
                                animateToEdge();
                    }
                    if (layoutParams != null) {
                        int curX = getParamX();
                        int curY = getParamY();
                        // A zero coordinate or zero screen size keeps the previous weight and
                        // avoids division by zero. For example, x 860 on a 1080-pixel screen gives
                        // a weight of about 0.796.
                        if (curX != 0 && DeviceUtils.getScreenWidthPixels(context) != 0) {
                            curXWeight = (float) Math.abs(curX) * 1.0f / DeviceUtils.getScreenWidthPixels(context);
                        }
                        if (curY != 0 && DeviceUtils.getScreenHeightPixels(context) != 0) {
                            curYWeight = (float) Math.abs(curY) * 1.0f / DeviceUtils.getScreenHeightPixels(context);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public FloatLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private int getParamX() {
        return layoutParams.x;
    }

    private int getParamY() {
        return layoutParams.y;
    }

    /**
     * A true dragState dims the content to 70% alpha, scales it to 90% and shows the ball icon;
     * false restores all three and hides the icon. hideIconX is applied only while the icon is
     * hidden, so it stays fixed for the rest of the drag, and only when its params are FrameLayout
     * params.
     */
    public final void setDragState(boolean dragState, int hideIconX) {
        if (dragState) {
            if (touchedBallView.getVisibility() == View.GONE) {
                ViewGroup.LayoutParams hideIconLayoutParams = touchedBallView.getLayoutParams();
                if (hideIconLayoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) hideIconLayoutParams).leftMargin = hideIconX;// 图标水平居中于触摸点
                    touchedBallView.requestLayout();
                }
            }
            // 拖动状态，内容视图被遮掩
            floatView.setAlpha(0.7f);
            floatView.setScaleX(0.9f);
            floatView.setScaleY(0.9f);
            touchedBallView.setVisibility(View.VISIBLE);
        } else {
            // 还原内容视图
            floatView.setAlpha(1f);
            floatView.setScaleX(1f);
            floatView.setScaleY(1f);
            touchedBallView.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the window from its measured on-screen left edge to the margin on the side that holds
     * its centre. The centre test matches the release handler but uses the screen location instead
     * of layoutParams.x.
     */
    public void animateToEdge() {
        int floatViewWidth = rootView.getWidth(); // Float view width
        rootView.getLocationOnScreen(location);
        int floatViewCurLeftX = location[0]; // current top left point x
        int screenWidth = DeviceUtils.getScreenWidthPixels(context) ; // screen width
        // set float view top left point x which need to be animated to
        int endToX;
        if (floatViewCurLeftX + floatViewWidth / 2 <= screenWidth / 2) {
            endToX = DeviceUtils.dpToPx(context,
                    (int)context.getResources().getDimension(R.dimen.margin_x_space));
        } else {
            endToX = screenWidth - floatViewWidth
                    - DeviceUtils.dpToPx(context,
                    (int)context.getResources().getDimension(R.dimen.margin_x_space));
        }

        // Runs for 150 ms with deceleration, and each value goes to a FloatPositionAnimListener
        // built with this layout. rootView is disabled and unclickable from start to end.
        ValueAnimator animator = ValueAnimator.ofInt(floatViewCurLeftX, endToX);
        animator.setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new FloatPositionAnimListener(this));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                rootView.setEnabled(false);
                rootView.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                rootView.setEnabled(true);
                rootView.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Horizontal position after the last completed drag, as a fraction of screen width. It stays 0
     * until a drag ends away from x 0.
     */
    public float getCurXWeight() {
        return curXWeight;
    }

    public float getCurYWeight() {
        return curYWeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event == null) {
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                intercepting = false;
                interceptDownX = event.getRawX();
                interceptDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 5 pixels from the down point on either axis starts a drag.
                // Below that threshold, children keep receiving the gesture, so taps still reach
                // them.
                if (Math.abs(interceptDownX - event.getRawX()) > 5 || Math.abs(interceptDownY - event.getRawY()) > 5) {
                    intercepting = true;
                    setDragState(true, (int) (event.getX() - touchedBallView.getWidth() / 2));
                } else {
                    intercepting = false;
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children, which receive
        // ACTION_CANCEL. dispatchTouchEvent here still sees every event either way, and
        // intercepting is reset on each down.
        return intercepting ? intercepting : super.onInterceptTouchEvent(event);
    }
}
