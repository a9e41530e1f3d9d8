/*
 * Date and time helpers that extend the platform DateUtils, inheriting its constants, isToday and
 * formatDateTime. Most methods build Calendar objects in the default time zone and compare or
 * format their fields. buildDate parses date and time strings in a given zone, UTC by default, and
 * returns null on failure. Small formatters turn seconds, milliseconds or minutes into m:ss or
 * h:mm text. Results relative to now read the device clock on each call, so they can change across
 * midnight.
 */
package com.motorola.ptt.util;

import android.content.Context;
import android.util.Pair;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils extends android.text.format.DateUtils {
    public static final long HOURS_IN_DAY = 24;
    public static final long DAYS_IN_WEEK = 7;
    public static final long CONVERT_HOURS_TO_MINUTES = 60;
    public static final long CONVERT_MILLIS_TO_MINUTES = 60000;
    private static final String TAG = DateUtils.class.getSimpleName();

    /**
    * Checks whether both timestamps fall on the same calendar day
    * (same YEAR and same DAY_OF_YEAR).
    * @param currentDate
    * @param secondDate
    * @return boolean true - if both dates are same.
    *                 false - if the dates does not match.
    */
    public static boolean isSameDate(final long currentDate, final long secondDate) {
        // Both calendars use the default time zone, so whether two instants share a day depends on
        // the device's zone.
        final Calendar date1 = Calendar.getInstance();
        final Calendar date2 = Calendar.getInstance();
        date1.setTimeInMillis(currentDate);
        date2.setTimeInMillis(secondDate);
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR)
                && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns the today or yesterday string from resources. Otherwise it returns the date, showing
     * the year only when it differs from the current year. The yesterday test shifts when forward
     * by one day and asks isToday.
     */
    public static String getFormattedDate(Context context, long when) {

        String formattedDate = null;
        if (isToday(when)) {
            formattedDate = context.getString(R.string.today);
        } else if (isToday(when + DateUtils.DAY_IN_MILLIS)) {
            formattedDate = context.getString(R.string.yesterday);
        } else {
            Calendar c = Calendar.getInstance();
            int currrentYear = c.get(Calendar.YEAR);

            c.setTimeInMillis(when);
            int dateYear = c.get(Calendar.YEAR);
            if (currrentYear != dateYear) {
                formattedDate =
                        formatDateTime(context, when,
                                DateUtils.FORMAT_SHOW_DATE
                                    | FORMAT_SHOW_YEAR);
            } else {
                formattedDate =
                        formatDateTime(context, when,
                                DateUtils.FORMAT_SHOW_DATE);
            }
        }

        return formattedDate;
    }


    /**
     * Whole minutes, then seconds padded to two digits. For example, 125 gives 2:05, and 3600
     * gives 60:00 because minutes are never carried into hours.
     */
    public static String getFormattedClock(long seconds) {

        return  String.format(Locale.ENGLISH,
                        "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Formats as MM/dd with no year, for example 03/07.
     */
    public static String getFormattedDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
        return sdf.format(time);
    }

    /**
     * Rounds up to whole seconds first, so 1001 ms shows 0:02 and 0 ms shows 0:00.
     */
    public static String getFormattedClockMs(long ms) {
        return getFormattedClock((long) Math.ceil(ms / 1000.0));
    }

    /**
     * Adds one day to now and compares year and day of year, so only instants on the next calendar
     * day return true.
     */
    public static Boolean isTomorrow(long date){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DATE, 1);

        return c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == c1.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Compares year, then month, then day of month, and the first field that differs decides. An
     * instant later today gives false, and any instant from tomorrow on gives true.
     */
    public static Boolean isTomorrowOrAfter(long date){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        Calendar c1 = Calendar.getInstance();

        if (c.get(Calendar.YEAR) != c1.get(Calendar.YEAR))
            return c.get(Calendar.YEAR) > c1.get(Calendar.YEAR);
        if (c.get(Calendar.MONTH) != c1.get(Calendar.MONTH))
            return c.get(Calendar.MONTH) > c1.get(Calendar.MONTH);
        if (c.get(Calendar.DAY_OF_MONTH) - c1.get(Calendar.DAY_OF_MONTH) > 0)
            return true;

        return false;
    }

    /**
     * Both times are cut to the start of their minute. An instant earlier in the current minute
     * therefore gives false, and only earlier minutes give true.
     */
    public static Boolean isMinuteInPastOrBefore(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        Calendar current = Calendar.getInstance();
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis() < current.getTimeInMillis();
    }

    /**
     * True for any instant before the start of today, and false for anything today or later.
     */
    public static Boolean isYesterdayOrBefore(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        Calendar c1 = Calendar.getInstance();

        if (c.get(Calendar.YEAR) != c1.get(Calendar.YEAR))
            return c.get(Calendar.YEAR) < c1.get(Calendar.YEAR);
        if (c.get(Calendar.MONTH) != c1.get(Calendar.MONTH))
            return c.get(Calendar.MONTH) < c1.get(Calendar.MONTH);
        if (c.get(Calendar.DAY_OF_MONTH) - c1.get(Calendar.DAY_OF_MONTH) < 0)
            return true;

        return false;
    }

    /**
     * Both dates are moved to midnight before subtracting, and the second calendar takes the
     * first's zone. The result counts calendar days regardless of argument order: 23:00 on one day
     * and 01:00 on the next give 1.
     */
    public static long differenceInDays(Date d1, Date d2) {
        Calendar c1Calendar = Calendar.getInstance();
        Calendar c2Calendar = Calendar.getInstance();
        c1Calendar.setTimeInMillis(d1.getTime());
        c1Calendar.set(Calendar.HOUR_OF_DAY, 0);
        c1Calendar.set(Calendar.MINUTE, 0);
        c1Calendar.set(Calendar.SECOND, 0);
        c1Calendar.set(Calendar.MILLISECOND, 0);
        c2Calendar.setTimeZone(c1Calendar.getTimeZone());
        c2Calendar.setTimeInMillis(d2.getTime());
        c2Calendar.set(Calendar.HOUR_OF_DAY, 0);
        c2Calendar.set(Calendar.MINUTE, 0);
        c2Calendar.set(Calendar.SECOND, 0);
        c2Calendar.set(Calendar.MILLISECOND, 0);

        // Rounded, as a day that changes to or from summer time lasts 23 or 25 hours.
        return Math.round(Math.abs(c2Calendar.getTimeInMillis() - c1Calendar.getTimeInMillis())
                / (double) DAY_IN_MILLIS);
    }

    /**
     * Parses in UTC.
     */
    public static Date buildDate(String date, String time) {
        return buildDate(date, time, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Expects date as yyyy-MM-dd and time as HH:mm:ss. On a parse failure the error is logged and
     * null is returned, so callers must check for null.
     */
    public static Date buildDate(String date, String time, TimeZone timeZone) {
        Date convertedDate = null;
        try {
            SimpleDateFormat inputFormat =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            inputFormat.setTimeZone(timeZone);

            if (time != null) {
                convertedDate = inputFormat.parse(date + " " + time);
            } else {
                // No time given: use 12:00:00 as the time of day.
                convertedDate = inputFormat.parse(date + " 12:00:00");
            }

        } catch (ParseException e) {
            OLog.e(TAG, "Failed in parsing date. Input is possibly in invalid format.");
        }

        return convertedDate;
    }

    /**
     * Pads month and day to two digits, so 3/7 gives 03/07. The input must contain a '/', because
     * the second part is read without a check; any third part is ignored.
     */
    public static String getStandardDate(String holidayDate) {
        String[] parts = holidayDate.split("/");
        StringBuilder buf = new StringBuilder();
        // 0 => month || 1 => day

        if (parts[0].length() < 2) {
            buf.append("0");
        }
        buf.append(parts[0]);
        buf.append("/");

        if (parts[1].length() < 2) {
            buf.append("0");
        }
        buf.append(parts[1]);

        return buf.toString();
    }

    /**
     * Compares against today formatted as yyyy-MM-dd, so holidayDate must use exactly that form,
     * with a zero-padded month and day.
     */
    public static boolean isCurrentDay(String holidayDate) {
        Calendar mCalendar = Calendar.getInstance();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDay = mFormat.format(mCalendar.getTime());
        return currentDay.equals(holidayDate);
    }

    /**
     * Formats now and the timestamp in the default zone and compares the resulting day strings.
     */
    public static boolean isCurrentDay(Long timestamp) {
        Calendar mCalendar = Calendar.getInstance();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDay = mFormat.format(mCalendar.getTime());
        String timestampDate = mFormat.format(timestamp);
        return currentDay.equals(timestampDate);
    }

    /**
     * Splits a minute count into hours and padded minutes, so 135 gives 2:15.
     */
    public static String minutesToHours(int time) {
        return String.format(Locale.getDefault(), "%d:%02d", time / 60, time % 60);
    }

    /**
     * Returns today and the day six days later as yyyy-MM-dd, a seven-day span that includes
     * today. Locale.US keeps the digits Western whatever the device locale.
     */
    public static Pair<String, String> getWeekRange() {
        Calendar calendarFrom = Calendar.getInstance();
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


        String weekFrom = mFormat.format(calendarFrom.getTime());

        calendarFrom.add(Calendar.DATE, (int) DateUtils.DAYS_IN_WEEK - 1);
        String weekTo = mFormat.format(calendarFrom.getTime());
        return new Pair(weekFrom, weekTo);
    }
}
