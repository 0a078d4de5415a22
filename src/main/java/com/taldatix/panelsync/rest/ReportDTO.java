package com.taldatix.panelsync.rest;

import java.util.Map;

/**
 * A report entry with a category, a timestamp and a string map of data. Its fields are final, but
 * the map is kept as given, so whoever built it can still change it after construction.
 */
public class ReportDTO {

    private final String category;

    /**
     * A plain long with no unit or conversion applied in this class.
     */
    private final long timestamp;

    private final Map<String, String> data;

    public ReportDTO(String category, long timestamp, Map<String, String> data) {
        this.category = category;
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ReportDTO{" +
                "category='" + category + '\'' +
                ", timestamp=" + timestamp +
                ", data=" + data +
                '}';
    }
}
