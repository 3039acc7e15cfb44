package com.huawei.uikit.hwprogressbar.graphics.drawable;

import ui.progress.drawable.RingProgressDrawable;

/**
 * Ring whose progress an animator drives (see ProgressUpdateListener).
 */
public class HwLoadingDrawableImpl extends RingProgressDrawable {
    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }
}
