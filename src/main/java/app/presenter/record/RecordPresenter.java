/*
 * RecordPresenter extends BaseMvpPresenter and holds a Placeholder created with it as
 * recordRepository.
 */
package app.presenter.record;

import app.text.model.Placeholder;

import com.huawei.hwremotedesktop.dataservice.base.BaseMvpPresenter;

public class RecordPresenter extends BaseMvpPresenter {

    public Placeholder recordRepository = new Placeholder();
}
