package app.listener;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.huawei.hwremotedesktop.activity.OverseasPrivacySecondActivity;

/**
 * Pulling down past the top of the second overseas notice page turns back to the first, as
 * Cancel does. Scrolling itself is left to the ScrollView.
 */
public final class SecondPageTouchListener implements View.OnTouchListener {
    private final OverseasPrivacySecondActivity activity;

    private final ScrollView scrollView;

    private float downY;

    public SecondPageTouchListener(OverseasPrivacySecondActivity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !scrollView.canScrollVertically(-1)
                && event.getRawY() - downY > ViewConfiguration.get(activity).getScaledPagingTouchSlop()) {
            activity.returnToFirstPage();
        }
        return false;
    }
}
