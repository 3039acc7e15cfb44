/*
 * Shows the connect activity's popup menu when the bound view is clicked.
 */
package app.ui.connect;

import android.view.View;
import android.widget.PopupMenu;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class PopupMenuClickListener implements View.OnClickListener {

    public final ConnectActivity activity;

    public PopupMenuClickListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The menu is read from the activity at click time, so a menu created after this listener
        // still shows; while it is null the click does nothing.
        PopupMenu popupMenu = activity.popupMenu;
        if (popupMenu != null) {
            popupMenu.show();
        }
    }
}
