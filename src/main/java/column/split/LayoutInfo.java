package column.split;

/**
 * The grid ColumnSplitManager worked out: widths in pixels, counts in columns.
 */
public class LayoutInfo {
    public int mode;
    public int totalWidth;
    /**
     * Set when the grid comes from DefaultColumnStrategy.
     */
    public boolean isDefaultStrategy;
    public int margin;
    public int gutter;
    public int columnCount;
    public int maxColumnCount;
    public int totalColumns;
}
