/*
 * Displays a network error message with an optional row that leads to the settings screen, and
 * enlarges its texts when the system font scale is very large. The constructor inflates the
 * layout, defaults the type to SET_NETWORK and sizes both texts. showErrorInfo then sets the
 * message, shows or hides the row, and records the type that getErrorType returns.
 */
package com.huawei.hwremotedesktop.view;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

public class ErrorInfoLabelView extends RelativeLayout {
    public HwTextView tipsText;
    public LinearLayout setNetworkLayout;
    public HwTextView jumpSettingsText;
    private static final float TEXT_SIZE_FOURTEEN = 14;
    private static final float TEXT_SIZE_SIXTEEN = 16;
    private static final String TAG = "ErrorInfoLabelView";
    private static final float RATIO = 1.75f;
    public ErrorType errorType;

    /**
     * 错误信息类型
     */
    public enum ErrorType {
        SET_NETWORK, // 需要设置网络
        CONNECT_AGAIN, // 重新连接
        SHOW_TEXT // 纯文字提示
    }

    public ErrorInfoLabelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.network_error, this);
        tipsText = findViewById(R.id.network_tv_tips);
        setNetworkLayout = findViewById(R.id.set_network_layout);
        jumpSettingsText = findViewById(R.id.jump_settings_text);

        // 默认设置为跳转设置界面
        errorType = ErrorType.SET_NETWORK;
        adjustTextSize(context, tipsText, TEXT_SIZE_SIXTEEN);
        adjustTextSize(context, jumpSettingsText, TEXT_SIZE_FOURTEEN);
    }

    /**
     * Acts only when the system font scale is at least RATIO. Above it, the size is set in pixels
     * as spToPx of the source size times 1.75, a unit the system font scale does not multiply
     * again; at exactly 1.75 the source size is set in sp. Example: scale 2.0 with 16 sp gives
     * spToPx(16) × 1.75 px.
     */
    public final void adjustTextSize(Context context, TextView textView, float sourceTextSize) {
        if (textView == null || context == null) {
            return;
        }
        boolean flagBigFontSize = getFontScale(context) >= RATIO;
        if (!flagBigFontSize) {
            return;
        }
        if (getFontScale(context) > RATIO) {
            float dePx = DeviceUtils.spToPx(context, (int) sourceTextSize) * RATIO;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dePx);
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sourceTextSize);
        }
    }

    /**
     * Reads the system font scale setting. If the setting is missing, the error is logged and 0 is
     * returned, which adjustTextSize treats as below RATIO and leaves sizes unchanged.
     */
    public final float getFontScale(Context context) {
        float fontScale = 0;
        try {
            fontScale = Settings.System.getFloat(context.getContentResolver(),
                    Settings.System.FONT_SCALE);
        } catch (Settings.SettingNotFoundException sException) {
            app.util.DeviceUtils.logRdError(TAG, "get size error");
        }
        return fontScale;
    }

    /**
     * SET_NETWORK shows the settings row and the other two types hide it. A null type leaves the
     * row as it is, is logged, and is still stored as the current type.
     */
    public void showErrorInfo(String text, ErrorType type) {
        tipsText.setText(text);
        if (type == ErrorType.SET_NETWORK) {
            setNetworkLayout.setVisibility(View.VISIBLE);
        } else if (type == ErrorType.CONNECT_AGAIN || type == ErrorType.SHOW_TEXT) {
            setNetworkLayout.setVisibility(View.GONE);
        } else {
            app.util.DeviceUtils.logRdInfo(TAG, "out of ErrorType enum");
        }
        errorType = type;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
