/*
 * Records sessions in a local SQLite database with two tables. record_table keeps one row per
 * session with its start, close and elapsed time, and a state of 0 while open or 1 once closed.
 * detail_record_table keeps events tied to a session by the session's startTime text. addRecord
 * opens a session, closes it or appends an event, repairOpenRecord closes a session left open
 * using its last event time, and getDetailBeans reads one session's events. Each event insert
 * finds the open session again through getStartTime, and all database access outside onCreate goes
 * through the static instance, so getInstance must have run first.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.device.DateUtil;
import app.util.DeviceUtils;

import com.huawei.hwremotedesktop.bean.ServiceDetailBean;
import com.huawei.hwremotedesktop.utils.RemoteDesktopException;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程桌面记录数据库帮助类
 *
 **/
public class RecordDatabaseHelper extends SQLiteOpenHelper {
    /**
     * 访问成员默认值
     */
    private static final String DEFAULT_VALUE = "";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * helper.
     */
    public static volatile RecordDatabaseHelper instance;

    public RecordDatabaseHelper(Context context) {
        super(context, "remote_desktop.db", null, 1);
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return RecordDatabaseHelper
     */
    public static RecordDatabaseHelper getInstance(Context context) {
        // The second null check under the lock stops two racing threads from each building a
        // helper. Only the first caller's context is used; later calls return the existing
        // instance whatever context they pass.
        if (instance == null) {
            synchronized (RecordDatabaseHelper.class) {
                if (instance == null) {
                    instance = new RecordDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    /* *
     * 添加记录
     * @param recordType 记录
     * @param type type
     * @param packageName 数据包名
     * @param timeMillis 毫秒时间
     * @throws RemoteDesktopException Exception
     */
    public void addRecord(int recordType, int type, String packageName, long timeMillis)
            throws RemoteDesktopException {
        // recordType 1 opens a session, 2 closes it and 3 adds a detail row. Detail rows find
        // their session through getStartTime, so types 2 and 3 throw when no session is open.
        ContentValues values = new ContentValues();
        switch (recordType) {
            case 1:
                // Times are stored as text from the same formatter because detail rows are matched
                // to their session by comparing this startTime string exactly.
                values.put("startTime", DateUtil.formatDateTime(timeMillis, DateUtil.dateTimeFormatter));
                values.put("state", "0");
                insertValues("record_table", values);
                // Runs after the insert above because insertDetailRecord reads the new session's
                // startTime back through getStartTime and would throw without it.
                insertDetailRecord(type, packageName, DateUtil.formatDateTime(timeMillis, DateUtil.dateTimeFormatter));
                break;
            case 2:
                String startTime = getStartTime();
                if (TextUtils.isEmpty(startTime)) {
                    throw new RemoteDesktopException("RECORD_TYPE_CLOSE insert failed");
                }
                // The detail row is written before the update below, because once state becomes 1
                // getStartTime no longer finds the session.
                insertDetailRecord(type, packageName,
                        DateUtil.formatDateTime(timeMillis, DateUtil.dateTimeFormatter));
                values.put("state", "1");
                values.put("closeTime", DateUtil.formatDateTime(timeMillis, DateUtil.dateTimeFormatter));
                // The stored startTime text is parsed back to milliseconds, so the elapsed time
                // runs from the session start to timeMillis.
                values.put("costTime", DateUtil.formatDuration(
                        DateUtil.parseDateTime(startTime), timeMillis));
                String[] args = {"0"};
                SQLiteDatabase db = instance.getWritableDatabase();
                if (db == null) {
                    throw new RemoteDesktopException("record data update failed");
                }
                // The state=0 condition closes every open row, not only the one getStartTime
                // returned.
                db.update("record_table", values, "state=?", args);
                break;
            case 3:
                insertDetailRecord(type, packageName,
                        DateUtil.formatDateTime(timeMillis, DateUtil.dateTimeFormatter));
                break;
            default:
                // Any recordType other than 1, 2 or 3 lands here.
                throw new RemoteDesktopException("The input parameter type is incorrect");
        }
    }

    /* *
     * 修复
     *
     * @throws RemoteDesktopException Exception
     */
    public void repairOpenRecord() throws RemoteDesktopException {
        // A session must be open. After a repair its state is 1, so a second call throws here.
        String startTime = getStartTime();
        if (TextUtils.isEmpty(startTime)) {
            throw new RemoteDesktopException("no record data need repaired");
        }
        String[] columns = {"currentTime"};
        Cursor cursor = null;
        String costTime = DEFAULT_VALUE;
        String currentTime = DEFAULT_VALUE;
        String closeTime = DEFAULT_VALUE;
        try {
            cursor = queryTable("detail_record_table", columns, "startTime=?", new String[]{startTime}, null);
            long startTimeStamp = DateUtil.parseDateTime(startTime);
            if (cursor.getCount() > 0) {
                // The last row the query returns gives the close time; no ORDER BY is passed to
                // the query.
                cursor.moveToLast();
                closeTime = cursor.getString(cursor.getColumnIndex("currentTime"));
                currentTime = closeTime;
                // For example, if the last event came ten minutes after the start, costTime is a
                // ten-minute span in formatDuration's format.
                costTime = DateUtil.formatDuration(startTimeStamp, DateUtil.parseDateTime(closeTime));
            } else {
                // With no events, the session is closed at its own start time and its duration is
                // computed from two equal timestamps.
                closeTime = startTime;
                costTime = DateUtil.formatDuration(startTimeStamp, startTimeStamp);
                currentTime = DateUtil.formatDateTime(startTimeStamp, DateUtil.dateTimeFormatter);
            }
        } catch (SQLException e) {
            DeviceUtils.logRdError("DatabaseHelper", "Cursor error when repairOpenRecord()");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Adds a type 4 event with empty content at the chosen close time. It must come before the
        // update below because insertDetailRecord needs the session still open.
        insertDetailRecord(4, DEFAULT_VALUE, currentTime);
        ContentValues values = new ContentValues();
        values.put("closeTime", closeTime);
        values.put("state", "1");
        values.put("costTime", costTime);
        String[] args = {"0"};
        SQLiteDatabase db = instance.getWritableDatabase();
        if (db == null) {
            throw new RemoteDesktopException("record data update failed");
        }
        db.update("record_table", values, "state=?", args);
    }

    /* *
     * 获取详请类bean2
     *
     * @param startTime startTime
     * @return List
     */
    public final List<ServiceDetailBean> getDetailBeans(String startTime) {
        // Initial capacity only; the list grows with the rows.
        List<ServiceDetailBean> detailBeans = new ArrayList<>(10);
        String[] columns = {"currentTime", "type", "content"};
        Cursor cursor = null;
        try {
            cursor = queryTable("detail_record_table", columns, "startTime=?", new String[]{startTime}, null);
            // For an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // is skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ServiceDetailBean serviceDetailBean = new ServiceDetailBean();
                serviceDetailBean.setCurrentTime(cursor.getString(cursor.getColumnIndex("currentTime")));
                serviceDetailBean.setRecordType(cursor.getInt(cursor.getColumnIndex("type")));
                serviceDetailBean.setAppPackageName(cursor.getString(cursor.getColumnIndex("content")));
                detailBeans.add(serviceDetailBean);
                cursor.moveToNext();
            }
        } catch (SQLException e) {
            DeviceUtils.logRdError("DatabaseHelper", "Cursor error when getDetailBeans()");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return detailBeans;
    }

    /**
     * Returns the startTime of the first state-0 row the query yields, or the empty string when no
     * session is open or the query throws SQLException. Callers treat the empty string as the sign
     * that no session is open.
     */
    public final String getStartTime() {
        String startTime = DEFAULT_VALUE;
        String[] columns = {"startTime"};
        Cursor cursor = null;
        try {
            cursor = queryTable("record_table", columns, "state=?", new String[]{"0"}, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                startTime = cursor.getString(cursor.getColumnIndex("startTime"));
            }
        } catch (SQLException e) {
            DeviceUtils.logRdError("DatabaseHelper", "Cursor error when getStartTime()");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return startTime;
    }

    /**
     * Shared insert path for both tables; the row's columns come entirely from the given
     * ContentValues.
     */
    public final void insertValues(String table, ContentValues values) throws RemoteDesktopException {
        SQLiteDatabase db = instance.getWritableDatabase();
        if (db == null) {
            throw new RemoteDesktopException("record data insert failed");
        }
        db.insert(table, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS makes a repeated run of these statements harmless.
            db.execSQL("CREATE TABLE IF NOT EXISTS record_table (_id INTEGER primary key autoincrement, startTime TEXT, closeTime TEXT, costTime TEXT, state INTEGER);");
            // Detail rows carry no foreign key; they link to record_table only through equal
            // startTime text.
            db.execSQL("CREATE TABLE IF NOT EXISTS detail_record_table (_id INTEGER primary key autoincrement, startTime TEXT, currentTime TEXT, type INTEGER, content TEXT);");
        } catch (SQLException e) {
            DeviceUtils.logRdError("DatabaseHelper", "record table fail");
        }
    }

    /**
     * Left empty; the version passed in the constructor is 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Tags the event with the open session's startTime and throws when no session is open.
     * currentTime is stored as given, already formatted by the caller.
     */
    public final void insertDetailRecord(int type, String content, String currentTime) throws RemoteDesktopException {
        String startTime = getStartTime();
        if (TextUtils.isEmpty(startTime)) {
            throw new RemoteDesktopException("insertDetailRecord failed");
        }
        ContentValues values = new ContentValues();
        values.put("startTime", startTime);
        values.put("type", type);
        values.put("content", content);
        values.put("currentTime", currentTime);
        insertValues("detail_record_table", values);
    }

    /**
     * Plain query with no grouping. The caller owns the returned cursor and must close it, as each
     * caller here does in a finally block.
     */
    public final Cursor queryTable(String table, String[] columns, String selection,
                              String[] selectionArgs, String orderBy) {
        return instance.getReadableDatabase()
                .query(table, columns, selection, selectionArgs, null, null, orderBy);
    }
}
