package au.com.melmeren.ruleEngine.model.action;

/**
 * What a rule does when its filter matches; the JSON key "type" names the kind.
 */
public abstract class Action {
}
