/*
 * Receives string values, and when one equals "stop_service_value" it opens RegionSelectActivity
 * and finishes the connect activity; any other value is ignored.
 */
package app.ui.connect;

import android.content.Intent;

import com.huawei.hwremotedesktop.activity.RegionSelectActivity;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

import java.util.function.Consumer;

public final class StopServiceListener implements Consumer<String> {

    public final ConnectActivity activity;

    public StopServiceListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(String str) {
        // The value is the receiver of equals, so it must not be null.
        if (str.equals("stop_service_value")) {
            activity.startActivity(new Intent(activity, RegionSelectActivity.class));
            activity.finish();
        }
    }
}
