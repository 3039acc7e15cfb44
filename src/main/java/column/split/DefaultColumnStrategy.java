package column.split;

import android.content.Context;

/**
 * The grid of every display but a car's. Mode 12 keeps the whole width (mode 19) on a 4-column
 * window wider than tall, and spans as content (mode 0) otherwise.
 */
public class DefaultColumnStrategy extends ColumnStrategy {
    public DefaultColumnStrategy(Context context) {
        super(context);
    }

    public int resolveMode(int width, int height, int columns) {
        return width > height && columns <= 4 ? 19 : 0;
    }

    @Override
    public ColumnRect getRectForMode12(int columns, int width, int height) {
        return getRect(resolveMode(width, height, columns));
    }
}
