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
        // Focus is requested first, so onCodeLayoutFocused runs after the request.
        activity.codeLayout.requestFocus();
        activity.onCodeLayoutFocused();
    }
}
