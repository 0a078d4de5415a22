/*
 * Pairs each time unit with a string key and a fixed Joda duration, and the from method turns a
 * key back into its constant, so getKey and from round-trip for every constant.
 */
package com.taldatix.panelsync;

import org.joda.time.Duration;

/**
 * A time resolution.
 */
public enum TimeResolution {
    MILLIS("Millis", Duration.millis(1)), SECONDS("Seconds", Duration.standardSeconds(1)),
    MINUTES("Minutes", Duration.standardMinutes(1)), HOURS("Hours", Duration.standardHours(1)),
    DAYS("Days", Duration.standardDays(1)), WEEKS("Weeks", Duration.standardDays(7)), MONTHS(
        "Months", Duration.standardSeconds(2629746L)
    ), YEARS("Years", Duration.standardSeconds(31556952L));

    /**
     * Matching is exact and case-sensitive, so from("Weeks") gives WEEKS but from("weeks") gives
     * MINUTES; a null key throws NullPointerException from the String switch.
     */
    public static TimeResolution from(final String key) {

        switch (key) {

            case "Millis":
                return MILLIS;
            case "Seconds":
                return SECONDS;
            case "Minutes":
                return MINUTES;
            case "Hours":
                return HOURS;
            case "Days":
                return DAYS;
            case "Weeks":
                return WEEKS;
            case "Months":
                return MONTHS;
            case "Years":
                return YEARS;
        }

        // Any key not listed above falls back to MINUTES rather than failing.
        return MINUTES;
    }

    private final Duration duration;
    private final String key;

    TimeResolution(final String key, final Duration duration) {
        this.key = key;
        this.duration = duration;
    }

    public Duration getDuration() {
        return duration;
    }

    public String getKey() {
        return key;
    }
}
