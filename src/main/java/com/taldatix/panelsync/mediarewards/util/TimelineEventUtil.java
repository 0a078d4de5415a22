/*
 * Wraps one TimelineEvent and derives display and behaviour values from its fields: whether its
 * action URL is a web link or a deep link, which kind of event its domain string names, whether it
 * has ended, and a date label. The date label is formatted with a Joda-Time pattern picked from
 * the event's time resolution. The end timestamp, where present, takes precedence over the start
 * timestamp both for expiry and for a single-date label.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.taldatix.panelsync.TimelineEvent;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class TimelineEventUtil {
    private TimelineEvent item;
    private final String http_key = "http";
    private final String survey_key = "survey";
    private final String coupon_key = "coupon";
    private final String prize_key = "prize";

    public TimelineEventUtil(TimelineEvent item) {
        this.item = item;
    }

    public TimelineEvent getItem() {
        return item;
    }

    /**
     * An action URL with scheme "http" or "https" gives URL. Any other scheme, a URL with no
     * scheme, or a null URL gives DEEP_LINK.
     */
    public TimelineEventActionType getTimelineEventActionType() {
        if (item.getActionUrl() != null) {
            String scheme = Uri.parse(item.getActionUrl()).getScheme();

            boolean isDeepLink = scheme != null && (scheme.equals(http_key) || scheme.equals(http_key + "s"));

            return isDeepLink ? TimelineEventActionType.URL : TimelineEventActionType.DEEP_LINK;
        }

        return TimelineEventActionType.DEEP_LINK;
    }

    public TimelineEventType getTimelineEventType() {
        // The null check is needed because switching on a null String throws a
        // NullPointerException. The matching is exact and case-sensitive, so "Survey" falls to
        // DEFAULT.
        if (item.getDomain() == null) return TimelineEventType.DEFAULT;

        switch (item.getDomain()) {
            case survey_key:
                return TimelineEventType.SURVEY;

            case coupon_key:
                return TimelineEventType.COUPON;

            case prize_key:
                return TimelineEventType.PRIZE_DRAW;

            default:
                return TimelineEventType.DEFAULT;
        }
    }

    /**
     * With an end timestamp, the event expires once that moment passes. With only a start
     * timestamp, it expires once the start passes. With neither, it never expires.
     */
    public boolean hasExpired() {
        Instant now = Instant.now();

        if (item.getEventEndTimestamp() != null) {
            return now.isAfter(item.getEventEndTimestamp());

        } else if (item.getEventTimestamp() != null) {
            return now.isAfter(item.getEventTimestamp());
        }

        return false;
    }

    public String getDate() {
        // With both timestamps the label is a range joined by an en dash, e.g. at DAYS resolution
        // two "EE d MMMM" dates. With one timestamp it is that single date, and with none it is
        // the empty string.
        if (item.getEventEndTimestamp() != null && item.getEventTimestamp() != null) {
            return getFormatedDate(item.getEventTimestamp()) + "–" + getFormatedDate(item.getEventEndTimestamp());
        }

        Instant instant;

        if (item.getEventEndTimestamp() != null) {
            instant = item.getEventEndTimestamp();

        } else if (item.getEventTimestamp() != null) {
            instant = item.getEventTimestamp();

        } else {
            return "";
        }

        return getFormatedDate(instant);
    }

    public boolean isUpdate() {
        // Version 1 or lower counts as the first issue of the event, and 2 or higher as an update.
        return item.getVersion() > 1;
    }

    @SuppressLint("SimpleDateFormat")
    private String getFormatedDate(Instant instant) {
        // toDateTime() places the instant in the default time zone, and the formatter uses the
        // default locale for day and month names.
        return instant.toDateTime().toString(DateTimeFormat.forPattern(getFormatedResolution()));
    }

    // Joda-Time date pattern matching the event's time resolution
    private String getFormatedResolution() {
        switch (item.getTimeResolution()) {
            case MILLIS:
                return "EE d MMMM, HH:mm:ss:SS";

            case SECONDS:
                return "EE d MMMM, HH:mm:ss";

            case MINUTES:
                return "EE d MMMM, HH:mm";

            case HOURS:
                // The quoted ':00' is literal text, so only the hour is shown, as in "14:00".
                return "EE d MMMM, HH':00'";

            case DAYS:
                return "EE d MMMM";

            case WEEKS:
                // "ww" is the week of the week-based year and "xxxx" is that week-based year, so
                // the week number and year agree at year boundaries.
                return "'Week' ww 'of' xxxx";

            case MONTHS:
                return "MMMM yyyy";

            case YEARS:
                return "yyyy";

            default:
                // Reached for any resolution not listed above, and shows a full date including the
                // year.
                return "EE d MMMM yyyy";
        }
    }

    public enum TimelineEventType {
        DEFAULT, COUPON, PRIZE_DRAW, SURVEY
    }

    public enum TimelineEventActionType {
        URL, DEEP_LINK
    }
}
