/*
 * Saves, loads and clears a rules string paired with its expiry time in epoch seconds.
 */
package au.com.melmeren.point.background

interface RulesPersistence {
    fun clearRules()
    fun save(rulesString: String, epochSeconds: Long)
    fun load(): RulesWithExpiry?

    data class RulesWithExpiry(
        val rulesString: String,
        val expirySeconds: Long
    )
}
