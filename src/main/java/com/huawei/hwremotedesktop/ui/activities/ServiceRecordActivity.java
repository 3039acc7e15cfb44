/*
 * Shows the user's service records in a list and opens ServiceDetailActivity for a tapped record.
 * setupViews builds a presenter over a new model, attaches this activity as its view and points
 * the adapter's click listener back here. Each onResume asks the model to load records through a
 * callback holding the presenter and this view. Results arrive in showServiceRecords, which
 * toggles the empty-state layout and hands the list to the adapter. onDestroy detaches the view
 * from the presenter again.
 */
package com.huawei.hwremotedesktop.ui.activities;

import a.b.a.z;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import client.remote.app.common.record.ServiceRecordCallback;
import client.remote.app.common.record.ServiceRecordModel;
import client.remote.app.common.record.ServiceRecordPresenter;
import client.remote.app.common.record.ServiceRecordView;
import client.remote.app.ui.adapter.OnRecordClickListener;
import client.remote.app.ui.adapter.ServiceRecordAdapter;
import client.remote.app.ui.base.BaseActivity;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.ServiceRecordBean;
import com.huawei.hwremotedesktop.dataservice.base.BaseMvpPresenter;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import java.util.List;

/**
 * 服务记录页面
 */
public class ServiceRecordActivity extends BaseActivity
    implements ServiceRecordView<List<ServiceRecordBean>>, OnRecordClickListener<ServiceRecordBean> {
    //数据处理层：presenter
    public ServiceRecordPresenter presenter;

    //UI层：RecyclerView适配器
    public ServiceRecordAdapter adapter;

    //无服务记录时显示的布局
    public LinearLayout noDataLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_service_record;
    }

    @Override
    public void showServiceRecords(List<ServiceRecordBean> serviceRecords) {
        // The empty layout shows for a null or empty list: zero records shows it, three records
        // hides it.
        noDataLayout.setVisibility((serviceRecords == null || serviceRecords.size() == 0) ? View.VISIBLE : View.GONE);
        // The list is assigned even when null, so the adapter receives null in that case.
        adapter.recordList = serviceRecords;
        adapter.a_5.a();
    }

    @Override
    public void setupViews() {
        ((HwTextView)findViewById(R.id.appbar_title)).setText(R.string.service_record);
        ((ImageView)findViewById(R.id.back)).setOnClickListener(v -> finish());

        noDataLayout = findViewById(R.id.no_data_layout);

        RecyclerView recyclerView = findViewById(R.id.rcv_service_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 加载逻辑：activity——》presenter中注入的(data, control)——》通知activity进行UI渲染
        this.presenter = new ServiceRecordPresenter(new ServiceRecordModel());
        // onResume checks for this attached view, so it must be set before the first resume.
        this.presenter.mvpView = this;

        this.adapter = new ServiceRecordAdapter(this, null);
        this.adapter.recordClickListener = this;

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the view after super.onDestroy leaves the presenter with no reference to the
        // finished activity.
        this.presenter.mvpView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading without an attached view throws instead of failing silently.
        if (presenter.mvpView == null) {
            throw new BaseMvpPresenter.MvpViewNotAttachedException();
        }
        ServiceRecordView recordView = (ServiceRecordView) presenter.mvpView;
        // Loading on every resume refreshes the list each time the user comes back, for example
        // from a detail screen.
        presenter.model.loadServiceRecords(new ServiceRecordCallback(presenter, recordView));
    }

    @Override
    public void onRecordClick(ServiceRecordBean record) {
        z.a(22, null, null);

        Intent intent = new Intent(this, ServiceDetailActivity.class);
        // The record travels as a JSON string under the key that ServiceDetailActivity reads and
        // parses back.
        intent.putExtra("ServiceRecordBean", record.toJsonString());
        startActivity(intent);
    }
}
