/*
 * Click listener for the floating window's close icon; it asks the manager to show the close
 * confirmation dialog.
 */
package app.ui.floatwindow;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    public final FloatViewManager manager;

    public CloseClickListener(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View view) {
        manager.showCloseDialog();
    }
}
