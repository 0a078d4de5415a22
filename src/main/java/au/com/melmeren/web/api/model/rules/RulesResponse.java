package au.com.melmeren.web.api.model.rules;

import au.com.melmeren.ruleEngine.model.rule.RuleSet;

/**
 * The body of a rules download.
 */
public class RulesResponse {
    private RuleSet ruleSet;

    public RuleSet getRuleSet() {
        return ruleSet;
    }
}
