package au.com.melmeren.ruleEngine.model.filter.impl;

import au.com.melmeren.ruleEngine.model.filter.Filter;

/**
 * A leaf filter that is not about location; the engine keeps it and reads nothing of it.
 */
public class ConditionFilter extends Filter {
}
