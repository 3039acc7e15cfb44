/*
 * Handles a tap on RegionSelectActivity's region list. It updates the presenter's selected
 * country, then the list's checked state, then the saved index.
 */
package app.listener;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.hwremotedesktop.activity.RegionSelectActivity;

import app.device.CommonUtils;
import app.presenter.RegionSelectPresenter;

/**
 * RegionSelectActivity的列表项点击监听器。
 */
public final class RegionItemClickListener implements AdapterView.OnItemClickListener {
    private final RegionSelectActivity activity;

    public RegionItemClickListener(RegionSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 设置选项的选中状态
        RegionSelectPresenter presenter = (RegionSelectPresenter) activity.presenter;
        // The tapped position is mapped to a country code through the presenter's countries list.
        presenter.selectedRegion = CommonUtils.getCountryCode(position, presenter.countries);
        ((RegionSelectActivity) presenter.view).updateRegionSelection(false, position);
        // Stores the list position itself rather than the country code.
        presenter.saveRegionIndex(position);
    }
}
