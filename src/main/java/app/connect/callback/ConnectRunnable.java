/*
 * Runnable that updates the connect screen for one network state: it hides the error info view
 * when the network is available and otherwise shows the no-network state.
 */
package app.connect.callback;

import android.view.View;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

/**
 * hides the error info view or shows the no network state
 */
public final class ConnectRunnable implements Runnable {
    public final ConnectModelImpl owner;

    public final boolean networkAvailable;

    public ConnectRunnable(ConnectModelImpl owner, boolean networkAvailable) {
        this.owner = owner;
        this.networkAvailable = networkAvailable;
    }

    @Override
    public final void run() {
        ConnectModelImpl model = owner;
        // Both branches cast the model's view to ConnectActivity, which throws ClassCastException
        // for any other type.
        if (networkAvailable) {
            ((ConnectActivity) model.view.view).errorInfoView.setVisibility(View.INVISIBLE);
        } else {
            ((ConnectActivity) model.view.view).showNoNetwork();
        }
    }
}
