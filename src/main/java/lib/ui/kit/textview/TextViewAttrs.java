package lib.ui.kit.textview;

import com.huawei.hwremotedesktop.R;

/**
 * Styleable attribute ids of HwTextView, in ascending order: minimum size, step, line limit.
 */
public final class TextViewAttrs {
    public static final int[] ids = {
            R.attr.hwAutoSizeMinTextSize,
            R.attr.hwAutoSizeStepGranularity,
            R.attr.hwAutoSizeLimitLines
    };
}
