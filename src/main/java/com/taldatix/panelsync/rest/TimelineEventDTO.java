/*
 * Immutable record of one timeline event: every field is final, is set once by the constructor and
 * is exposed only through a getter. Besides the event's start and end dates it holds a separate
 * timestamp, an id, a version, and notify and newFlag booleans. toString prints every field, with
 * domain shown under the label type.
 */
package com.taldatix.panelsync.rest;

import java.util.Date;

@SuppressWarnings({"unused", "NullableProblems"})
public final class TimelineEventDTO {
    private final long id;
    private final String domain;
    // Both event dates are nullable references, and nothing here checks that the end comes after
    // the start.
    private final Date eventTimestamp;
    private final Date eventEndTimestamp;
    private final String timeResolution;
    private final String title;
    private final String body;
    private final String actionUrl;
    private final String actionLabel;
    private final boolean notify;
    private final Date timestamp;
    private final int version;
    private final boolean newFlag;

    // Arguments are assigned as given with no validation, and nulls are kept. The Date objects are
    // stored by reference, so changing one afterwards changes this event.
    public TimelineEventDTO(long id, String domain, Date eventTimestamp, Date eventEndTimestamp, String timeResolution, String title, String body, String actionUrl, String actionLabel, boolean notify, Date timestamp, int version, boolean newFlag) {
        this.id = id;
        this.domain = domain;
        this.eventTimestamp = eventTimestamp;
        this.eventEndTimestamp = eventEndTimestamp;
        this.timeResolution = timeResolution;
        this.title = title;
        this.body = body;
        this.actionUrl = actionUrl;
        this.actionLabel = actionLabel;
        this.notify = notify;
        this.timestamp = timestamp;
        this.version = version;
        this.newFlag = newFlag;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getBody() {
        return body;
    }

    public String getDomain() {
        return domain;
    }

    public Date getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public Date getEventTimestamp() {
        return eventTimestamp;
    }

    public long getId() {
        return id;
    }

    public String getTimeResolution() {
        return timeResolution;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public boolean isNewFlag() {
        return newFlag;
    }

    public boolean isNotify() {
        return notify;
    }

    @Override
    public String toString() {
        // The label 'type' prints the domain value, so searching logs for domain= finds nothing
        // from this class.
        return "TimelineEventDTO{" +
                "id=" + id +
                ", type='" + domain + '\'' +
                ", eventTimestamp=" + eventTimestamp +
                ", eventEndTimestamp=" + eventEndTimestamp +
                ", timeResolution='" + timeResolution + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", actionUrl='" + actionUrl + '\'' +
                ", actionLabel='" + actionLabel + '\'' +
                ", notify=" + notify +
                ", timestamp=" + timestamp +
                ", version=" + version +
                ", newFlag=" + newFlag +
                '}';
    }
}
