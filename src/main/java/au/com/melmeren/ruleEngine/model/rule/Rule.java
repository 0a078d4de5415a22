package au.com.melmeren.ruleEngine.model.rule;

import java.util.List;

import au.com.melmeren.ruleEngine.model.action.Action;
import au.com.melmeren.ruleEngine.model.filter.Filter;

/**
 * A filter and the actions taken when it matches.
 */
public class Rule {
    private String id;
    private Filter filter;
    private List<Action> actions;

    public String getId() {
        return id;
    }

    public Filter getFilter() {
        return filter;
    }

    public List<Action> getActions() {
        return actions;
    }
}
