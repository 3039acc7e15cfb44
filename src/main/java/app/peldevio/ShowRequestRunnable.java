/*
 * Builds the request-share overlay on the main thread. It inflates the layout, fills the message
 * and buttons from the strings given to showRequestShareDialog, and adds the view to the
 * WindowManager with float params. That caller has already checked windowManager for null. When an
 * overlay already exists, it only sets dialogShowing.
 */
package app.peldevio;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.CommonUtils;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.hwbutton.widget.HwButton;
import com.huawei.uikit.hwtextview.widget.HwTextView;

public final class ShowRequestRunnable implements Runnable {
    /**
     * All three strings are captured when showRequestShareDialog posts the runnable and are read
     * once in run.
     */
    public final String cancelText;
    public final String confirmText;
    public final String message;
    public final PeldeVioImpl peldeVio;

    public ShowRequestRunnable(PeldeVioImpl peldeVio2, String str, String str2, String str3) {
        this.peldeVio = peldeVio2;
        this.message = str;
        this.confirmText = str2;
        this.cancelText = str3;
    }

    @Override
    public final void run() {
        PeldeVioImpl peldeVio2 = this.peldeVio;
        String str = this.message;
        String str2 = this.confirmText;
        String str3 = this.cancelText;
        // While an overlay exists, the strings of a later request are ignored and the existing
        // view stays as it is.
        if (peldeVio2.overlayView == null) {
            View inflate = LayoutInflater.from(peldeVio2.context).inflate(R.layout.layout_request_share_screen, (ViewGroup) null);
            ((HwTextView) inflate.findViewById(R.id.request_share_message)).setText(str);
            TextView textView = (HwButton) inflate.findViewById(R.id.request_share_confirm);
            // An empty or null label hides the button (8 is GONE) and attaches no listener.
            if (TextUtils.isEmpty(str2)) {
                textView.setVisibility(8);
            } else {
                textView.setVisibility(0);
                textView.setText(str2);
                textView.setOnClickListener(new ConfirmClickListener(peldeVio2));
            }
            HwButton hwButton = (HwButton) inflate.findViewById(R.id.request_share_cancel);
            if (TextUtils.isEmpty(str3)) {
                hwButton.setVisibility(8);
            } else {
                hwButton.setVisibility(0);
                hwButton.setText(str3);
                hwButton.setOnClickListener(new CancelClickListener(peldeVio2));
            }
            // The divider only makes sense between two visible buttons
            if (textView.getVisibility() == 8 || hwButton.getVisibility() == 8) {
                inflate.findViewById(R.id.request_share_divider).setVisibility(8);
            }
            LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.ll_request_share_screen);
            // Keeps the card within 90% of the screen height after each layout.
            linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new HeightLimitListener(linearLayout));
            // Stored before addView, so the guard above sees the overlay from here on.
            peldeVio2.overlayView = inflate;
            peldeVio2.windowManager.addView(peldeVio2.overlayView, CommonUtils.createFloatParams(peldeVio2.context));
        }
        // Set even when no new overlay was built, so a repeated request still marks the prompt as
        // showing.
        peldeVio2.dialogShowing = true;
    }
}
