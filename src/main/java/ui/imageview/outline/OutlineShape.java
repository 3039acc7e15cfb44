package ui.imageview.outline;

/**
 * the common outline shape for image or drawable
 *
 */
public interface OutlineShape {
}
