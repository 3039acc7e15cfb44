/*
 * Handles the negative button of the custom dialog. It dismisses the dialog and clears
 * dialogShowing, and unlike the confirm path it does not notify ShareController.
 */
package app.peldevio;

import android.content.DialogInterface;

import java.util.Objects;

/**
 * Wired to the negative button of the dialog built by PeldeVioImpl.showCustomDialog.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public final PeldeVioImpl peldeVio;

    public CancelDialogListener(PeldeVioImpl peldeVio) {
        this.peldeVio = peldeVio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        Objects.requireNonNull(peldeVio2);
        dialogInterface.dismiss();
        // Cleared after the dismiss so the flag matches the closed dialog, letting later show
        // logic see that nothing is up.
        peldeVio2.dialogShowing = false;
    }
}
