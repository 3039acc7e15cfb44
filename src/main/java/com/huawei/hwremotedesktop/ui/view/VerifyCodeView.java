/*
 * A six-character code entry made of six CaptchaView boxes driven by one EditText. Typed text goes
 * to the EditText, whose VerifyCodeWatcher is given this view. The static helpers expose the
 * stored code, the pause flag and the EditText. updateViews notifies the listener once six
 * characters exist and redraws every box from the code. clear resets the boxes to icons and
 * empties the EditText, while pauseInput and resumeInput only toggle the flag that isInputPaused
 * reports.
 */
package com.huawei.hwremotedesktop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import client.remote.app.common.widget.OnEditTextListener;
import client.remote.app.ui.widget.VerifyCodeWatcher;

import com.huawei.hwremotedesktop.R;

import java.util.Optional;

/**
 * 安全码输入组件
 */
public class VerifyCodeView extends RelativeLayout {
    /**
     * Box order follows this array: index 0 shows the first character of the code.
     */
    public int[] codeViewIds = {R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four, R.id.tv_five, R.id.tv_six};

    public CaptchaView codeViews[];

    public String code;

    public EditText editText;

    // 是否暂停输入
    public boolean inputPaused = false;

    public OnEditTextListener listener;

    public VerifyCodeView(Context context) {
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        inflate(context, R.layout.view_verify_code, this);
        codeViews = new CaptchaView[codeViewIds.length];
        for (int i = 0; i < codeViewIds.length; i++) {
            codeViews[i] = findViewById(codeViewIds[i]);
        }

        editText = findViewById(R.id.edit_text_view);
        // The cursor is hidden and focus is requested so keystrokes go to this field, whose text
        // the boxes mirror.
        editText.setCursorVisible(false);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // The watcher is added last, after the boxes have been looked up.
        editText.addTextChangedListener(new VerifyCodeWatcher(this));
    }

    public EditText getEditText() {
        return editText;
    }

    public void setOnEditTextListener(OnEditTextListener listener) {
        this.listener = listener;
    }

    /**
     * 界面更新
     *
     * @param view 安全码输入组件
     */
    public static void updateViews(VerifyCodeView view) {
        // A null code counts as length 0 here, so the listener is not called for it.
        int codeLength = Optional.ofNullable(view.code).map(String::length).orElse(0);
        // The listener fires on every update where the code has at least six characters, before
        // the boxes are redrawn.
        if (view.listener != null && codeLength >= 6) {
            view.listener.onTextComplete(view.code);
        }

        // Each of the six boxes is redrawn: with code "123", boxes 0 to 2 get 1, 2 and 3, and
        // boxes 3 to 5 go back to the icon.
        for (int i = 0; i < 6; i++) {
            if (i < view.code.length()) {
                view.codeViews[i].setText(String.valueOf(view.code.charAt(i)));
            } else {
                view.codeViews[i].showIcon();
            }
        }
    }

    /**
     * 设置当前输入的安全码
     *
     * @param view 安全码输入组件
     * @param code 安全码
     * @return 设置的安全码
     */
    public static String setCode(VerifyCodeView view, String code) {
        // This only stores the code; the boxes change when updateViews runs.
        view.code = code;
        return code;
    }

    /**
     * 是否暂停输入
     *
     * @param view 安全码输入组件
     * @return 暂停时为true
     */
    public static boolean isInputPaused(VerifyCodeView view) {
        return view.inputPaused;
    }

    /**
     * 获取输入框
     *
     * @param view 安全码输入组件
     * @return 输入框
     */
    public static EditText editTextOf(VerifyCodeView view) {
        return view.editText;
    }

    /**
     * 清空用户的输入
     */
    public void clear() {
        for (int i = 0; i < codeViewIds.length; i++) {
            codeViews[i].showIcon();
        }
        // Emptying the EditText raises text-change callbacks, so the watcher sees the cleared
        // input too.
        editText.setText("");
    }

    /**
     * 暂停输入
     */
    public void pauseInput() {
        // The flag is read only through isInputPaused.
        inputPaused = true;
    }

    /**
     * 恢复输入
     */
    public void resumeInput() {
        inputPaused = false;
    }
}
