/*
 * List-view-named side index view that only forwards its context and attributes to SideIndexView.
 */
package com.huawei.uikit.phone.hwalphaindexerlistview.widget;

import android.content.Context;
import android.util.AttributeSet;

import lib.ui.kit.common.indexer.SideIndexView;

public class HwAlphaIndexerListView extends SideIndexView {
    public HwAlphaIndexerListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
