package ui.imageview;

/**
 * Styleable attribute ids of the image view.
 */
public final class ImageViewAttrs {
    /**
     * Each entry's position is its styleable index, so keep the order.
     */
    public static final int[] attrs = {2130903245, 2130903253, 2130903333};
}
