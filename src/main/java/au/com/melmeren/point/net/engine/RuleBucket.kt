/*
 * Groups spatial objects, filters and rules under one id, each in its own set, so adding a
 * duplicate returns false and changes nothing. Getters return copies, so callers can't alter the
 * bucket through them, and the bucket counts as complete only once it holds at least one of each
 * kind.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.geo.ISpatialObject
import au.com.melmeren.ruleEngine.model.filter.Filter
import au.com.melmeren.ruleEngine.model.rule.Rule

internal class RuleBucket(
    val id: String
) {

    private val spatialObjects = mutableSetOf<ISpatialObject>()
    private val filters = mutableSetOf<Filter>()
    private val rules = mutableSetOf<Rule>()

    fun addSpatialObject(spatialObject: ISpatialObject): Boolean {
        return spatialObjects.add(spatialObject)
    }

    fun getFilters(): Set<Filter> {
        return filters.toSet()
    }

    fun getRules(): Set<Rule> {
        return rules.toSet()
    }

    fun getSpatialObjects(): Set<ISpatialObject> {
        return spatialObjects.toSet()
    }

    fun isComplete(): Boolean {
        return spatialObjects.isNotEmpty() && filters.isNotEmpty() && rules.isNotEmpty()
    }

    fun addFilter(filter: Filter): Boolean {
        return filters.add(filter)
    }

    fun addRule(rule: Rule): Boolean {
        return rules.add(rule)
    }

    fun clear() {
        spatialObjects.clear()
        filters.clear()
        rules.clear()
    }
}
