/*
 * Reserves gaps around RecyclerView items and draws the divider drawable into them. getItemOffsets
 * picks the gap for each item from orientation, with dividerSize given in dp and converted through
 * DeviceUtils.dpToPx. onDraw first fills the canvas with dividerColor, then places the divider at
 * each child's trailing edge using the decorated bounds from the layout manager. mBounds is reused
 * as scratch space for every child. dividerSize starts at 0, so the gaps are empty until it is
 * assigned.
 */
package app.peldevio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.device.DeviceUtils;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Used only to convert dividerSize from dp to pixels.
     */
    public Context context;
    /**
     * Fully transparent, so the drawColor calls in onDraw leave the canvas unchanged until this is
     * replaced.
     */
    public int dividerColor = Color.parseColor("#00000000");
    /**
     * Gap size in dp. It is converted on each getItemOffsets call, so a change applies on the next
     * layout pass.
     */
    public int dividerSize;
    /**
     * Its intrinsic height or width sets the thickness of each drawn line, independent of
     * dividerSize.
     */
    public Drawable divider;
    /**
     * Overwritten for each child in onDraw, so it holds no state between calls.
     */
    public final Rect mBounds = new Rect();
    public int orientation;

    public DividerItemDecoration(Context context2, int i, Drawable drawable) {
        this.context = context2;
        this.divider = drawable;
        // 0 and 1 are horizontal and vertical; -1 and -2 are two-sided and grid spacing
        if (i == 0 || i == 1 || i == -1 || i == -2) {
            this.orientation = i;
            return;
        }
        throw new IllegalArgumentException("Invalid orientation. It should be either HORIZONTAL or VERTICAL");
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        int i;
        // Position -1 is used when the view has no holder, and it never matches the last index.
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder != null) {
            i = viewHolder.getAdapterPosition();
        } else {
            i = -1;
        }
        // The last item gets no gap, except in two-sided mode (-1). With 5 items, position 4 gets
        // an empty rect unless orientation is -1.
        if (i != recyclerView.getAdapter().getItemCount() - 1 || this.orientation == -1) {
            if (this.orientation == -2) {
                // Square grid: the last column only gets a bottom gap, the last row only a right gap
                int sqrt = (int) Math.sqrt((double) recyclerView.getAdapter().getItemCount());
                int i2 = i + 1;
                if (i2 % sqrt == 0) {
                    rect.set(0, 0, 0, DeviceUtils.dpToPx(this.context, this.dividerSize));
                    return;
                } else if (i2 / sqrt == (recyclerView.getAdapter().getItemCount() / sqrt) - 1) {
                    rect.set(0, 0, DeviceUtils.dpToPx(this.context, this.dividerSize), 0);
                    return;
                }
            }
            // Vertical lists get a bottom gap only.
            if (this.orientation == 1) {
                rect.set(0, 0, 0, DeviceUtils.dpToPx(this.context, this.dividerSize));
            } else if (this.orientation == 0) {
                rect.set(0, 0, DeviceUtils.dpToPx(this.context, this.dividerSize), 0);
            } else {
                // Reached for -1, and for grid cells not handled above. These get both a right and
                // a bottom gap.
                rect.set(0, 0, DeviceUtils.dpToPx(this.context, this.dividerSize), DeviceUtils.dpToPx(this.context, this.dividerSize));
            }
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        int i;
        // Without a layout manager there are no decorated bounds, so nothing is drawn.
        if (recyclerView.getLayoutManager() != null) {
            if (this.orientation == 1) {
                // The fill comes before save and clip, so it covers the whole canvas, padding
                // included.
                canvas.drawColor(this.dividerColor);
                canvas.save();
                int right;
                // The clip keeps dividers out of the padding only when the list itself clips to
                // padding.
                if (recyclerView.getClipToPadding()) {
                    i = recyclerView.getPaddingLeft();
                    int width = recyclerView.getWidth() - recyclerView.getPaddingRight();
                    canvas.clipRect(i, recyclerView.getPaddingTop(), width, recyclerView.getHeight() - recyclerView.getPaddingBottom());
                    right = width;
                } else {
                    right = recyclerView.getWidth();
                    i = 0;
                }
                // Stops one short, so the last attached child gets no divider. This matches the
                // zero offset in getItemOffsets.
                int childCount = recyclerView.getChildCount() - 1;
                for (int i2 = 0; i2 < childCount; i2++) {
                    View childAt = recyclerView.getChildAt(i2);
                    if (childAt != null) {
                        recyclerView.getLayoutManager().getDecoratedBoundsWithMargins(childAt, this.mBounds);
                        // Following translationY keeps the divider on the child while it animates.
                        // Example: bottom 200, translationY 10.4 and intrinsic height 2 give
                        // bounds 208 to 210.
                        int round = Math.round(childAt.getTranslationY()) + this.mBounds.bottom;
                        int intrinsicHeight = round - this.divider.getIntrinsicHeight();
                        this.divider.setBounds(i, intrinsicHeight, right, round);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
            } else if (this.orientation == 0) {
                if (canvas != null) {
                    canvas.drawColor(this.dividerColor);
                    canvas.save();
                    int height;
                    if (recyclerView.getClipToPadding()) {
                        i = recyclerView.getPaddingTop();
                        height = recyclerView.getHeight() - recyclerView.getPaddingBottom();
                        canvas.clipRect(recyclerView.getPaddingLeft(), i, recyclerView.getWidth() - recyclerView.getPaddingRight(), height);
                    } else {
                        height = recyclerView.getHeight();
                        i = 0;
                    }
                    int childCount2 = recyclerView.getChildCount() - 1;
                    // The divider is drawn once with empty bounds before the real per-child bounds
                    // are set.
                    this.divider.setBounds(0, 0, 0, 0);
                    this.divider.draw(canvas);
                    for (int i3 = 0; i3 < childCount2; i3++) {
                        View childAt2 = recyclerView.getChildAt(i3);
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (!(childAt2 == null || layoutManager == null)) {
                            layoutManager.getDecoratedBoundsWithMargins(childAt2, this.mBounds);
                            // Mirrors the vertical case along x. The divider's right edge sits at
                            // the decorated right plus the rounded translationX.
                            int round2 = Math.round(childAt2.getTranslationX()) + this.mBounds.right;
                            int intrinsicWidth = round2 - this.divider.getIntrinsicWidth();
                            this.divider.setBounds(intrinsicWidth, i, round2, height);
                            this.divider.draw(canvas);
                        }
                    }
                    canvas.restore();
                } else {
                    return;
                }
            } else if (canvas != null) {
                canvas.drawColor(this.dividerColor);
                canvas.save();
                // In this branch the padding clip is applied whatever getClipToPadding returns.
                canvas.clipRect(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView.getWidth() - recyclerView.getPaddingRight(), recyclerView.getHeight() - recyclerView.getPaddingBottom());
                int childCount3 = recyclerView.getChildCount();
                for (int i4 = 0; i4 < childCount3; i4++) {
                    View childAt3 = recyclerView.getChildAt(i4);
                    RecyclerView.LayoutManager layoutManager2 = recyclerView.getLayoutManager();
                    if (!(childAt3 == null || layoutManager2 == null)) {
                        layoutManager2.getDecoratedBoundsWithMargins(childAt3, this.mBounds);
                        int round3 = Math.round(childAt3.getTranslationY()) + this.mBounds.bottom;
                        int intrinsicHeight2 = round3 - this.divider.getIntrinsicHeight();
                        int round4 = Math.round(childAt3.getTranslationX()) + this.mBounds.right;
                        int intrinsicWidth2 = round4 - this.divider.getIntrinsicWidth();
                        this.divider.setBounds(intrinsicWidth2, intrinsicHeight2, round4, round3);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
            }
        }
    }
}
