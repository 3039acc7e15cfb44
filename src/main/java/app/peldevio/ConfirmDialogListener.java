package app.peldevio;

import android.content.DialogInterface;

import com.huawei.hwremotedesktop.controller.ShareController;

import java.util.Objects;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final PeldeVioImpl peldeVio;

    public ConfirmDialogListener(PeldeVioImpl peldeVio2) {
        this.peldeVio = peldeVio2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        Objects.requireNonNull(peldeVio2);
        // Dismisses before notifying ShareController, then clears dialogShowing so the flag
        // matches the closed dialog. A null peldeVio fails before anything is dismissed.
        dialogInterface.dismiss();
        ShareController.getInstance().handlingConfirmClick(peldeVio2.dialogType);
        peldeVio2.dialogShowing = false;
    }
}
