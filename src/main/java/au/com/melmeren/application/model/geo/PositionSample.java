package au.com.melmeren.application.model.geo;

import au.com.melmeren.comparison.LocationComparator;
import au.com.melmeren.comparison.TimeComparator;
import au.com.melmeren.hashing.LocationHasher;
import au.com.melmeren.model.geo.Location;

import java.io.Serializable;
import java.util.Date;

/*
 * A single position sample with bearing, speed, time and accuracy.
 */
public final class PositionSample implements Serializable {

    /**
     * Position
     */
    private Location location;

    /**
     * Bearing of direction of travel, -1 if not set
     */
    private float bearing = -1.0f;

    /**
     * Speed, -1 if not set
     */
    private float speed = -1.0f;

    /**
     * Time of position sample
     */
    private Date time;

    /**
     * Position accuracy
     */
    private float positionAccuracy;

    /*
    getters & setters
     */

    /**
     * get PositionSample's location
     * @return location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * set PositionSample's location
     * @param location location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * get device bearing
     * @return bearing
     */
    public float getBearing() {
        return bearing;
    }

    /**
     * set device bearing
     * @param bearing bearing
     */
    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * gets speed of the location
     * @return current speed
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * set speed of the location
     * @param speed speed
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * time the sample was recorded
     * @return time stamp or null if not recorded
     */
    public Date getTime() {
        return time;
    }

    /**
     * set time the sample was recorded
     * @param time time stamp
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * get estimated position accuracy
     * @return estimated position accuracy
     */
    public float getPositionAccuracy() {
        return positionAccuracy;
    }

    /**
     *  set estimated position accuracy
     * @param positionAccuracy estimated position accuracy
     */
    public void setPositionAccuracy(float positionAccuracy) {
        this.positionAccuracy = positionAccuracy;
    }

    /**
     * Equal when location, bearing, speed, time and positionAccuracy match, the fields that
     * hashCode mixes in.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PositionSample)) {
            return false;
        }

        PositionSample pos = (PositionSample) o;
        // A null location equals only a null location; otherwise LocationComparator decides.
        if (location != null ? !LocationComparator.isEqual(location, pos.location)
                : pos.location != null) {
            return false;
        }
        // Plain float comparison, so an unset value (-1) matches only another unset value, and NaN
        // never matches.
        if (bearing != pos.bearing) {
            return false;
        }
        if (speed != pos.speed) {
            return false;
        }
        if (positionAccuracy != pos.positionAccuracy) {
            return false;
        }

        // Times are compared through TimeComparator rather than Date.equals; a null time matches
        // only a null time.
        if (time != null ? TimeComparator.compare(time, pos.time) != 0 : pos.time != null) {
            return false;
        }

        return true;
    }

    /**
     * Combines the fields with the usual 31 multiplier; a null or zero field contributes 0, e.g.
     * location null and all floats 0 gives 0.
     */
    @Override
    public int hashCode() {
        int result = location != null ? LocationHasher.hash(location) : 0;
        // -0.0f compares equal to 0.0f, so both add 0 instead of their different bit patterns.
        result = 31 * result + (bearing != 0.0f ? Float.floatToIntBits(bearing) : 0);
        result = 31 * result + (speed != 0.0f ? Float.floatToIntBits(speed) : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (positionAccuracy != 0.0f ? Float.floatToIntBits(positionAccuracy) : 0);
        return result;
    }
}
