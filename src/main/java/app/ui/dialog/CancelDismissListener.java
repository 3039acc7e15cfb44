/*
 * Negative-button listener for the custom dialog. It dismisses the dialog, then passes the
 * button's which value to the helper's callback if one is set at click time.
 */
package app.ui.dialog;

import android.content.DialogInterface;

import app.dialog.DialogCallback;

public final class CancelDismissListener implements DialogInterface.OnClickListener {
    public final CustomDialogHelper helper;

    public CancelDismissListener(CustomDialogHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        DialogCallback callback = helper.callback;
        if (callback != null) {
            callback.onNegativeClick(dialog, which);
        }
    }
}
