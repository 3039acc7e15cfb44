/*
 * Drives the service-record screen from end to end under Robolectric. It opens the screen from the
 * connect screen's popup menu and checks the empty state. It then writes two sessions of events
 * through DeviceUtils and RecordDatabaseHelper and checks that the list shows them newest first,
 * with start, end and elapsed time. Tapping a row must start ServiceDetailActivity with the
 * session as JSON in the intent, and that screen must list each event with its time and label.
 */
package com.huawei.hwremotedesktop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.huawei.hwremotedesktop.R;
import com.huawei.hwremotedesktop.activity.connect.ConnectActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.DateFormat;
import java.util.Date;

import app.database.RecordDatabaseHelper;
import app.device.DeviceUtils;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class ServiceRecordActivityTest {
    @Rule
    public Session session = new Session();

    /**
     * Reads the text of a TextView; id 0 reads the given view itself, which the detail rows below
     * rely on because their root view is cast directly.
     */
    private static String text(View view, int id) {
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    @Test
    public void menuListsSessionsNewestFirstAndATapShowsTheirEvents() throws Exception {
        ConnectActivity connect = session.openConnectScreen();
        connect.menuIcon.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_service_record));
        // The screen is built from the intent that the menu click actually started, so the real
        // menu wiring is covered rather than a hand-made intent.
        ActivityController<ServiceRecordActivity> controller =
            Robolectric.buildActivity(ServiceRecordActivity.class, shadowOf(connect).getNextStartedActivity()).setup();
        ServiceRecordActivity records = controller.get();
        RecyclerView list = records.findViewById(R.id.rcv_service_record);
        assertEquals(View.VISIBLE, records.noDataLayout.getVisibility());
        assertEquals(0, list.getChildCount());

        // two sessions, the first opened an app and paused once
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Installing the package lets the app-open event resolve its label to Notes, which the
        // detail screen must show.
        shadowOf(records.getPackageManager()).installPackage(notes);
        long start = 1_700_000_000_000L;
        DeviceUtils.reportRecord(start, 2, 1);
        // The app-open event goes straight to the database at 30 000 ms in, between the first
        // session's start and its pause.
        RecordDatabaseHelper.getInstance(records).addRecord(3, 3, notes.packageName, start + 30_000);
        DeviceUtils.reportRecord(start + 60_000, 0, 3);
        DeviceUtils.reportRecord(start + 90_000, 4, 2);
        DeviceUtils.reportRecord(start + 3_600_000, 2, 1);
        DeviceUtils.reportRecord(start + 3_700_000, 4, 2);
        // The records are written after the screen first loaded, so pausing and resuming is what
        // makes it read them; idling the main looper runs the work queued there before the checks.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, records.noDataLayout.getVisibility());
        assertEquals(2, list.getChildCount());
        DateFormat dateTime = DateFormat.getDateTimeInstance();
        // Row 0 is the session that began 3 600 000 ms later, which proves the newest-first order.
        assertEquals(records.getString(R.string.start_time, dateTime.format(new Date(start + 3_600_000))),
            text(list.getChildAt(0), R.id.tv_start_time));
        View older = list.getChildAt(1);
        assertEquals(records.getString(R.string.end_time, dateTime.format(new Date(start + 90_000))),
            text(older, R.id.tv_close_time));
        // The older session runs from start to start + 90 000 ms, so its elapsed time shows as
        // 01:30.
        assertEquals(records.getString(R.string.service_time, "01:30"), text(older, R.id.tv_cost_time));

        older.performClick();
        Intent intent = shadowOf(records).getNextStartedActivity();
        assertEquals(4, JSON.parseObject(intent.getStringExtra("ServiceRecordBean")).getJSONArray("serviceDetailBeans").size());
        ServiceDetailActivity detail = Robolectric.buildActivity(ServiceDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView events = detail.findViewById(R.id.rcv_service_record_detail);
        assertEquals(4, events.getChildCount());
        DateFormat time = DateFormat.getTimeInstance();
        String[] labels = {detail.getString(R.string.run_hw_desktop), String.format(detail.getString(R.string.open_other_app), "Notes"),
            detail.getString(R.string.pause_hw_desktop), detail.getString(R.string.close_hw_desktop)};
        long[] times = {start, start + 30_000, start + 60_000, start + 90_000};
        // The rows must be in time order, each beginning with its clock time and ending with its
        // label: run at start, open Notes at +30 s, pause at +60 s, close at +90 s.
        for (int i = 0; i < 4; i++) {
            String event = text(events.getChildAt(i), 0);
            assertTrue(event, event.startsWith(time.format(new Date(times[i]))) && event.endsWith(labels[i]));
        }
    }
}
