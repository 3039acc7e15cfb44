/*
 * Closes the connect activity when a dialog button is clicked; neither the dialog nor the pressed
 * button is checked, so every button finishes it.
 */
package app.ui.connect;

import android.content.DialogInterface;

import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {

    public final ConnectActivity activity;

    public FinishOnClickListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
