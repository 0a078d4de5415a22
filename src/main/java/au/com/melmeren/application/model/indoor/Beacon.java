package au.com.melmeren.application.model.indoor;

import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.Point;

/**
 * A beacon of a rule, known by its MAC address.
 */
public class Beacon implements ISpatialObject {
    private String id;
    private String name;
    private String macAddress;
    private Point location;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public Point getLocation() {
        return location;
    }
}
