/*
 * Pairs a timestamp with a list of timeline events. Both are set only through the constructor, no
 * setter exists, and the list is stored and returned as the same reference.
 */
package com.taldatix.panelsync.rest;

import java.util.Date;
import java.util.List;

@SuppressWarnings({"unused", "NullableProblems"})
public final class TimelineDTO {
        private final Date timestamp;
        private List<TimelineEventDTO> events;

    public TimelineDTO(Date timestamp, List<TimelineEventDTO> events) {
        this.timestamp = timestamp;
        this.events = events;
    }

    public List<TimelineEventDTO> getEvents() {
        return events;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "TimelineDTO{" +
                "timestamp=" + timestamp +
                ", events=" + events +
                '}';
    }
}
