package au.com.melmeren.application.model.filter.impl;

import java.util.Collections;
import java.util.List;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.ruleEngine.model.filter.LocationFilter;

/**
 * Matches inside any of its fences.
 */
public class FenceFilter extends LocationFilter {
    private List<Fence> fences;

    public List<Fence> getFences() {
        return fences == null ? Collections.emptyList() : fences;
    }
}
