/*
 * Shows a list of past service records read from a local database table, reloaded on every resume.
 * initViews builds the app bar and creates a ServiceRecordAdapter with this activity as its host.
 * It also creates a RecordPresenter whose mvpView points back at this activity. onResume reads
 * every row of record_table through RecordDatabaseHelper and builds one ServiceRecordBean per row,
 * with its detail beans attached. It hands the list to the presenter's view, which is this
 * activity's onResult, and onResult toggles an empty-state layout and replaces the adapter's
 * items.
 */
package com.huawei.hwremotedesktop.activity;

import android.database.Cursor;
import android.database.SQLException;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.env.AppEnvironment;

import app.database.RecordDatabaseHelper;
import app.device.DeviceUtils;
import app.presenter.record.RecordCallback;
import app.presenter.record.RecordPresenter;
import app.listener.BaseActivity;
import app.listener.ServiceRecordFinishListener;
import app.ui.service.RecordHost;
import app.ui.service.ServiceRecordAdapter;

import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.bean.ServiceRecordBean;
import com.huawei.hwremotedesktop.dataservice.base.BaseMvpPresenter;
import com.huawei.uikit.phone.hwtextview.widget.HwTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as both the presenter's view (RecordCallback) and the adapter's host, so data loaded in
 * onResume comes straight back into onResult on the same object.
 */
public class ServiceRecordActivity extends BaseActivity implements RecordCallback, RecordHost<ServiceRecordBean> {
    /**
     * Empty-state block, shown only when the loaded list is null or empty; its height is resized
     * once in initViews.
     */
    public LinearLayout noDataLayout;
    public RecordPresenter presenter;
    public ServiceRecordAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_service_record;
    }

    @Override
    public void initViews() {
        HwTextView title = findViewById(R.id.hwappbarpattern_title);
        title.setText(R.string.service_record);
        ViewStub vsNavigation = findViewById(R.id.hwappbarpattern_navigation_icon_container);
        View navigationLayout = vsNavigation.inflate();
        ImageView navigationIcon = navigationLayout.findViewById(R.id.hwappbarpattern_navigation_icon);
        navigationIcon.setImageResource(R.drawable.ic_public_back);
        navigationIcon.setOnClickListener(new ServiceRecordFinishListener(this));
        navigationIcon.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.rcv_service_record);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no items; the list is filled only when onResult assigns adapter.items after
        // the first resume.
        adapter = new ServiceRecordAdapter(this, null);
        adapter.host = this;
        recyclerView.setAdapter(adapter);
        presenter = new RecordPresenter();
        // onResume reads presenter.mvpView and throws if it is unset, so this attach must happen
        // before the first resume. onDestroy clears it again.
        presenter.mvpView = this;
        int screenHeight = DeviceUtils.getScreenHeightPixels(this);
        int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
        noDataLayout = findViewById(R.id.no_data_layout);
        // The height is adjusted only when the parent gives LinearLayout params; otherwise the
        // layout keeps the height from XML.
        if (noDataLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) noDataLayout.getLayoutParams();
            // Height is 50dp plus 40% of the screen below the status bar, in pixels. For example,
            // a 2400px screen with a 100px status bar at density 3 gives 150 + (int)(2300 * 0.4) =
            // 150 + 920 = 1070px.
            layoutParams.height = DeviceUtils.dpToPx(this, 50) + (int)((double)(screenHeight - statusBarHeight) * 0.4);
            noDataLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the presenter's back-reference to this activity once it is destroyed.
        presenter.mvpView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        RecordPresenter recordPresenter = presenter;
        RecordCallback view = recordPresenter.mvpView;
        if (view == null) {
            throw new BaseMvpPresenter.MvpViewNotAttachedException();
        }
        Objects.requireNonNull(recordPresenter.recordRepository);
        RecordDatabaseHelper databaseHelper = RecordDatabaseHelper.getInstance(AppEnvironment.windowHelper.getAppContext());
        Objects.requireNonNull(databaseHelper);
        List<ServiceRecordBean> records = new ArrayList<>(10);
        Cursor cursor = null;
        try {
            // Read all service records, newest first
            cursor = databaseHelper.queryTable("record_table", new String[]{"startTime", "state", "closeTime", "costTime"},
                    null, null, "_id desc");
            // On an empty table moveToFirst finds no row and isAfterLast is already true, so the
            // loop adds nothing and an empty list is delivered.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ServiceRecordBean bean = new ServiceRecordBean();
                bean.setStartTime(cursor.getString(cursor.getColumnIndex("startTime")));
                bean.setCloseTime(cursor.getString(cursor.getColumnIndex("closeTime")));
                bean.setCostTime(cursor.getString(cursor.getColumnIndex("costTime")));
                bean.setState(cursor.getInt(cursor.getColumnIndex("state")));
                // Each row triggers a second lookup, keyed by that row's start time, to fetch its
                // detail beans.
                bean.setServiceDetailBeans(databaseHelper.getDetailBeans(bean.getStartTime()));
                records.add(bean);
                cursor.moveToNext();
            }
        } catch (SQLException exception) {
            // The error is only logged; rows read before the failure are kept and still delivered
            // below.
            app.util.DeviceUtils.logRdError("DatabaseHelper", "Cursor error when getRecordData()");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // view is this activity, so the list goes to onResult on the main thread within the same
        // resume.
        view.onResult(records);
    }

    /**
     * 接收数据库传过来的数据并刷新界面
     *
     * @param result 记录
     */
    @Override
    public void onResult(Object result) {
        List<ServiceRecordBean> data = (List<ServiceRecordBean>) result;
        noDataLayout.setVisibility(data == null || data.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.items = data;
        adapter.notifyDataSetChanged();
    }
}
