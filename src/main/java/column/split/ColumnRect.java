package column.split;

/**
 * Margins and gutters in pixels, and the columns a layout spans (columnCount) and may grow to
 * (maxColumnCount); -2 spans all columns and both margins.
 */
public class ColumnRect {
    public int margin;
    public int gutter;
    public int columnCount;
    public int maxColumnCount;

    public ColumnRect(int margin, int gutter, int columnCount, int maxColumnCount) {
        this.margin = margin;
        this.gutter = gutter;
        this.columnCount = columnCount;
        this.maxColumnCount = maxColumnCount;
    }
}
