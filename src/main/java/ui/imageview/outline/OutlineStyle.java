package ui.imageview.outline;

/**
 * record the common outline style for image or drawable
 *
 */
public class OutlineStyle implements OutlineShape {
    /**
     * outline shape
     */
    public int shape;
    /**
     * outline clip switch
     */
    public boolean clipEnabled = false;
    /**
     * outline element width
     */
    public int width;
    /**
     * outline element height
     */
    public int height;
    /**
     * outline element corner radius
     */
    public int radius;
    /**
     * outline element color
     */
    public int color;
}
