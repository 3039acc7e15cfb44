/*
 * Wraps one HwImageView in a ViewHolder so the image view can be carried wherever a ViewHolder is
 * expected.
 */
package ui.imageview.outline;

import com.huawei.uikit.hwimageview.widget.HwImageView;

import ui.kit.core.common.view.holder.ViewHolder;

/**
 * the holder of HwImageView
 *
 */
public class ImageViewHolder implements ViewHolder {
    public final HwImageView imageView;

    public ImageViewHolder(HwImageView imageView) {
        this.imageView = imageView;
    }
}
