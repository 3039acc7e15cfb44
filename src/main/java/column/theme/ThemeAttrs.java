/*
 * A single array of sixteen ascending int constants; reordering it changes which value sits at
 * each index.
 */
package column.theme;

public final class ThemeAttrs {
    public static final int[] ids = {
            2130903218,
            2130903234,
            2130903236,
            2130903237,
            2130903238,
            2130903239,
            2130903240,
            2130903241,
            2130903244,
            2130903294,
            2130903295,
            2130903296,
            2130903298,
            2130903299,
            2130903301,
            2130903314
    };
}
