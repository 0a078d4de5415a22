package au.com.melmeren.application.model.geo;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;

/**
 * A fence of a rule: an id, a name and a shape.
 */
public class Fence implements ISpatialObject {
    private String id;
    private String name;
    private Geometry geometry;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
