package au.com.melmeren.ruleEngine.model.filter.impl;

import java.util.Collections;
import java.util.List;

import au.com.melmeren.ruleEngine.model.filter.Filter;

/**
 * A filter made of other filters.
 */
public class CompositeFilter extends Filter {
    private List<Filter> filters;

    public List<Filter> getFilters() {
        return filters == null ? Collections.emptyList() : filters;
    }
}
