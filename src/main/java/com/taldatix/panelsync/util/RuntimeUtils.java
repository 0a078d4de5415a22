package com.taldatix.panelsync.util;

import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RuntimeUtils {

    /**
     * Returns "" when the property is missing or not a String, or when reading it throws. A
     * non-String value fails the cast and is caught here.
     */
    public static String getMachineId(MobileSyncSession session) {
        try {
            Object machineId = session.getProperties().get("runtime.machine.id");
            if (machineId != null) {
                return (String) machineId;
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getMachineId(MobileSyncRuntime runtime) {
        try {
            // An unconfigured runtime yields "" without its properties being read.
            if (runtime.isConfigured()) {
                Object machineId = runtime.getProperties().get("runtime.machine.id");
                if (machineId != null) {
                    return (String) machineId;
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Truncate a date to the beginning of its day.
     *
     * @param date the date to truncate or cap to the beginning of a day
     * @return new truncated date object
     */

    public static Date truncateToDay(Date date) {
        // Midnight is computed in the device's default time zone, so the same instant can truncate
        // to different days on different devices. The Date that is passed in is never modified.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
