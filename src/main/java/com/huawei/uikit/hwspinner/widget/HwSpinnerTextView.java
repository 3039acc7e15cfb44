/*
 * A CheckedTextView item for a spinner popup that, while being measured, shrinks its text size
 * step by step until the transformed text fits the available width, stopping at a minimum size.
 * The minimum and the step come from styled attributes. When both are zero they come from the
 * platform auto-size settings instead, and platform auto-sizing is then turned off.
 * mCurrentTextSize is the starting size for every shrink pass; it is set at construction and by
 * setAutoTextSize, and setText requests a layout so the pass runs again.
 */
package com.huawei.uikit.hwspinner.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckedTextView;

import ui.spinner.SpinnerAttrs;

/**
 * Common popup window item.
 */
@SuppressLint("AppCompatCustomView")
public class HwSpinnerTextView extends CheckedTextView {
    /**
     * Copy of the view's paint, used to measure text at trial sizes without changing the view's
     * own paint.
     */
    public TextPaint mMeasurePaint;
    public float mAutoSizeMinTextSize;
    public float mAutoSizeStepGranularity;
    /**
     * Starting size in pixels for each shrink pass; onMeasure never writes it, so each pass starts
     * from the full size rather than from the last shrunk size.
     */
    public float mCurrentTextSize;

    public HwSpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a =
                context.obtainStyledAttributes(attrs, SpinnerAttrs.popupAttrs, 0, 0);
        // A value of zero for either attribute means it was not given.
        mAutoSizeMinTextSize = a.getDimension(0, 0);
        mAutoSizeStepGranularity = a.getDimension(1, 0);
        a.recycle();
        // Only when neither attribute is given are the platform auto-size values used as the
        // fallback.
        if (mAutoSizeMinTextSize == 0 && mAutoSizeStepGranularity == 0) {
            mAutoSizeMinTextSize = getAutoSizeMinTextSize();
            mAutoSizeStepGranularity = getAutoSizeStepGranularity();
            setAutoSizeTextTypeWithDefaults(0);
        }

        mMeasurePaint = new TextPaint();
        mMeasurePaint.set(getPaint());
        mCurrentTextSize = getTextSize();

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myContentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified width means no limit, so the text only shrinks if a max width caps it.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            myContentWidth = Integer.MAX_VALUE;
        }
        int myContentHeight = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int rtnWidth = myContentWidth;
        int rtnHeight = myContentHeight;
        int maxWidth = getMaxWidth();
        int maxHeight = getMaxHeight();
        // A value of -1 means no maximum is set, so the measured size is kept.
        if (maxWidth != -1 && maxWidth < rtnWidth) {
            rtnWidth = maxWidth;
        }
        if (maxHeight != -1 && maxHeight < rtnHeight) {
            rtnHeight = maxHeight;
        }

        int textMaxWidth = rtnWidth - getTotalPaddingLeft() - getTotalPaddingRight();
        // The width is negative when padding exceeds the available width; the view is then
        // measured normally with no resizing.
        if(textMaxWidth < 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (mMeasurePaint == null) {
            mMeasurePaint = new TextPaint();
        }
        mMeasurePaint.set(getPaint());
        if (mAutoSizeMinTextSize > 0 && mAutoSizeStepGranularity > 0) {
            float textSize = mCurrentTextSize;

            // 当前 TextView 的原始输入文本
            CharSequence inputText = getText();
            // 获取 TransformationMethod实例：
            TransformationMethod mSaveTransformationMethod = getTransformationMethod();
            CharSequence text = inputText;

            // 若 mSaveTransformationMethod 不为空，对inputText进行变换后的文本输出，从而获取字符串宽度，
            // 确保准确地适配大小写转换等特殊变换后的文本。
            if (mSaveTransformationMethod != null) {
                text = mSaveTransformationMethod.getTransformation(text, this);
            }
            while (true) {
                mMeasurePaint.setTextSize(textSize);
                float textWidth = mMeasurePaint.measureText(text.toString());
                // The size steps down while the text is too wide and still above the minimum.
                // Example: start 20, min 12, step 3 gives 20, 17, 14, 11, and the loop stops at 11
                // because 11 is not above 12.
                if ((Float.compare(textWidth,textMaxWidth) > 0) && (Float.compare(textSize, mAutoSizeMinTextSize) > 0)) {
                    textSize -= mAutoSizeStepGranularity;
                } else {
                    break;
                }
            }
            // Clamps an overshoot back to the minimum, so in the example above 11 becomes 12.
            textSize = (textSize < mAutoSizeMinTextSize) ? mAutoSizeMinTextSize : textSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // 设置TextView高度（多行高度）逻辑，避免文字大小缩小后，最大行数未变，换行后其仍超出自身高度导致文字不显示
            if (mode != MeasureSpec.UNSPECIFIED) {
                int maxLines = getMaxLines();
                if (maxLines > 1) {
                    int textContentWidth = rtnWidth - getTotalPaddingLeft() - getTotalPaddingRight();
                    int textContentHeight = rtnHeight - getExtendedPaddingBottom() - getExtendedPaddingTop();
                    if (textContentHeight > 0) {
                        StaticLayout mStaticLayout = new StaticLayout(getText(), getPaint(), textContentWidth,
                                Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
                        int lineCount = mStaticLayout.getLineCount();

                        /**
                         * need to reduce maxLine
                         */
                        boolean needRecalculateMaxLine =
                                ((mStaticLayout.getHeight() > textContentHeight) && (lineCount > 1) && (lineCount <= maxLines + 1));
                        if (needRecalculateMaxLine) {
                            setMaxLines(lineCount - 1);
                        }
                    }
                }
            }
        }
        // Measures with the final text size and max lines.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Set autoSize text size.
     *
     * @param size text size in sp
     */
    public void setAutoTextSize(float size) {
        Context mContext = getContext();
        Resources resources;

        // Falls back to system resources when there is no context.
        if (mContext == null) {
            resources = Resources.getSystem();
        } else {
            resources = mContext.getResources();
        }
        // Stores the size in pixels so it matches the pixel units that onMeasure shrinks from.
        float applyDimensionSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.getDisplayMetrics());
        mCurrentTextSize = applyDimensionSize;
        super.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public boolean isClickable() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When touch exploration is on, the item reports itself as not clickable, whatever its
        // clickable flag says.
        boolean isD = accessibilityManager != null && accessibilityManager.isEnabled()
                && accessibilityManager.isTouchExplorationEnabled();
        if (isD) {
            return false;
        }
        return super.isClickable();
    }

    @Override
    public void setSelected(boolean selected) {
        // Records the pressed state before super.setSelected, because that call may change it.
        final boolean wasPressed = isPressed();
        super.setSelected(selected);
        if (!selected && wasPressed != isPressed()) {
            // Restore the pressed state when selected is false and
            // the pressed state was changed.
            setPressed(wasPressed);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Only triggers a new measure pass, and with it a new shrink, when custom shrinking is
        // active.
        if (Float.compare(mAutoSizeMinTextSize, 0) > 0 && Float.compare(mAutoSizeStepGranularity, 0) > 0) {
            /**
             * change autotextsize if change text.
             */
            // 需要计算大小，以适应新文本。 该方法可以保证计算自适应大小
            requestLayout();
        }
    }
}
