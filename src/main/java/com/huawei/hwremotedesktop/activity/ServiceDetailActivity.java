/*
 * Shows the details of one service record as a vertical list under a toolbar with a title and a
 * back icon. The adapter starts with no data. When the ServiceRecordBean string extra is present,
 * ServiceRecordParser turns it into an optional value that ServiceRecordConsumer hands to that
 * adapter.
 */
package com.huawei.hwremotedesktop.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.CommonUtils;
import app.listener.BaseActivity;
import app.listener.ServiceDetailFinishListener;
import app.listener.ServiceRecordConsumer;
import app.listener.ServiceRecordParser;
import app.ui.service.ServiceDetailAdapter;
import app.peldevio.DividerItemDecoration;

import com.huawei.hwremotedesktop.R;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

/**
 * 服务详情页面
 *
 */
public class ServiceDetailActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    @Override
    public int getLayoutId() {
        return R.layout.activity_service_detail;
    }

    @Override
    public void initViews() {
        HwTextView textView = findViewById(R.id.hwappbarpattern_title);
        textView.setText(R.string.service_detail_title);
        ViewStub viewStub = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        // The stub must be inflated before the navigation icon inside it can be found.
        View view = viewStub.inflate();
        ImageView imageView = view.findViewById(R.id.hwappbarpattern_navigation_icon);
        imageView.setImageResource(R.drawable.ic_public_back);
        // ServiceDetailFinishListener receives this activity as the handler for the back icon.
        imageView.setOnClickListener(new ServiceDetailFinishListener(this));
        imageView.setVisibility(View.VISIBLE);

        RecyclerView mRecyclerViewDetail = findViewById(R.id.rcv_service_record_detail);
        mRecyclerViewDetail.setLayoutManager(new LinearLayoutManager(this));
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.list_divider_bg);
        // The divider uses list_divider_bg in the same vertical orientation as the layout manager.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
            LinearLayoutManager.VERTICAL, drawable);
        int dividerSize = 1;
        // The divider thickness is set on the decoration to 1 before the decoration is added.
        itemDecoration.dividerSize = dividerSize;
        mRecyclerViewDetail.addItemDecoration(itemDecoration);
        // The adapter is created with null data and attached before the extra is parsed. If the
        // extra is missing or parsing gives an empty result, the consumer is never called and the
        // adapter keeps its initial null data.
        ServiceDetailAdapter serviceDetailAdapter = new ServiceDetailAdapter(this, null);
        mRecyclerViewDetail.setAdapter(serviceDetailAdapter);
        CommonUtils.getStringExtra(getIntent(), "ServiceRecordBean")
            .flatMap(ServiceRecordParser.INSTANCE)
            .ifPresent(new ServiceRecordConsumer(serviceDetailAdapter));
    }
}
