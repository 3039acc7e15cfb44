/*
 * Records the user's choice in the network notice and keeps its two radio buttons mutually
 * exclusive by setting both each time.
 */
package app.ui.floatwindow;

import android.view.View;

import com.huawei.hwremotedesktop.R;

public final class ModeSelectClickListener implements View.OnClickListener {
    public final FloatViewManager manager;

    public ModeSelectClickListener(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View view) {
        // Any view other than the first option selects mode 1. Mode 0 makes confirm open network
        // settings; mode 1 makes it switch the window back on.
        if (view.getId() == R.id.checked_text1) {
            manager.mode = 0;
            manager.radioButton1.setChecked(true);
            manager.radioButton2.setChecked(false);
        } else {
            manager.mode = 1;
            manager.radioButton1.setChecked(false);
            manager.radioButton2.setChecked(true);
        }
    }
}
