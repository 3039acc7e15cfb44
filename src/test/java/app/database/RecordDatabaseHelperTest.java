/*
 * A Robolectric test that reads record_table and detail_record_table back through rows while a
 * whole session drives them. It seeds an unfinished record with DeviceUtils.reportRecord and opens
 * the connect screen. It then runs a share while another app is in the foreground and ends the
 * session from the helper side. The Session rule supplies the activity, the fake helper and the
 * polling helpers waitUntil and idle.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.NetworkCapabilities;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device.DateUtil;
import app.device.DeviceUtils;
import app.ui.floatwindow.FloatViewManager;
import testsupport.Session;

@RunWith(RobolectricTestRunner.class)
public class RecordDatabaseHelperTest {
    @Rule
    public Session session = new Session();

    /**
     * Reads the given columns of every row ordered by _id and joins each row's values with single
     * spaces. An empty last value leaves a trailing space, which is why the expected strings such
     * as start + " 2 " end with one.
     */
    private static List<String> rows(String table, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RecordDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .queryTable(table, columns, null, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " ").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void sessionWritesItsHistoryAndTheNextStartClosesAnUnfinishedOne() throws Exception {
        // the last run ended without closing its record
        long lastRun = System.currentTimeMillis() - 3_600_000;
        // Two events reported 65 s apart with no closing one; the checks below show that the
        // second argument becomes the detail row's type.
        DeviceUtils.reportRecord(lastRun, 2, 1);
        DeviceUtils.reportRecord(lastRun + 65_000, 0, 3);
        Session.network(NetworkCapabilities.TRANSPORT_WIFI);

        session.openConnectScreen();
        String first = DateUtil.formatDateTime(lastRun, DateUtil.dateTimeFormatter);
        String last = DateUtil.formatDateTime(lastRun + 65_000, DateUtil.dateTimeFormatter);
        // The costTime of 01:05 is the 65 000 ms between the two reported times: the unfinished
        // record was closed at the last reported time and given state 1.
        assertEquals(List.of("1 " + last + " 01:05"), rows("record_table", "state", "closeTime", "costTime"));
        // Besides the two reported rows, opening the connect screen adds a type 4 row stamped with
        // the last reported time.
        assertEquals(List.of("2 " + first, "0 " + last, "4 " + last), rows("detail_record_table", "type", "currentTime"));

        session.share();
        session.helper.expect(19);
        FloatViewManager window = FloatViewManager.getInstance(session.activity);
        Session.waitUntil(() -> window.floatAdded);
        // another app comes to the front; the helper's share request looks at it
        ActivityManager.RunningAppProcessInfo notes =
            new ActivityManager.RunningAppProcessInfo("com.example.notes", 1, new String[] {"com.example.notes"});
        notes.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Both fields are set through reflection because the constructor used above takes only the
        // name, the pid and the package list.
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState").setInt(notes, 2);
        ActivityManager.RunningAppProcessInfo.class.getDeclaredField("flags").setInt(notes, 4);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
            .setProcesses(Collections.singletonList(notes));
        session.helper.send(13, new JSONObject());
        // Three rows from the earlier run plus two new ones; waiting for five makes sure the share
        // request's rows exist before the clicks run.
        Session.waitUntil(() -> rows("detail_record_table", "type").size() == 5);
        window.switchLayout.performClick();
        window.switchLayout.performClick();
        // the helper ends the session
        session.helper.send(6, new JSONObject());
        session.helper.expect(5);
        // Each round idles 300 ms so queued work can run, until both the earlier record and this
        // session's record read state 1.
        Session.waitUntil(() -> {
            Session.idle(300);
            return rows("record_table", "state").equals(List.of("1", "1"));
        });

        // Index 0 is the record closed at startup, and index 1 is this session's record.
        String start = rows("record_table", "startTime").get(1);
        String close = rows("record_table", "closeTime").get(1);
        // This session's costTime must be the formatted span between its own start time and close
        // time.
        assertEquals(DateUtil.formatDuration(DateUtil.parseDateTime(start), DateUtil.parseDateTime(close)),
            rows("record_table", "costTime").get(1));
        List<String> details = rows("detail_record_table", "startTime", "type", "content");
        // Rows from index 3 onward belong to this session and all carry its start time. Their
        // content is empty except in the type 3 row, which holds the foreground package set up
        // above.
        assertEquals(List.of(start + " 2 ", start + " 3 com.example.notes", start + " 0 ", start + " 1 ", start + " 4 "),
            details.subList(3, details.size()));
        // Index 7 is the last of those five rows, the type 4 one, and its currentTime must match
        // the record's closeTime.
        assertEquals(close, rows("detail_record_table", "currentTime").get(7));
    }
}
