/*
 * Lists the detail entries of one service record that ServiceRecordActivity passes in as a JSON
 * string. The adapter starts empty and receives the record's detail list only when the extra is
 * present and parses into a ServiceRecordBean; otherwise the list stays empty.
 */
package com.huawei.hwremotedesktop.ui.activities;

import a.b.a.z;
import a.f.b.a_2;

import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import client.remote.app.ui.adapter.ServiceDetailAdapter;
import client.remote.app.ui.base.BaseActivity;
import client.remote.app.ui.widget.ListDividerDecoration;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.ServiceRecordBean;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 服务详情
 */
public class ServiceDetailActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_service_detail;
    }

    @Override
    public void setupViews() {
        ((HwTextView)findViewById(R.id.appbar_title)).setText(R.string.service_detail_title);
        ((ImageView)findViewById(R.id.back)).setOnClickListener(v -> finish());
        RecyclerView recyclerView = findViewById(R.id.rcv_service_record_detail);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ListDividerDecoration itemDecoration = new ListDividerDecoration(this, 1, a_2.b(this,
            R.drawable.list_divider_bg));
        itemDecoration.dividerType = 1;
        recyclerView.a(itemDecoration);

        // The adapter starts with no list; it is filled only after the extra is parsed below.
        ServiceDetailAdapter adapter = new ServiceDetailAdapter(this, null);
        recyclerView.setAdapter(adapter);
        // The key and the JSON format match what ServiceRecordActivity puts in the intent. If
        // either Optional step yields nothing, the chain stops and the list stays empty.
        z.a(getIntent(), "ServiceRecordBean")
            .flatMap((json) -> z.a(json, ServiceRecordBean.class))
            .ifPresent((serviceDetail) -> {
                // The detail list is assigned straight to the adapter field, replacing the null it
                // was created with.
                adapter.detailList = serviceDetail.getServiceDetailBeans();
                adapter.a_5.a();
            });
    }
}
