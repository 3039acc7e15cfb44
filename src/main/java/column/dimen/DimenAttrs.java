/*
 * Two one-element int arrays that hold the same value.
 */
package column.dimen;

public final class DimenAttrs {
    public static final int[] extraIds = {
            2130903255
    };
    public static final int[] ids = {
            2130903255
    };
}
