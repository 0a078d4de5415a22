/*
 * Holds a rule and a counter, and invokeSuspend passes the rule's zone id (empty if none) and the
 * counter's current value to ZoneEventHandler.updateZone.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

internal class ZoneRetrySuspendLambda(
    private val rule: Rule?,
    private val counter: Ref.LongRef,
    private val owner: ZoneEventHandler,
    private val interval: Long,
    private val completion: Continuation<*>?,
) {
    fun invokeSuspend() {
        ZoneEventHandler.updateZone(owner, RuleActions.getZoneId(rule), counter.element)
    }
}
