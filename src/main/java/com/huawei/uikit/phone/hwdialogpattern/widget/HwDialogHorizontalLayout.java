/*
 * Dialog row that fills itself with one of two progress layouts when it is created. It uses the
 * auxiliary layout only when the font scale is at least 1.75 and UiModeUtils reports display mode
 * 1; every other case gets the normal layout.
 */
package com.huawei.uikit.phone.hwdialogpattern.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.uimode.UiModeUtils;

import com.huawei.hwremotedesktop.R;

public class HwDialogHorizontalLayout extends LinearLayout {
    public HwDialogHorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // With a null context nothing is inflated, and the row stays empty.
        if (context != null) {
            LayoutInflater inflater = null;
            if (context.getResources().getConfiguration().fontScale < 1.75f || UiModeUtils.getDisplayMode(getContext()) != 1) {
                inflater = LayoutInflater.from(context);
                // Inflating into this adds the layout's views as children, and the return stops
                // the auxiliary layout from also being added.
                inflater.inflate(R.layout.hwdialogpattern_horizontal_progress_normal, this);
                return;
            }
            inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.hwdialogpattern_horizontal_progress_auxiliary, this);
        }
    }
}
