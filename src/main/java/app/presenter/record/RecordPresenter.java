package app.presenter.record;

import app.text.model.Placeholder;

import com.huawei.hwremotedesktop.bean.ServiceRecordBean;
import com.huawei.hwremotedesktop.dataservice.base.BaseMvpPresenter;

import java.util.List;

/**
 * Presenter whose view callback receives a list of service records.
 */
public class RecordPresenter extends BaseMvpPresenter<RecordCallback<List<ServiceRecordBean>>> {

    public Placeholder recordRepository = new Placeholder();
}
