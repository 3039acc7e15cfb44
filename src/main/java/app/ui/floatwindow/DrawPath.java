/*
 * Pairs a Path with the Paint used to draw it and gives the pair value equality over both fields.
 */
package app.ui.floatwindow;

import android.graphics.Paint;
import android.graphics.Path;

import app.text.util.StringHelper;

/**
 * Path with Paint
 */
public class DrawPath {

    public Path path;

    public Paint paint;

    /**
     * Lets a subclass refuse equality with a plain DrawPath, because equals asks the other object
     * through this method, so both sides must accept each other.
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    protected boolean canEqual(Object other) {
        return other instanceof DrawPath;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof DrawPath)) {
            return false;
        }
        DrawPath other1 = (DrawPath) other;
        if (!other1.canEqual(this)) {
            return false;
        }
        Path this$path = path;
        Path other$path = other1.path;
        // A null field equals only a null field; otherwise the field's own equals decides.
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) {
            return false;
        }
        Paint this$paint = paint;
        Paint other$paint = other1.paint;
        return this$paint == null ? other$paint == null : this$paint.equals(other$paint);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, with multiplier 59 and 43 for a null field. With both
        // fields null the result is (1*59+43)*59+43 = 6061.
        int PRIME = 59;
        int result = 1;
        Path path1 = path;
        result = result * PRIME + (path1 == null ? 43 : path1.hashCode());
        Paint paint1 = paint;
        result = result * PRIME + (paint1 == null ? 43 : paint1.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return StringHelper.newBuilderWith("DrawPath(path=")
                .append(path)
                .append(", paint=")
                .append(paint)
                .append(")")
                .toString();
    }
}
