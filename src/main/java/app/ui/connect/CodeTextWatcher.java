package app.ui.connect;

import android.text.Editable;
import android.text.TextWatcher;

import com.huawei.hwremotedesktop.activity.connect.VerifyCodeView;

/**
 * Keeps VerifyCodeView's input code in step with its edit text and lets it redraw, or submit at six
 * digits, on each change.
 */
public final class CodeTextWatcher implements TextWatcher {
    public final VerifyCodeView verifyCodeView;

    public CodeTextWatcher(VerifyCodeView verifyCodeView) {
        this.verifyCodeView = verifyCodeView;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        verifyCodeView.inputCode = editable.toString();
        VerifyCodeView.updateInput(verifyCodeView);
    }
}
