/*
 * Shows a six-slot verification code: a cursorless EditText takes the typing and gets a
 * CodeTextWatcher built with this view, while six CaptchaView slots show each digit or a
 * placeholder icon. Once inputCode holds six characters, updateInput hands the code to the owning
 * ConnectActivity's controller as a room request, guarded by isSubmitting, or clears the input and
 * shows an error when no controller or network is available.
 */
package com.huawei.hwremotedesktop.activity.connect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.ui.connect.CodeTextWatcher;
import app.ui.connect.ConnectCallback;
import app.device.DeviceUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.net.NetworkType;
import com.huawei.hwremotedesktop.view.CaptchaView;

/**
 * 验证码视图
 *
 */
public class VerifyCodeView extends RelativeLayout {

    /**
     * EditText输入框
     */
    public EditText editText;

    /**
     * 0-9数字TextView
     */
    public CaptchaView[] captchaViews;

    /**
     * 接收输入框数字
     */
    public String inputCode;

    /**
     * 验证码视图数组
     */
    public int[] captchaIds = new int[]{R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five, R.id.tv_six};

    /**
     * 输入框监听事件
     */
    public ConnectCallback onEditTextListener;

    /**
     * 是否正在提交验证码
     */
    public boolean isSubmitting = false;

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        View.inflate(context, R.layout.view_verify_code, this);

        // 添加验证码视图
        captchaViews = new CaptchaView[6];
        // captchaViews is sized 6 to match the six ids, so adding an id without growing the array
        // would overflow it.
        for (int i = 0; i < captchaIds.length; i++) {
            captchaViews[i] = findViewById(captchaIds[i]);
        }

        editText = findViewById(R.id.edit_text_view);
        editText.setCursorVisible(false);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Posted rather than called directly, so the focus request runs later on the UI thread,
        // after construction has returned.
        post(() -> editText.requestFocus());
        editText.addTextChangedListener(new CodeTextWatcher(this));
    }

    /**
     * 清空验证码的输入内容
     */
    public void clearInput() {
        // 清除验证码视图内容
        for (int i = 0; i < captchaIds.length; i++) {
            CaptchaView captchaView = captchaViews[i];
            captchaView.iconView.setVisibility(View.VISIBLE);
            captchaView.numberText.setText("");
            captchaView.numberText.setVisibility(View.GONE);
        }

        // 清除输入框内容
        editText.setText("");
    }

    /**
     * Tries to submit the code when it is complete, then redraws all six slots from inputCode.
     */
    public static void updateInput(VerifyCodeView verifyCodeView) {
        // Nothing is submitted while no listener is set, a submission is already flagged, or fewer
        // than six characters are present.
        if (verifyCodeView.onEditTextListener != null && !verifyCodeView.isSubmitting
            && verifyCodeView.getInputContentLength() >= 6) {
            final ConnectCallback onEditTextListener = verifyCodeView.onEditTextListener;
            final String code = verifyCodeView.inputCode;
            // The listener must be the ConnectActivity itself, since its connection state,
            // controller and tip methods are reached through this cast.
            ConnectActivity activity = (ConnectActivity) onEditTextListener;
            app.util.DeviceUtils.logInfo("ConnectActivity", "onCodeInputCompleted, mIsConnect: " + activity.isConnect);
            if (!activity.isConnect) {
                if (activity.controller != null) {
                    NetworkType type = DeviceUtils.getNetworkType();
                    if (!NetworkType.NONE.equals(type)) {
                        activity.showNormalTip(activity.getResources().getString(R.string.connecting));
                        // Set before requestRoom so later text changes cannot send a second
                        // request; nothing here clears it again.
                        activity.verifyCodeView.isSubmitting = true;
                        activity.controller.requestRoom(code);
                    } else {
                        // With no network, the entered code is wiped and a connection failure is
                        // shown instead of sending a request.
                        activity.verifyCodeView.clearInput();
                        activity.showErrorTip(activity.getString(R.string.connect_failed));
                    }
                } else {
                    activity.verifyCodeView.clearInput();
                    activity.showErrorTip(activity.getString(R.string.connect_failed));
                }
            }
        }
        // Example: inputCode "123" puts 1, 2 and 3 in slots 0-2 and the placeholder icon in slots
        // 3-5; characters past the sixth are not shown.
        for (int i = 0; i < 6; i++) {
            if (i < verifyCodeView.getInputContentLength()) {
                verifyCodeView.captchaViews[i].setText(String.valueOf(verifyCodeView.inputCode.charAt(i)));
            } else {
                CaptchaView captchaView = verifyCodeView.captchaViews[i];
                captchaView.iconView.setVisibility(View.VISIBLE);
                captchaView.numberText.setText("");
                captchaView.numberText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获取输入内容长度
     * @return 长度
     */
    private int getInputContentLength() {
        // A null inputCode counts as length 0, so before any input every slot shows the
        // placeholder.
        return inputCode == null ? 0: inputCode.length();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setOnEditTextListener(ConnectCallback listener) {
        onEditTextListener = listener;
    }
}
