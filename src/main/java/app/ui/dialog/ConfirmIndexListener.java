/*
 * Positive-button listener for view dialogs. It gives the helper's callback the stored dialog id
 * instead of the button's which value, and does not call dismiss itself.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import app.dialog.DialogCallback;

public final class ConfirmIndexListener implements DialogInterface.OnClickListener {
    public final CustomDialogHelper helper;
    public final int index;

    public ConfirmIndexListener(CustomDialogHelper helper, int index) {
        this.helper = helper;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogCallback callback = helper.callback;
        if (callback != null) {
            callback.onPositiveClick(dialog, index);
        }
    }
}
