/*
 * Receives a parsed service record and shows its detail entries in the given ServiceDetailAdapter.
 */
package app.listener;

import com.huawei.hwremotedesktop.bean.ServiceRecordBean;

import app.ui.service.ServiceDetailAdapter;

import java.util.function.Consumer;

/**
 * 将服务记录的详情设置到列表并刷新。
 */
public final class ServiceRecordConsumer implements Consumer<ServiceRecordBean> {
    private final ServiceDetailAdapter viewHolder;

    public ServiceRecordConsumer(ServiceDetailAdapter viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void accept(ServiceRecordBean serviceRecordBean) {
        // The adapter's items are replaced, not merged. notifyDataSetChanged then has the list
        // redraw all rows.
        viewHolder.items = serviceRecordBean.getServiceDetailBeans();
        viewHolder.notifyDataSetChanged();
    }
}
