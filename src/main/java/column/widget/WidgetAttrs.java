/*
 * One ascending array of three int constants.
 */
package column.widget;

public final class WidgetAttrs {
    public static final int[] ids = {
            2130903217,
            2130903219,
            2130903298
    };
}
