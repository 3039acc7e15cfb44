/*
 * Passes a click on the overlay's confirm button to ShareController with the shared instance's
 * dialogType. A null peldeVio throws before the controller is reached.
 */
package app.peldevio;

import android.view.View;

import com.huawei.hwremotedesktop.controller.ShareController;

import java.util.Objects;

public final class ConfirmClickListener implements View.OnClickListener {
    public final PeldeVioImpl peldeVio;

    public ConfirmClickListener(PeldeVioImpl peldeVio2) {
        this.peldeVio = peldeVio2;
    }

    @Override
    public final void onClick(View view) {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        Objects.requireNonNull(peldeVio2);
        ShareController.getInstance().handlingConfirmClick(peldeVio2.dialogType);
    }
}
