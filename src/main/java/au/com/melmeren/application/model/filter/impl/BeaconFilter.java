package au.com.melmeren.application.model.filter.impl;

import java.util.Collections;
import java.util.List;

import au.com.melmeren.application.model.indoor.Beacon;
import au.com.melmeren.ruleEngine.model.filter.LocationFilter;

/**
 * Matches near any of its beacons.
 */
public class BeaconFilter extends LocationFilter {
    private List<Beacon> beacons;

    public List<Beacon> getBeacons() {
        return beacons == null ? Collections.emptyList() : beacons;
    }
}
