package app.ui.connect;

import android.view.View;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class FocusOnClickListener implements View.OnClickListener {

    public final ConnectActivity activity;

    public FocusOnClickListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Focus is requested first, so the keyboard opens on the focused code field.
        activity.codeEditText.requestFocus();
        activity.showKeyboard();
    }
}
