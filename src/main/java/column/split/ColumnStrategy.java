package column.split;

import android.content.Context;
import android.util.Pair;

/**
 * Column grid of a width class: 4 columns below smallWidthLimit dp, 8 below largeWidthLimit and 12
 * from there on, with 24 dp margins and gutters. Mode 0 (content) spans 4, 6 or 8 columns, mode 1
 * (buttons) 4, mode 19 the whole width; any other mode spans as mode 0.
 */
public class ColumnStrategy {
    public static final int[] COLUMNS = {4, 8, 12};
    public static final int[] CONTENT_SPANS = {4, 6, 8};
    public static final int MARGIN_DP = 24;
    public static final int GUTTER_DP = 24;

    public Context context;
    public float density;
    public float widthDp;
    public int widthClass;
    public float smallWidthLimit = 600.0f;
    public float largeWidthLimit = 840.0f;

    public ColumnStrategy(Context context) {
        this.context = context;
    }

    public int getDefaultColumns() {
        return COLUMNS[widthClass];
    }

    /**
     * Columns and gutter (dp) of a window dp wide.
     */
    public Pair<Integer, Integer> getColumnInfo(float dp) {
        return new Pair<>(COLUMNS[dp < smallWidthLimit ? 0 : dp < largeWidthLimit ? 1 : 2], GUTTER_DP);
    }

    public boolean supportsMode(int mode) {
        return mode == 0 || mode == 1 || mode == 19;
    }

    /**
     * size is the window's width and height; gutter is in dp.
     */
    public ColumnRect createColumnRect(int columns, Pair<Integer, Integer> size, int mode, int gutter, float density) {
        int span = mode == 1 ? 4 : mode == 19 ? -2 : CONTENT_SPANS[columns <= 4 ? 0 : columns <= 8 ? 1 : 2];
        return new ColumnRect((int) (MARGIN_DP * density + 0.5f), (int) (gutter * density + 0.5f), span, columns);
    }

    /**
     * The rect of mode on the grid of the current width class.
     */
    public ColumnRect getRect(int mode) {
        return createColumnRect(getDefaultColumns(), null, supportsMode(mode) ? mode : 0, GUTTER_DP, density);
    }

    public ColumnRect getDefaultRect() {
        return getRect(0);
    }

    public ColumnRect getRectForMode1() {
        return getRect(1);
    }

    public ColumnRect getRectForMode2() {
        return getRect(2);
    }

    public ColumnRect getRectForMode3() {
        return getRect(3);
    }

    public ColumnRect getRectForMode4() {
        return getRect(4);
    }

    public ColumnRect getRectForMode5() {
        return getRect(5);
    }

    public ColumnRect getRectForMode6() {
        return getRect(6);
    }

    public ColumnRect getRectForMode7() {
        return getRect(7);
    }

    public ColumnRect getRectForMode8() {
        return getRect(8);
    }

    public ColumnRect getRectForMode9() {
        return getRect(9);
    }

    public ColumnRect getRectForMode10() {
        return getRect(10);
    }

    public ColumnRect getRectForMode12(int columns, int width, int height) {
        return getRect(12);
    }

    public ColumnRect getRectForMode17() {
        return getRect(17);
    }

    public ColumnRect getRectForMode18() {
        return getRect(18);
    }

    public ColumnRect getRectForMode19() {
        return getRect(19);
    }

    public ColumnRect getRectForMode20(int columns, int width, int height) {
        return getRect(20);
    }

    public ColumnRect getRectForMode21(int columns, int width, int height) {
        return getRect(21);
    }
}
