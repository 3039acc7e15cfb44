/*
 * Shrinks a text view's font size in steps while measuring, so its text fits the available width
 * or a line limit without going below a minimum size. The constructor reads the minimum, the step
 * and a line-limit flag from style attributes and turns off the platform's own auto-sizing.
 * baseTextSize is the size each measure pass starts from. setTextSize, setTextAppearance and
 * setAutoTextSize update it, while onMeasure applies the reduced size through the superclass so
 * the base is kept.
 */
package com.huawei.uikit.hwtextview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import lib.ui.kit.common.ContextThemeHelper;
import lib.ui.kit.textview.TextViewAttrs;

import com.huawei.hwremotedesktop.R;

public class HwTextView extends TextView {
    /**
     * When true, shrinking aims at the maximum line count instead of a single line's width, and it
     * is skipped if max lines is unbounded.
     */
    public boolean autoSizeLimitLines;
    public float autoSizeMinTextSize;
    public float autoSizeStepGranularity;
    /**
     * Size in pixels that each measure pass starts shrinking from.
     */
    public float baseTextSize;
    public StaticLayout measuredLayout;
    /**
     * Copy of the view's paint, used only for measuring at trial sizes.
     */
    public TextPaint measurePaint;

    public HwTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.hwTextViewStyle);
    }

    public HwTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(ContextThemeHelper.wrapContext(context, defStyleAttr, R.style.Theme_Emui_HwTextView), attrs, defStyleAttr);
        // Indexes 0, 1 and 2 of the styled array give the minimum size, the step and the
        // line-limit flag, and they must be read before recycle.
        TypedArray ta = super.getContext().obtainStyledAttributes(attrs, TextViewAttrs.ids, defStyleAttr, R.style.Widget_Emui_HwTextView);
        this.autoSizeMinTextSize = ta.getDimension(0, 0.0f);
        this.autoSizeStepGranularity = ta.getDimension(1, 0.0f);
        this.autoSizeLimitLines = ta.getInt(2, 0) == 1;
        ta.recycle();
        // When neither value is styled, take the platform's auto-size values, then turn platform
        // auto-sizing off so only onMeasure resizes the text.
        if (Float.compare(this.autoSizeMinTextSize, 0.0f) == 0 && Float.compare(this.autoSizeStepGranularity, 0.0f) == 0) {
            this.autoSizeMinTextSize = getAutoSizeMinTextSize();
            this.autoSizeStepGranularity = getAutoSizeStepGranularity();
            setAutoSizeTextTypeWithDefaults(0);
        }
        this.measurePaint = new TextPaint();
        // The paint is copied after super so it has the styled paint, and the base size is
        // captured here before any shrinking.
        this.measurePaint.set(getPaint());
        this.baseTextSize = getTextSize();
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        super.setText(charSequence, bufferType);
        // Re-measure only when shrinking is enabled, because new text can need a different size.
        if (this.autoSizeMinTextSize > 0.0f && this.autoSizeStepGranularity > 0.0f) {
            requestLayout();
        }
    }

    /**
     * Converts both values to pixels with the given TypedValue unit, using system resources when
     * there is no context; they apply from the next measure.
     */
    public void setAutoSizeDimensions(int minSize, int step, int unit) {
        Context context = getContext();
        Resources res2 = context == null ? Resources.getSystem() : context.getResources();
        this.autoSizeMinTextSize = TypedValue.applyDimension(unit, (float) minSize, res2.getDisplayMetrics());
        this.autoSizeStepGranularity = TypedValue.applyDimension(unit, (float) step, res2.getDisplayMetrics());
    }

    @Override
    public void setTextAppearance(int textAppearance) {
        super.setTextAppearance(textAppearance);
        // Only an appearance that sets a text size changes the base size; otherwise the earlier
        // base is kept.
        TypedArray appearance = getContext().obtainStyledAttributes(textAppearance, new int[]{android.R.attr.textSize});
        if (appearance.hasValue(0)) {
            this.baseTextSize = getTextSize();
        }
        appearance.recycle();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        this.baseTextSize = getTextSize();
    }

    public void setAutoTextSize(float textSize) {
        Context context = getContext();
        // Unit 2 is scaled pixels, so the base is stored in pixels while the superclass applies
        // the same size in sp.
        this.baseTextSize = TypedValue.applyDimension(2, textSize, (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics());
        super.setTextSize(2, textSize);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean shrink;
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width sets no limit, so the text is measured against the largest int.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            width = Integer.MAX_VALUE;
        }
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int hSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int maxWidth = getMaxWidth();
        int maxHeight = getMaxHeight();
        // -1 is skipped, so only a set maximum narrows the width or height.
        if (maxWidth != -1 && maxWidth < width) {
            width = maxWidth;
        }
        if (maxHeight != -1 && maxHeight < height) {
            height = maxHeight;
        }
        // Padding here includes compound drawables, and a negative result skips all shrinking.
        int availableWidth = (width - getTotalPaddingLeft()) - getTotalPaddingRight();
        if (availableWidth >= 0) {
            if (this.measurePaint == null) {
                this.measurePaint = new TextPaint();
            }
            this.measurePaint.set(getPaint());
            // Shrinking runs only when both the minimum and the step are positive, and not when
            // line limiting is on with unbounded max lines.
            if (!(this.autoSizeLimitLines && getMaxLines() == Integer.MAX_VALUE) && Float.compare(this.autoSizeMinTextSize, 0.0f) > 0 && Float.compare(this.autoSizeStepGranularity, 0.0f) > 0) {
                float textSize = this.baseTextSize;
                CharSequence textToMeasure = getText();
                TransformationMethod transformationMethod = getTransformationMethod();
                if (transformationMethod != null) {
                    // Measures the text as it is displayed, for example after a password
                    // transformation.
                    textToMeasure = transformationMethod.getTransformation(textToMeasure, this);
                }
                // Step the text size down until the text fits or the minimum size is reached
                while (true) {
                    this.measurePaint.setTextSize(textSize);
                    float lineWidth = this.measurePaint.measureText(textToMeasure.toString());
                    // In single-line mode the text's one-line width is compared with the available
                    // width. Example: starting at 48px with a minimum of 36 and a step of 5, text
                    // that is too wide tries 48, 43, 38 and then 33, which stops because it is no
                    // longer above the minimum.
                    if (!this.autoSizeLimitLines || getMaxLines() == 1) {
                        shrink = false;
                        if (Float.compare(lineWidth, (float) availableWidth) > 0 && Float.compare(textSize, this.autoSizeMinTextSize) > 0) {
                            shrink = true;
                        }
                    } else {
                        shrink = false;
                        CharSequence currentText = getText();
                        // Otherwise the text is laid out at the trial size, and shrinking
                        // continues while it needs more lines than max lines; null text counts as
                        // zero lines.
                        int lineCount = currentText == null ? 0 : StaticLayout.Builder.obtain(currentText, 0, currentText.length(), this.measurePaint, availableWidth).build().getLineCount();
                        if (lineCount > getMaxLines() && textSize > this.autoSizeMinTextSize) {
                            shrink = true;
                        }
                    }
                    if (!shrink) {
                        break;
                    }
                    textSize -= this.autoSizeStepGranularity;
                }
                // The last step can pass below the minimum, as 33 does in the example, so the size
                // is raised back to the minimum.
                if (textSize < this.autoSizeMinTextSize) {
                    textSize = this.autoSizeMinTextSize;
                }
                int availableWidth2 = width;
                // Unit 0 is pixels. Calling super skips the override that would overwrite
                // baseTextSize, so the next pass starts again from the full size.
                super.setTextSize(0, textSize);
                // Mode 0 is UNSPECIFIED. With a bounded height and more than one line allowed,
                // lines that do not fit vertically are trimmed.
                if (hSpecMode != 0 && getMaxLines() > 1) {
                    int availableWidth3 = (availableWidth2 - getTotalPaddingLeft()) - getTotalPaddingRight();
                    int availableHeight = (height - getExtendedPaddingBottom()) - getExtendedPaddingTop();
                    if (availableHeight > 0) {
                        int currentTextLineCount = 0;
                        this.measuredLayout = new StaticLayout(getText(), this.measurePaint, availableWidth3, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
                        int currentTextLineCount2 = this.measuredLayout.getLineCount();
                        if (this.measuredLayout.getHeight() > availableHeight && currentTextLineCount2 > 1 && currentTextLineCount2 <= getMaxLines() + 1) {
                            currentTextLineCount = currentTextLineCount2 - 1;
                        }
                        if (currentTextLineCount != 0) {
                            setMaxLines(currentTextLineCount);
                        }
                    }
                }
            }
        }
        // The superclass measures with the size and line limit chosen above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
