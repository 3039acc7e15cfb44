/*
 * Supplies a view's outline by copying the outline of the drawable given at construction, so the
 * view's shape follows that drawable rather than the view's own bounds.
 */
package ui.imageview.outline;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.huawei.uikit.hwimageview.widget.HwImageView;

/**
 * image out line provider
 *
 */
public class ImageOutlineProvider extends ViewOutlineProvider {
    public final Drawable drawable;

    public ImageOutlineProvider(HwImageView view, Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        this.drawable.getOutline(outline);
    }
}
