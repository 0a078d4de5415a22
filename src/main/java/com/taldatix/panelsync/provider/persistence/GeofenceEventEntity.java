/*
 * A mutable record of one geofence event. It holds the trigger and group it came from, the
 * check-in and check-out times, a location with its time, speed and bearing, a dwell time and
 * free-form custom data. Every field is a reference type, so any value never set stays null.
 * GeofenceEventStore turns the whole object into JSON with Gson and keys it by uuid.
 */
package com.taldatix.panelsync.provider.persistence;

import java.util.Date;
import java.util.Map;

/**
 * Gson fills and reads the fields directly by reflection, not through these accessors, so some
 * accessors may never be called in code.
 */
@SuppressWarnings("UnusedDeclaration")
public class GeofenceEventEntity {

    private Double bearing;
    private Date checkInTimestamp;
    private Date checkOutTimestamp;
    /**
     * The setter keeps the caller's map itself, not a copy. Gson writes it as a nested JSON
     * object.
     */
    private Map<String, String> customData;
    /**
     * Boxed, so an unknown dwell time stays null instead of reading as 0.
     */
    private Integer dwellTime;
    private String groupName;
    private Double latitude;
    private Date locationTimestamp;
    private Double longitude;
    private String reference;
    private Double speed;
    private String triggerName;
    private String triggerUuid;
    /**
     * Serves as the preferences key in GeofenceEventStore, so it must be set before saving. Two
     * events with the same uuid overwrite each other there.
     */
    private String uuid;

    public Double getBearing() {
        return bearing;
    }

    public Date getCheckInTimestamp() {
        return checkInTimestamp;
    }

    public Date getCheckOutTimestamp() {
        return checkOutTimestamp;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public Integer getDwellTime() {
        return dwellTime;
    }

    public String getGroupName() {
        return groupName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Date getLocationTimestamp() {
        return locationTimestamp;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getReference() {
        return reference;
    }

    public Double getSpeed() {
        return speed;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getTriggerUuid() {
        return triggerUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setBearing(Double bearing) {
        this.bearing = bearing;
    }

    public void setCheckInTimestamp(Date checkInTimestamp) {
        this.checkInTimestamp = checkInTimestamp;
    }

    public void setCheckOutTimestamp(Date checkOutTimestamp) {
        this.checkOutTimestamp = checkOutTimestamp;
    }

    /**
     * Stores the given map as is, so later changes made through the caller's reference show up
     * here and in what gets saved.
     */
    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public void setDwellTime(Integer dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLocationTimestamp(Date locationTimestamp) {
        this.locationTimestamp = locationTimestamp;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public void setTriggerUuid(String triggerUuid) {
        this.triggerUuid = triggerUuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // Prints the fields in an order different from their declaration, with uuid first. Unset
        // fields print as null.
        return "GeofenceEventEntity{" +
                "uuid='" + uuid + '\'' +
                ", reference='" + reference + '\'' +
                ", groupName='" + groupName + '\'' +
                ", triggerUuid='" + triggerUuid + '\'' +
                ", triggerName='" + triggerName + '\'' +
                ", checkInTimestamp=" + checkInTimestamp +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", locationTimestamp=" + locationTimestamp +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", checkOutTimestamp=" + checkOutTimestamp +
                ", dwellTime=" + dwellTime +
                ", customData=" + customData +
                '}';
    }

}
