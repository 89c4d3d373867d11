/*
 * Formats times for display and cuts timestamps down to the start of their local day or month, all
 * in the device's default time zone and locale. The day comparison and both truncations go through
 * getDayStart.
 */
package com.prisalor.utils;

import android.content.Context;

import com.prisalor.layout.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Durations are in milliseconds, and the L suffix makes the products long arithmetic.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String getStringInterval(Context context, Date date) {
        if (date == null) {
            return "";
        }
        // A date in the future gives a negative interval and so reads as just now. Otherwise the
        // largest unit that fits is used, truncated: 90 minutes is 5,400,000 ms, which is past
        // HOUR, so 5,400,000 / 3,600,000 = 1 and the hours plural is chosen with 1.
        long interval = System.currentTimeMillis() - date.getTime();
        if (interval < MINUTE) {
            return context.getString(R.string.ui_just_now);
        } else if (interval < HOUR) {
            int minutes = (int) (interval / MINUTE);
            return context.getResources().getQuantityString(R.plurals.ui_minutes_ago, minutes, minutes);
        } else if (interval < DAY) {
            int hours = (int) (interval / HOUR);
            return context.getResources().getQuantityString(R.plurals.ui_hours_ago, hours, hours);
        } else if (interval < 30 * DAY) {
            int days = (int) (interval / DAY);
            return context.getResources().getQuantityString(R.plurals.ui_days_ago, days, days);
        }
        // From 30 days back, an absolute date is shown instead.
        return getDateString(date.getTime(), "MMM d, yyyy");
    }

    public static String getDateString(long time, String format) {
        // A new formatter is built per call, since a SimpleDateFormat keeps mutable state and is
        // not meant to be shared across threads.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
    }

    public static String getStandardTimeFormat(long time) {
        return getDateString(time, "h:mm a");
    }

    public static int getDateField(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static long getDateTimeMilis() {
        return getDateTimeMilis(System.currentTimeMillis());
    }

    public static long getDateTimeMilis(long time) {
        return getDayStart(time).getTimeInMillis();
    }

    public static long getMonthTimeMilis(long time) {
        Calendar calendar = getDayStart(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static int getTimezoneOffset() {
        // Gives whole hours east of UTC with current daylight time included; integer division
        // truncates, so a +5:30 offset gives 5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (int) HOUR;
    }

    public static boolean isSameDate(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        // True when both dates fall on the same local calendar day; null on either side gives
        // false.
        return getDateTimeMilis(first.getTime()) == getDateTimeMilis(second.getTime());
    }

    private static Calendar getDayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
