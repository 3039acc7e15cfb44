/*
 * Two fixed, ordered int arrays: listIds with two entries and styleIds with fifteen, each
 * ascending. Any lookup by index into them depends on this order.
 */
package column.attrs;

public final class ColumnAttrs {
    public static final int[] listIds = {
            2130903311,
            2130903340
    };
    public static final int[] styleIds = {
            2130903341,
            2130903342,
            2130903343,
            2130903344,
            2130903345,
            2130903346,
            2130903347,
            2130903348,
            2130903349,
            2130903350,
            2130903351,
            2130903352,
            2130903353,
            2130903354,
            2130903355
    };
}
