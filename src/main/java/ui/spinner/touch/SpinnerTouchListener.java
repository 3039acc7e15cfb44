package ui.spinner.touch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.huawei.uikit.hwspinner.widget.HwSpinner;

import ui.kit.core.reflect.ReflectUtil;

/**
 * Touch listener that starts forwarding touch events to the spinner's
 * drop-down list when the pointer leaves the source view or on a long press,
 * and forwards the following events until the touch stream ends.
 * <p>
 * The forwarding listener only starts forwarding while its target View is
 * enabled.
 */
public abstract class SpinnerTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener {
    /**
     * Delay, in milliseconds, before a long press starts forwarding.
     */
    public final int longPressTimeout;

    /**
     * Delay, in milliseconds, before the parent is asked not to intercept touch events.
     */
    public final int tapTimeout;

    /**
     * Slop, in pixels, used to check whether the pointer has left the view.
     */
    public final float touchSlop;

    /**
     * Target view from which touch events are forwarded.
     */
    public final View view;

    /**
     * The current active pointer ID.
     */
    public int activePointerId;

    /**
     * Whether touch events are being forwarded.
     */
    public boolean forwarding;

    /**
     * The current DisallowIntercept runnable, if any.
     */
    public Runnable disallowInterceptTask;

    /**
     * The current LongPress runnable, if any.
     */
    public Runnable longPressTask;

    /**
     * Creates a new forwarding listener.
     */
    public SpinnerTouchListener(View view) {
        this.view = view;
        // With this set, LongPressRunnable returns early unless the flag is cleared later.
        view.setLongClickable(true);
        // Registered so detaching from the window resets forwarding state.
        view.addOnAttachStateChangeListener(this);
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getTapTimeout();
        // Midway between the tap and long-press timeouts, e.g. 100 and 500 ms give 300 ms, so it
        // fires before the system long press.
        longPressTimeout = (tapTimeout + ViewConfiguration.getLongPressTimeout()) / 2;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean forwarded = false;
        boolean wasForwarding = forwarding;
        if (wasForwarding) {
            forwarded = onTouchForwarded(event);
            if (!forwarded) {
                onForwardingStopped();
            }
        } else {
            final boolean wasActive = onTouchObserved(event);
            if (wasActive) {
                onForwardingStarted();
                // Make sure we cancel any ongoing source event stream.
                final long now = SystemClock.uptimeMillis();
                // The source gets a synthetic cancel so its own press and click handling stop once
                // events go to the list.
                final MotionEvent e = MotionEvent.obtain(now, now,
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                view.onTouchEvent(e);
                e.recycle();
                forwarded = true;
            }
        }
        forwarding = forwarded;
        // Returning true while forwarding was on also consumes the event that ends it.
        return forwarded || wasForwarding;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Ignored.
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Clears forwarding so a reattached view starts by observing again.
        forwarding = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (disallowInterceptTask != null) {
            view.removeCallbacks(disallowInterceptTask);
        }
    }

    /**
     * Cancels any pending asynchronous callbacks.
     */
    public final void cancelPendingCallbacks() {
        if (longPressTask != null) {
            view.removeCallbacks(longPressTask);
        }
        if (disallowInterceptTask != null) {
            view.removeCallbacks(disallowInterceptTask);
        }
    }

    /**
     * Called when forwarding would like to start.
     *
     * @return whether forwarding could be started
     */
    public abstract boolean onForwardingStarted();

    /**
     * Called when forwarding stops; dismisses the popup if it is showing.
     */
    private void onForwardingStopped() {
        // Only valid when this is a HwSpinner.DropDownTouchListener; any other subclass throws
        // ClassCastException here.
        final SpinnerPopup popup = ((HwSpinner.DropDownTouchListener) this).popup;

        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Handles forwarded events and determines when to stop forwarding.
     *
     * @param srcEvent motion event in source view coordinates
     * @return {@code true} to continue forwarding the next event,
     * {@code false} to stop forwarding events
     */
    private boolean onTouchForwarded(MotionEvent srcEvent) {
        final View src = view;
        final SpinnerPopup popup = ((HwSpinner.DropDownTouchListener) this).popup;

        // No visible popup or list ends forwarding.
        if (popup == null || !popup.isShowing()) {
            return false;
        }

        final SpinnerDropDownListView dst = popup.dropDownList;
        if (dst == null || !dst.isShown()) {
            return false;
        }

        // Convert event to global coordinates and warp to the
        // drop-down list's coordinate system.
        MotionEvent dstEvent = MotionEvent.obtainNoHistory(srcEvent);
        // Both hidden View methods rewrite dstEvent in place; working on the copy keeps srcEvent
        // in source coordinates.
        ReflectUtil.invokeMethod(src, "toGlobalMotionEvent",
                new Class[]{MotionEvent.class},
                new Object[]{dstEvent}, View.class);
        ReflectUtil.invokeMethod(dst, "toLocalMotionEvent",
                new Class[]{MotionEvent.class},
                new Object[]{dstEvent}, View.class);

        // Forward converted event to the drop-down list.
        final int actionMasked = dstEvent.getActionMasked();
        boolean handled = true;
        boolean clearPressed = false;
        switch (actionMasked) {
            case MotionEvent.ACTION_CANCEL:
                handled = false;
                break;
            // UP falls through so the touched row is pressed and clicked, but handled stays false
            // to end forwarding.
            case MotionEvent.ACTION_UP:
                handled = false;
                // fall through
            case MotionEvent.ACTION_MOVE: {
                final int activeIndex = dstEvent.findPointerIndex(activePointerId);
                // The tracked pointer is absent from this event.
                if (activeIndex < 0) {
                    handled = false;
                    break;
                }
                final int x = (int) dstEvent.getX(activeIndex);
                final int y = (int) dstEvent.getY(activeIndex);
                final int position = dst.pointToPosition(x, y);
                // Off any row: pressed state is cleared, but forwarding continues.
                if (position == AdapterView.INVALID_POSITION) {
                    clearPressed = true;
                    break;
                }
                final View child = dst.getChildAt(position - dst.getFirstVisiblePosition());
                final float touchX = x;
                final float touchY = y;

                // Press the list and the touched child.
                dst.drawableHotspotChanged(touchX, touchY);
                final boolean listWasPressed = dst.isPressed();
                if (!listWasPressed) {
                    dst.setPressed(true);
                }
                // Refresh the list's cached data-changed flag and lay out first so children match
                // the adapter before pressing.
                Object dataChanged = ReflectUtil.getFieldValue(dst, "mDataChanged", AdapterView.class);
                if (dataChanged instanceof Boolean) {
                    dst.dataChanged = (Boolean) dataChanged;
                }
                if (dst.dataChanged) {
                    dst.layoutChildren();
                }
                Object motionPosition = ReflectUtil.getFieldValue(dst, "mMotionPosition", AbsListView.class);
                if (!listWasPressed && motionPosition instanceof Integer) {
                    dst.motionPosition = (Integer) motionPosition;
                }
                // Unpress the row pressed by the previous event before pressing the new one.
                View previousChild = dst.getChildAt(dst.motionPosition - dst.getFirstVisiblePosition());
                if (previousChild != null && previousChild != child && previousChild.isPressed()) {
                    previousChild.setPressed(false);
                }
                dst.motionPosition = position;
                child.drawableHotspotChanged(touchX - child.getLeft(), touchY - child.getTop());
                if (!child.isPressed()) {
                    child.setPressed(true);
                }
                // Move the selection and selector to the row as a real touch would.
                ReflectUtil.invokeMethod(dst, "setSelectedPositionInt",
                        new Class[]{int.class},
                        new Object[]{position}, AdapterView.class);
                ReflectUtil.invokeMethod(dst, "positionSelectorLikeTouch",
                        new Class[]{int.class, View.class, float.class, float.class},
                        new Object[]{position, child, touchX, touchY}, AbsListView.class);
                dst.refreshDrawableState();

                if (actionMasked == MotionEvent.ACTION_UP) {
                    dst.performItemClick(child, position, dst.getItemIdAtPosition(position));
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // On stop or off-row, clear pressed state on the list and its last pressed row.
        if (!handled || clearPressed) {
            dst.setPressed(false);
            ReflectUtil.invokeMethod(dst, "updateSelectorState", null, null, AbsListView.class);
            View pressedChild = dst.getChildAt(dst.motionPosition - dst.getFirstVisiblePosition());
            if (pressedChild != null) {
                pressedChild.setPressed(false);
            }
        }

        if (handled) {
            // Created lazily; it receives only handled events, and e(false) follows unhandled ones.
            if (dst.scrollHelper == null) {
                dst.scrollHelper = new b.f.k.e_2(dst);
            }
            dst.scrollHelper.e(true);
            dst.scrollHelper.onTouch(dst, dstEvent);
        } else {
            b.f.k.a scrollHelper = dst.scrollHelper;
            if (scrollHelper != null) {
                scrollHelper.e(false);
            }
        }

        // Recycled here; dstEvent must not be used after this.
        dstEvent.recycle();

        // Always cancel forwarding when the touch stream ends.
        final int action = srcEvent.getActionMasked();
        // Decided from the source action, so forwarding always ends with the touch stream.
        final boolean keepForwarding = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;

        return handled && keepForwarding;
    }

    /**
     * Observes motion events and determines when to start forwarding.
     *
     * @param event motion event in source view coordinates
     * @return {@code true} if forwarding should start
     */
    private boolean onTouchObserved(MotionEvent event) {
        final View src = view;
        if (!src.isEnabled()) {
            return false;
        }

        boolean handled = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer is tracked.
                activePointerId = event.getPointerId(0);
                if (disallowInterceptTask == null) {
                    disallowInterceptTask = new DisallowInterceptRunnable();
                }
                // Both runnables are reused across gestures and posted fresh on each down.
                view.postDelayed(disallowInterceptTask, tapTimeout);
                if (longPressTask == null) {
                    longPressTask = new LongPressRunnable();
                }
                src.postDelayed(longPressTask, longPressTimeout);
                break;
            case MotionEvent.ACTION_MOVE:
                // Find the index of the active pointer and fetch its position.
                final int activeIndex = event.findPointerIndex(activePointerId);
                if (activeIndex >= 0) {
                    final float x = event.getX(activeIndex);
                    final float y = event.getY(activeIndex);

                    // Has the pointer has moved outside of the view?
                    Class[] params = new Class[]{float.class, float.class, float.class};
                    Object[] paramsValue = new Object[]{x, y, touchSlop};
                    Object result = ReflectUtil.invokeMethod(src,
                            "pointInView", params, paramsValue, View.class);

                    // A non-Boolean result from the reflective call counts as outside, so
                    // forwarding starts.
                    if (!(result instanceof Boolean) || !(Boolean) result) {
                        cancelPendingCallbacks();

                        // Don't let the parent intercept our events.
                        src.getParent().requestDisallowInterceptTouchEvent(true);

                        handled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The gesture ended before forwarding started, so pending runnables are dropped.
                cancelPendingCallbacks();
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Runnable used to prevent the view's parent from intercepting touch events.
     */
    public class DisallowInterceptRunnable implements Runnable {
        @Override
        public void run() {
            final ViewParent parent = view.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * Runnable used to start forwarding on a long press.
     */
    public class LongPressRunnable implements Runnable {
        @Override
        public void run() {
            // Also removes the pending disallow-intercept task, since the parent is told directly
            // below.
            cancelPendingCallbacks();
            final View src = view;
            if (!src.isEnabled() || src.isLongClickable()) {
                // Ignore long-press if the view is disabled or has its own
                // handler.
                return;
            }

            // Forwarding begins whatever this returns.
            onForwardingStarted();

            // Don't let the parent intercept our events.
            if (src.getParent() != null) {
                src.getParent().requestDisallowInterceptTouchEvent(true);
            }

            // Make sure we cancel any ongoing source event stream.
            final long now = SystemClock.uptimeMillis();
            final MotionEvent event = MotionEvent.obtain(now, now,
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            src.onTouchEvent(event);
            event.recycle();

            // Set directly; onTouch will route the next event to onTouchForwarded.
            forwarding = true;
        }
    }
}
