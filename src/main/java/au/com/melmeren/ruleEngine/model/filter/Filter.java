package au.com.melmeren.ruleEngine.model.filter;

/**
 * A condition of a rule; the JSON key "type" names the kind.
 */
public abstract class Filter {
}
