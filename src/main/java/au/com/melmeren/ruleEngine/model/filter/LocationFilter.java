package au.com.melmeren.ruleEngine.model.filter;

/**
 * A filter that matches by where the device is: fences or beacons.
 */
public abstract class LocationFilter extends Filter {
}
