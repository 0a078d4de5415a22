package au.com.melmeren.ruleEngine.model.rule;

import java.util.List;

/**
 * The rules of a project. The range value is the number of seconds the set stays valid.
 */
public class RuleSet {
    private List<Rule> rules;
    private Range range;

    public List<Rule> getRules() {
        return rules;
    }

    public Range getRange() {
        return range;
    }

    public static class Range {
        private Object value;

        public Object getValue() {
            return value;
        }
    }
}
