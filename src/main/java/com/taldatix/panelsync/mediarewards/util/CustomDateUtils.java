package com.taldatix.panelsync.mediarewards.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.taldatix.panelsync.mediarewards.R;

import java.util.Locale;

public class CustomDateUtils {

    /**
     * Returns a string describing 'time' as a time relative to 'now'.
     *
     * Time spans in the past are formatted like "42 minutes ago". Time spans in
     * the future are formatted like "In 42 minutes". Spans of a day or more are
     * described in days.
     *
     * @param time the time to describe, in milliseconds
     * @param now the current time in milliseconds
     * @param minResolution the minimum timespan to report. Pass one of
     * {@link DateUtils#SECOND_IN_MILLIS}, {@link DateUtils#MINUTE_IN_MILLIS},
     * {@link DateUtils#HOUR_IN_MILLIS} or {@link DateUtils#DAY_IN_MILLIS}
     * @param flags a bit mask of options; currently not used.
     * @return a relative time string
     */
    public static CharSequence getRelativeTimeSpanString(long time, long now, long minResolution,
                                                         int flags, Context context) {
        // past includes time equal to now, so a zero span uses the "ago" wording.
        Resources r = context.getResources();
        boolean past         = (now >= time);
        long duration = Math.abs(now - time);

        long count;
        int pluralsId;

        // A unit is used only when the span is below the next unit and minResolution allows it.
        // Counts are truncated: 90 s with minResolution 0 gives 1 minute.
        if (duration < DateUtils.MINUTE_IN_MILLIS && minResolution < DateUtils.MINUTE_IN_MILLIS) {
            count = duration / DateUtils.SECOND_IN_MILLIS;
            pluralsId = past ? R.plurals.num_seconds_ago : R.plurals.in_num_seconds;
        } else if (duration < DateUtils.HOUR_IN_MILLIS && minResolution < DateUtils.HOUR_IN_MILLIS) {
            count = duration / DateUtils.MINUTE_IN_MILLIS;
            pluralsId = past ? R.plurals.num_minutes_ago : R.plurals.in_num_minutes;
        } else if (duration < DateUtils.DAY_IN_MILLIS && minResolution < DateUtils.DAY_IN_MILLIS) {
            count = duration / DateUtils.HOUR_IN_MILLIS;
            pluralsId = past ? R.plurals.num_hours_ago : R.plurals.in_num_hours;
        } else {
            // Spans of a day or more, or a minResolution of a day or more, fall through to day
            // wording.
            return getRelativeDayString(r, time, now);
        }

        // The count is cast to int only to pick the plural form. The plural string must hold a
        // format slot for the count.
        return String.format(r.getQuantityString(pluralsId, (int) count), count);
    }

    private static String getRelativeDayString(Resources r, long day, long today) {
        Locale l = r.getConfiguration().locale;
        if (l == null) {
            l = Locale.getDefault();
        }

        // Whole days are truncated: 36 hours back gives 1 and "yesterday", 23 hours gives 0 and
        // "today". With equal times, the dayChange 0 branch returns before past matters.
        int dayChange = (int) (Math.abs(day - today) / DateUtils.DAY_IN_MILLIS);
        boolean past = (today > day);

        if (dayChange == 1) {
            if (past) {
                return r.getString(R.string.yesterday);
            } else {
                return r.getString(R.string.tomorrow);
            }
        }
        if (dayChange == 0) {
            return r.getString(R.string.today);
        }
        return String.format(r.getQuantityString(
                past ? R.plurals.num_days_ago : R.plurals.in_num_days, dayChange), dayChange);
    }

}
