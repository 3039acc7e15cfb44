/*
 * An HwCardView subclass that adds nothing, so it keeps the rounded, clipped background that the
 * HwCardView constructor sets up.
 */
package lib.ui.kit.cardview.advanced;

import android.content.Context;
import android.util.AttributeSet;

import com.huawei.uikit.hwcardview.widget.HwCardView;

public class BaseAdvancedCardView extends HwCardView {
    public BaseAdvancedCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
