package com.taldatix.panelsync;

import java.util.Collections;
import java.util.Map;

public final class GeofenceGroup {
    private final String name;
    private final Map<String, String> customData;

    /**
     * Keeps a read-only view of the caller's map, so the caller's later changes still show.
     */
    public GeofenceGroup(String name, Map<String, String> customData) {
        this.name = name;
        // A null map throws.
        this.customData = Collections.unmodifiableMap(customData);
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "GeofenceGroup{" +
                "name='" + name + '\'' +
                ", customData=" + customData +
                '}';
    }
}
