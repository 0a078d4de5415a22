/*
 * Pulls values out of a rule's actions and filters. Each action getter takes the first action of
 * the wanted type, and gives a neutral default when the rule, its actions or a match is missing.
 * The filter getters walk the filter tree recursively into a fresh set.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.application.model.action.ApplicationNotificationAction
import au.com.melmeren.application.model.action.ZoneCheckInOutAction
import au.com.melmeren.application.model.filter.impl.BeaconFilter
import au.com.melmeren.application.model.filter.impl.FenceFilter
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.filter.LocationFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CompositeFilter
import au.com.melmeren.ruleEngine.model.filter.impl.ConditionFilter
import au.com.melmeren.ruleEngine.model.filter.impl.CriteriaFilter
import au.com.melmeren.ruleEngine.model.rule.Rule

object RuleActions {

    @JvmStatic
    fun getZoneCheckInOutAction(rule: Rule?): ZoneCheckInOutAction? {
        // Only the first matching action counts, so any later ZoneCheckInOutAction in the same
        // rule is ignored.
        return rule?.actions?.firstOrNull { it is ZoneCheckInOutAction } as? ZoneCheckInOutAction
    }

    @JvmStatic
    fun getApplicationNotificationAction(rule: Rule?): ApplicationNotificationAction? {
        return rule?.actions?.firstOrNull { it is ApplicationNotificationAction } as? ApplicationNotificationAction
    }

    @JvmStatic
    fun isCheckOut(rule: Rule?): Boolean {
        // A null rule, null actions or no ZoneCheckInOutAction all give false, so callers treat
        // them as a check-in.
        return (rule?.actions?.firstOrNull {
            it is ZoneCheckInOutAction
        } as? ZoneCheckInOutAction)?.isCheckOut ?: false
    }

    @JvmStatic
    fun getSuppressionSeconds(rule: Rule?): Double {
        // Gives 0.0 when no ZoneCheckInOutAction is found.
        return (rule?.actions?.firstOrNull {
            it is ZoneCheckInOutAction
        } as? ZoneCheckInOutAction)?.getSuppressionSeconds() ?: 0.0
    }

    @JvmStatic
    fun getZoneId(rule: Rule?): String {
        // Gives an empty string rather than null when there is no zone action, so callers must
        // check for emptiness.
        return (rule?.actions?.firstOrNull {
            it is ZoneCheckInOutAction
        } as? ZoneCheckInOutAction)?.getZoneId() ?: ""
    }

    @JvmStatic
    fun getZoneName(rule: Rule?): String {
        return (rule?.actions?.firstOrNull {
            it is ZoneCheckInOutAction
        } as? ZoneCheckInOutAction)?.getZoneName() ?: ""
    }

    /** Collects every fence and beacon filter inside [rule],
     *  descending into composite filters. */
    @JvmStatic
    fun getFenceFilters(rule: Rule?): Set<LocationFilter> {
        // A HashSet keeps each filter once, even when the same instance is reached through more
        // than one composite.
        val out = HashSet<LocationFilter>()
        rule?.filter?.let { collectFenceFilters(it, out) }
        return out
    }

    /** Collects every leaf filter ([ConditionFilter] or [CriteriaFilter]) inside [rule],
     *  descending into composite filters. */
    @JvmStatic
    fun getLeafFilters(rule: Rule?): Set<Filter> {
        val out = HashSet<Filter>()
        rule?.filter?.let { collectLeafFilters(it, out) }
        return out
    }

    private fun collectLeafFilters(filter: Filter, out: MutableSet<Filter>) {
        // Filter types other than the three matched here are skipped silently, and so is
        // everything beneath them.
        when (filter) {
            is ConditionFilter -> out.add(filter)
            is CriteriaFilter -> out.add(filter)
            is CompositeFilter -> filter.filters.forEach { collectLeafFilters(it, out) }
        }
    }

    private fun collectFenceFilters(filter: Filter, out: MutableSet<LocationFilter>) {
        when (filter) {
            is FenceFilter -> out.add(filter)
            is BeaconFilter -> out.add(filter)
            is CompositeFilter -> filter.filters.forEach { collectFenceFilters(it, out) }
        }
    }
}
