package app.listener;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.huawei.hwremotedesktop.activity.OverseasPrivacyFirstActivity;

/**
 * The two overseas notice pages read as one text: pulling up past the end of the first page turns
 * to the second, as Next does. Scrolling itself is left to the ScrollView.
 */
public final class FirstPageTouchListener implements View.OnTouchListener {
    private final OverseasPrivacyFirstActivity activity;

    private final ScrollView scrollView;

    private float downY;

    public FirstPageTouchListener(OverseasPrivacyFirstActivity activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !scrollView.canScrollVertically(1)
                && downY - event.getRawY() > ViewConfiguration.get(activity).getScaledPagingTouchSlop()) {
            activity.onNextClick(scrollView);
        }
        return false;
    }
}
