/*
 * Shows a captcha slot that starts as an icon and can switch to a number. The constructor inflates
 * the layout and adds it as the only child, and setText swaps the icon for the text.
 */
package com.huawei.hwremotedesktop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hwremotedesktop.R;

/**
 * 验证码View
 *
 */
public class CaptchaView extends FrameLayout {
    public TextView numberText;
    public ImageView iconView;

    public CaptchaView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);

        // 加载已定义好的layout
        View captchaView =
                LayoutInflater.from(getContext()).inflate(R.layout.captcha_view, this, false);

        // 获取并初始化layout内部各个组件
        numberText = captchaView.findViewById(R.id.tv_captcha_number);
        iconView = captchaView.findViewById(R.id.iv_captcha_icon);

        // 显示layout内部组件
        addView(captchaView);
    }

    /**
     * Takes effect only while the number text is GONE. Once the number is shown, later calls are
     * ignored, so the first text stays until something else hides numberText again.
     */
    public void setText(String text) {
        if (numberText.getVisibility() != GONE) {
            return;
        }
        numberText.setVisibility(VISIBLE);
        numberText.setText(text);
        iconView.setVisibility(GONE);
    }
}
