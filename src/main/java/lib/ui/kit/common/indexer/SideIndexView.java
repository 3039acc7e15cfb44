package lib.ui.kit.common.indexer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import sidebar.index.OverlayAnimatorListener;
import sidebar.index.SectionedListAdapter;

/**
 * Strip of section labels along the end edge of the view, beside a list. A touch on a label reports
 * its section through the OnIndexListener. The overlay, a bubble left of the strip, shows a section
 * label while the list scrolls or the strip is touched.
 */
public class SideIndexView extends View {
    private static final int TEXT_COLOR = 0x99000000;
    private static final int ACCENT_COLOR = 0xFF007DFF;

    /**
     * Labels of the strip, top to bottom: the sections of the attached list.
     */
    public String[] sections = new String[0];
    /**
     * The list's current section, drawn in the accent colour.
     */
    public String sectionText = "";
    public String overlayText = "";
    /**
     * Vertical centre of the overlay: the centre of the last touched label.
     */
    public int sectionOffset;
    /**
     * 0 hides the overlay, 255 shows it opaque.
     */
    public int overlayAlpha;
    public boolean overlayHidden;
    public boolean markHidden;
    public int touchedIndex = -1;
    public float stripWidth;
    public OnIndexListener indexListener;
    public ValueAnimator overlayAnimator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideIndexView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
        stripWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
    }

    /**
     * Reports a touched label: its text, its index among the sections and its vertical centre.
     */
    public interface OnIndexListener {
        void onItemClick(String section, int sectionIndex, int sectionOffset);
    }

    public void setOnItemClickListener(OnIndexListener listener) {
        this.indexListener = listener;
    }

    /**
     * hideOverlay: no overlay bubble is drawn; hideMark: the current section is drawn like the
     * others.
     */
    public void setOverlayAndMarkHidden(boolean hideOverlay, boolean hideMark) {
        this.overlayHidden = hideOverlay;
        this.markHidden = hideMark;
        invalidate();
    }

    /**
     * Takes the strip's labels from the list's adapter; only a SectionedListAdapter has sections.
     */
    public void setListViewAttachTo(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof SectionedListAdapter) {
            Object[] names = ((SectionedListAdapter) adapter).getSections();
            sections = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                sections[i] = String.valueOf(names[i]);
            }
        }
        invalidate();
    }

    public void setSectionText(String text) {
        this.sectionText = text;
        invalidate();
    }

    public void setOverLayInfo(String text) {
        this.overlayText = text;
        this.sectionText = text;
        invalidate();
    }

    public void showOverlay(String text) {
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }
        this.overlayText = text;
        this.overlayAlpha = 255;
        invalidate();
    }

    /**
     * Fades the overlay out.
     */
    public void hideOverlay() {
        if (overlayAlpha == 0) {
            return;
        }
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }
        overlayAnimator = ValueAnimator.ofInt(overlayAlpha, 0);
        overlayAnimator.addUpdateListener(new OverlayAnimatorListener(this));
        overlayAnimator.start();
    }

    public float cellHeight() {
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / Math.max(1, sections.length);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A touch that starts beside the strip goes on to the views below.
        if (action == MotionEvent.ACTION_DOWN && event.getX() < getWidth() - stripWidth) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchedIndex = -1;
            hideOverlay();
            return true;
        }
        if (sections.length == 0) {
            return true;
        }
        float cell = cellHeight();
        int index = Math.min(sections.length - 1, Math.max(0, (int) ((event.getY() - getPaddingTop()) / cell)));
        // A drag reports each label once, when it reaches it.
        if (index != touchedIndex) {
            touchedIndex = index;
            if (indexListener != null) {
                indexListener.onItemClick(sections[index], index, (int) (getPaddingTop() + cell * (index + 0.5f)));
            }
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float x = getWidth() - stripWidth / 2;
        float cell = cellHeight();
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(!markHidden && sections[i].equals(sectionText) ? ACCENT_COLOR : TEXT_COLOR);
            canvas.drawText(sections[i], x, getPaddingTop() + cell * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
        }
        if (overlayHidden || overlayAlpha == 0 || overlayText.isEmpty()) {
            return;
        }
        // The bubble, twice the strip's width across, lies left of the strip and inside the view.
        float radius = stripWidth;
        float cx = getWidth() - stripWidth - radius;
        float cy = Math.max(radius, Math.min(getHeight() - radius, sectionOffset));
        paint.setColor(ACCENT_COLOR);
        paint.setAlpha(overlayAlpha);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(overlayAlpha);
        float textSize = paint.getTextSize();
        paint.setTextSize(textSize * 2);
        canvas.drawText(overlayText, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        paint.setTextSize(textSize);
    }
}
