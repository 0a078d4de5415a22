/*
 * Keeps geofence events in a private SharedPreferences file as one JSON string per event, keyed by
 * the event's uuid. save replaces any entry with the same uuid. findByUuid and findAll parse
 * entries back with one shared Gson instance. remove and clear delete entries, and every write
 * goes through apply.
 */
package com.taldatix.panelsync.provider.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GeofenceEventStore {

    private static final Gson gson = new Gson();
    private final SharedPreferences preferences;

    public GeofenceEventStore(Context context) {
        this.preferences = context.getSharedPreferences("PanelSyncGeofenceEvents", Context.MODE_PRIVATE);
    }

    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public List<GeofenceEventEntity> findAll() {
        List<GeofenceEventEntity> toReturn = new ArrayList<GeofenceEventEntity>();
        Map<String, ?> events = preferences.getAll();
        for (Map.Entry<String, ?> entry : events.entrySet()) {
            Object object = entry.getValue();
            // Values that are not strings are skipped, so only string entries such as those
            // written by save are parsed.
            if (object instanceof String) {
                String serialized = (String) object;
                GeofenceEventEntity event = gson.fromJson(serialized, GeofenceEventEntity.class);
                toReturn.add(event);
            }
        }
        // Callers can't change the returned list, and each call parses fresh entity objects.
        return Collections.unmodifiableList(toReturn);
    }

    public GeofenceEventEntity findByUuid(String uuid) {
        String result = preferences.getString(uuid, null);
        // Returns null for an unknown uuid instead of failing.
        return result == null ? null : gson.fromJson(result, GeofenceEventEntity.class);
    }

    public void remove(GeofenceEventEntity entry) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only the entity's uuid matters here; its other fields are ignored.
        editor.remove(entry.getUuid()).apply();
    }

    public void save(GeofenceEventEntity entry) {
        SharedPreferences.Editor editor = preferences.edit();
        String serialized = gson.toJson(entry);
        editor.putString(entry.getUuid(), serialized).apply();
    }
}
