/*
 * Receives each rule set that RulesManager parses, called on the default dispatcher.
 */
package au.com.melmeren.point.background

import au.com.melmeren.ruleEngine.model.rule.RuleSet

interface RuleSetUpdateListener {
    fun onRuleSetUpdated(ruleSet: RuleSet)
}
