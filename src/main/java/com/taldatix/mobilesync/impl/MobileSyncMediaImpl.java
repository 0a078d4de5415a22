/*
 * Immutable media description. The constructor turns a null reference into an empty string and
 * null info into an empty map. It copies info into an unmodifiable map that keeps insertion order,
 * so later changes to the caller's map do not show through.
 */
package com.taldatix.mobilesync.impl;

import com.taldatix.mobilesync.MobileSyncMedia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of {@link MobileSyncMedia}.
 */
public final class MobileSyncMediaImpl implements MobileSyncMedia {
    
    private final String reference;
    private final Map<String, String> info;
    /**
     * Stored exactly as given, with no range check.
     */
    private final int duration;

    public MobileSyncMediaImpl(String reference, Map<String, String> info, int duration) {
        this.reference = reference != null ? reference : "";
        this.info = info != null ? Collections.unmodifiableMap(new LinkedHashMap<String, String>(info)) : Collections.emptyMap();
        this.duration = duration;
    }
    
    @Override
    public String getReference() {
        return reference;
    }

    @Override
    public Map<String, String> getInfo() {
        return info;
    }
    
    @Override
    public int getDuration() {
        return duration;
    }
}
