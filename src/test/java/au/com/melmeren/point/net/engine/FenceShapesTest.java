package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.ProximityEngine.contains;
import static org.junit.Assert.*;

import au.com.melmeren.model.geo.BoundingBox;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The containment rules the engine's entries and exits rest on, shape by shape.
 */
@RunWith(RobolectricTestRunner.class)
public class FenceShapesTest {

    @Test
    public void circlesBoxesAndPolygonsHoldWhatLiesInside() {
        // 0.0009 degrees of latitude is about 100 m.
        Circle circle = new Circle(new Point(-33.87, 151.21), 100);
        assertTrue(contains(circle, -33.87085, 151.21));
        assertFalse(contains(circle, -33.87095, 151.21));

        BoundingBox box = new BoundingBox(-33.0, 151.5, -34.0, 151.0);
        assertTrue(contains(box, -34.0, 151.0));
        assertFalse(contains(box, -33.5, 151.6));

        // A concave "L": the notch is outside.
        Polygon polygon = new Polygon(Arrays.asList(new Point(0, 0), new Point(0, 2), new Point(1, 2),
                new Point(1, 1), new Point(2, 1), new Point(2, 0)), null);
        assertTrue(contains(polygon, 0.5, 1.5));
        assertTrue(contains(polygon, 1.5, 0.5));
        assertFalse(contains(polygon, 1.5, 1.5));
        assertFalse(contains(polygon, -0.5, 0.5));

        assertFalse(contains(new Point(1, 1), 1, 1));
        assertFalse(contains(new LineString(Arrays.asList(new Point(0, 0), new Point(1, 1))), 0.5, 0.5));
    }
}
