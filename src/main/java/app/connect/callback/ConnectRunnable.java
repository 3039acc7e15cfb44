package app.connect.callback;

import android.view.View;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

/**
 * hides the error info view or shows the no network state
 */
public final class ConnectRunnable implements Runnable {
    public final ConnectModelImpl owner;

    public final boolean hidden;

    public ConnectRunnable(ConnectModelImpl owner, boolean hidden) {
        this.owner = owner;
        this.hidden = hidden;
    }

    @Override
    public final void run() {
        ConnectModelImpl model = owner;
        // INVISIBLE keeps the error view's layout space, unlike GONE. The activity must be a
        // ConnectActivity or the cast fails.
        if (hidden) {
            ((ConnectActivity) model.view.view).errorInfoView.setVisibility(View.INVISIBLE);
        } else {
            ((ConnectActivity) model.view.view).showNoNetwork();
        }
    }
}
