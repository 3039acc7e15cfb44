package column.split;

public class ColumnLayoutInfo extends LayoutInfo {
    public float columnWidth;
    public int contentWidth;
    /**
     * Width of the columnCount columns.
     */
    public int width;
    /**
     * Width of the maxColumnCount columns.
     */
    public int maxWidth;

    /**
     * count columns and the gutters between them.
     */
    public float getColumnsWidth(int count) {
        return count <= 0 ? 0.0f : count * columnWidth + (count - 1) * gutter;
    }

    /**
     * A span narrower than the grid also takes half a gutter on each side; a span of the whole grid
     * ends at the margins.
     */
    public float getExtraWidth(boolean forColumnCount) {
        int count = forColumnCount ? columnCount : maxColumnCount;
        return count < totalColumns ? gutter : 0.0f;
    }
}
