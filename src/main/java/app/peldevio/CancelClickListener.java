/*
 * Passes a click on the overlay's cancel button to ShareController, along with the shared
 * instance's dialogType and true. It does not touch overlayView or dialogShowing itself.
 */
package app.peldevio;

import android.view.View;

import com.huawei.hwremotedesktop.controller.ShareController;

import java.util.Objects;

public final class CancelClickListener implements View.OnClickListener {
    public final PeldeVioImpl peldeVio;

    public CancelClickListener(PeldeVioImpl peldeVio) {
        this.peldeVio = peldeVio;
    }

    @Override
    public final void onClick(View view) {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        Objects.requireNonNull(peldeVio2);
        ShareController.getInstance().handlingCancelClick(peldeVio2.dialogType, true);
    }
}
