/*
 * One box of the code entry row, showing either a single character or an icon in its place. Only
 * the two-argument constructor, the one layout inflation calls, inflates the child layout. It
 * styles the children from XML attributes, falling back to theme resources or to wrap content.
 * showIcon and setText depend on the two fields it fills, and each of them swaps which child is
 * visible.
 */
package com.huawei.hwremotedesktop.ui.view;

import a.b.a.z;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import client.remote.app.Styleables;

import com.huawei.hwremotedesktop.R;

/**
 * 连接配对时输入的验证码容器
 */
public class CaptchaView extends FrameLayout {
    public TextView textView;

    public ImageView iconView;

    public CaptchaView(Context context) {
        super(context);
    }

    public CaptchaView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // 获取视图
        View view = LayoutInflater.from(getContext()).inflate(R.layout.captcha_view, this, false);
        textView = view.findViewById(R.id.tv_captcha_number);
        iconView = view.findViewById(R.id.iv_captcha_icon);

        Resources resources = getResources();
        // TypedArray可以根据index获取到res的信息，属性attr为其中的属性信息
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, Styleables.CaptchaView);

        // The default text size comes from a dimension resource, or 0 when that resource cannot be
        // found; an attribute at index 5 overrides it.
        float textDimension;
        try {
            textDimension = resources.getDimension(R.dimen.emui_text_size_subtitle1);
        } catch (Resources.NotFoundException e) {
            z.g("CaptchaView", "Dimension res cannot found");
            textDimension = 0.0F;
        }
        float textSize = typedArray.getDimension(5, textDimension);
        // getDimension returns pixels, so the size is applied in pixel units to avoid scaling it
        // twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int textColor;
        try {
            textColor = resources.getColor(R.color.emui_text_primary, null);
        } catch (Resources.NotFoundException e) {
            z.g("CaptchaView", "Color res cannot found");
            textColor = 0;
        }
        // An attribute at index 4 overrides the resource color; the fallback of 0 is fully
        // transparent.
        textColor = typedArray.getColor(4, textColor);
        textView.setTextColor(textColor);

        ViewGroup.LayoutParams textLayoutParams = textView.getLayoutParams();
        // Width and height come from the attributes at indexes 6 and 3 and stay wrap content when
        // they are absent.
        int textWidth = typedArray.getDimensionPixelSize(6,
            LayoutParams.WRAP_CONTENT);
        textLayoutParams.width = textWidth;
        int textHeight = typedArray.getDimensionPixelSize(3,
            LayoutParams.WRAP_CONTENT);
        textLayoutParams.height = textHeight;
        textView.requestLayout();

        // Index 1 picks the icon drawable, with the launcher icon as the default; indexes 2 and 0
        // set the icon's width and height.
        int iconSrc = typedArray.getResourceId(1, R.mipmap.ic_launcher);
        iconView.setImageResource(iconSrc);

        ViewGroup.LayoutParams iconLayoutParams = iconView.getLayoutParams();
        int iconWidth = typedArray.getDimensionPixelSize(2,
            LayoutParams.WRAP_CONTENT);
        iconLayoutParams.width = iconWidth;
        int iconHeight = typedArray.getDimensionPixelSize(0,
            LayoutParams.WRAP_CONTENT);
        iconLayoutParams.height = iconHeight;
        iconView.setLayoutParams(iconLayoutParams);

        // The typed array is recycled once every attribute has been read and is not used
        // afterwards.
        typedArray.recycle();
        addView(view);
    }

    public CaptchaView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * 展示图标
     */
    public void showIcon() {
        iconView.setVisibility(View.VISIBLE);
        // Clearing the text as well means a later setText starts from an empty hidden label.
        textView.setText("");
        textView.setVisibility(View.GONE);
    }

    /**
     * 展示文字
     *
     * @param text 展示的文字
     */
    public void setText(String text) {
        // Text is written only while the label is hidden: after showIcon, setText("5") shows 5,
        // but a following setText("7") is ignored until showIcon runs again.
        if (textView.getVisibility() == View.GONE) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            iconView.setVisibility(View.GONE);
        }
    }
}
