/*
 * A Button subclass that adds nothing; its inflation constructor passes context and attributes
 * straight to Button.
 */
package com.huawei.uikit.hwbutton.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class HwButton extends Button {
    public HwButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
