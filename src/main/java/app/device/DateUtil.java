/*
 * Converts between "yyyy-MM-dd HH:mm:ss" text, epoch milliseconds and display strings, reading
 * wall-clock times in the system default time zone. Parse and format failures are logged and
 * answered with 0 or an empty string rather than thrown.
 */
package app.device;

import android.annotation.SuppressLint;

import app.text.util.StringHelper;
import java.text.DateFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Optional;

public class DateUtil {

    public static final DateTimeFormatter dateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * parse local date time
     *
     * @param dateTimestr String
     * @return long
     */
    @SuppressLint("NewApi")
    public static long parseDateTime(String dateTimestr) {
        Date startDate = null;
        try {
            // dateTimestr must be non-null and match the pattern exactly. A mismatch, such as a
            // missing seconds field, is caught and gives 0.
            LocalDateTime time = LocalDateTime.parse(dateTimestr, dateTimeFormatter);
            if (time != null) {
                ZonedDateTime zonedDateTime = time.atZone(ZoneId.systemDefault());
                startDate = Date.from(zonedDateTime.toInstant());
            }
        } catch (DateTimeParseException e) {
            app.util.DeviceUtils.logRdError("DateUtil", "parse date time fail");
        }
        return Optional.ofNullable(startDate).map(Date::getTime).orElse((long) 0);
    }

    /**
     * formatDuration
     *
     * @param startTime long
     * @param endTime   long
     * @return String
     */
    public static String formatDuration(long startTime, long endTime) {
        long duMillis = endTime - startTime;
        // Truncates to whole seconds and never rolls minutes into hours: 125000 ms gives "02:05",
        // and 3725000 ms gives "62:05".
        int duSecond = (int) (duMillis / 1000);
        int minute = duSecond / 60;
        int second = duSecond % 60;
        String minuteStr = minute < 10 ? StringHelper.concatInt("0", minute) : String.valueOf(minute);
        String secondStr = second < 10 ? StringHelper.concatInt("0", second) : String.valueOf(second);
        return StringHelper.concatThree(minuteStr, ":", secondStr);
    }

    /**
     * formatDate
     *
     * @param date long timestamp
     * @return String
     */
    public static String formatDate(long date) {
        // Uses the default date style of the default locale and time zone, so the text depends on
        // device settings.
        DateFormat dateFormat = DateFormat.getDateInstance();
        return dateFormat.format(new Date(date));
    }

    /**
     * Date formatter
     *
     * @param date long timestamp
     * @param simpleDateFormat DateTimeFormatter
     * @return String
     */
    @SuppressLint("NewApi")
    public static String formatDateTime(long date, DateTimeFormatter simpleDateFormat) {
        Date dateTime = new Date(date);
        LocalDateTime localDateTime = LocalDateTime.ofInstant(dateTime.toInstant(), ZoneId.systemDefault());
        try {
            // A DateTimeException gives an empty string. For example, a pattern asking for a zone
            // or offset throws one, because LocalDateTime carries neither.
            return localDateTime.format(simpleDateFormat);
        } catch (DateTimeException e) {
            app.util.DeviceUtils.logRdError("DateUtil", "date time format error");
        }
        return "";
    }
}
