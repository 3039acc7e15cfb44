package column.split;

import android.content.Context;

/**
 * The grid of a car's display, seen from farther away: its width classes begin at 720 and 1080 dp.
 */
public class AlternateColumnStrategy extends ColumnStrategy {
    public AlternateColumnStrategy(Context context) {
        super(context);
        this.smallWidthLimit = 720.0f;
        this.largeWidthLimit = 1080.0f;
    }
}
