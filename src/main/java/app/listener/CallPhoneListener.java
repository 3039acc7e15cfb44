package app.listener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.activity.AboutActivity;

/**
 * The call card of the About page: opens the dialer with the brand's service number.
 */
public final class CallPhoneListener implements View.OnClickListener {
    private final AboutActivity activity;

    public CallPhoneListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        dial(activity);
    }

    /**
     * open the dialer with the brand's service number
     *
     * @param activity Activity
     */
    public static void dial(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + DeviceUtils.getBrandServiceTel())));
        } catch (ActivityNotFoundException exception) {
            DeviceUtils.logRdError("AboutActivity", "dialer not found");
        }
    }
}
