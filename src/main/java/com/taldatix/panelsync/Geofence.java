package com.taldatix.panelsync;

/**
 * A circular area identified by uuid and reference, with centre coordinates and a radius.
 */
public final class Geofence {
    private final String uuid;
    private final String reference;
    private final double latitude;
    private final double longitude;
    private final double radius;

    /**
     * Values are stored as given, with no range checks on coordinates or radius.
     */
    public Geofence(String uuid, String reference, double latitude, double longitude, double radius) {
        this.uuid = uuid;
        this.reference = reference;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    public String getReference() {
        return reference;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "Geofence{" +
                "uuid='" + uuid + '\'' +
                ", reference='" + reference + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                '}';
    }
}
