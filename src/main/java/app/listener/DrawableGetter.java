/*
 * Turns the src of each img tag into an image for the HTML shown in PrivacyWebActivity. It treats
 * the src as a drawable resource name in the activity's own package.
 */
package app.listener;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.huawei.hwremotedesktop.activity.PrivacyWebActivity;

import app.util.DeviceUtils;

/**
 * PrivacyWebActivity对于包含图片的<img>，定义其处理函数。
 */
public final class DrawableGetter implements Html.ImageGetter {
    private final PrivacyWebActivity activity;

    public DrawableGetter(PrivacyWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public Drawable getDrawable(String source) {
        // getIdentifier gives 0 when no drawable has that name. getDrawable then throws
        // NotFoundException, which is caught below.
        int drawableRes = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());
        Drawable drawable = null;
        try {
            drawable = activity.getResources().getDrawable(drawableRes, activity.getTheme());
            if (drawable != null) {
                // Html draws an image only within its bounds, so bounds are set to the intrinsic
                // size to show the drawable unscaled.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        } catch (Resources.NotFoundException exception) {
            DeviceUtils.logRdError("PrivacyWebActivity", "image not found");
        }

        // Stays null when the lookup throws.
        return drawable;
    }
}
