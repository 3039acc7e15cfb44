/*
 * Dialog button listener that finishes RegionSelectActivity. The button index is ignored, so any
 * button closes the page.
 */
package app.listener;

import android.content.DialogInterface;

import com.huawei.hwremotedesktop.activity.RegionSelectActivity;

/**
 * RegionSelectActivity的弹窗点击按钮后的监听器。
 */
public final class RegionFinishListener implements DialogInterface.OnClickListener {
    private final RegionSelectActivity activity;

    public RegionFinishListener(RegionSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
