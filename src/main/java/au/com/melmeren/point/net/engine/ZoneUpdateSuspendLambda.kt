package au.com.melmeren.point.net.engine

import au.com.melmeren.ruleEngine.model.rule.Rule
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Coroutine body that hands the rule's zone id and the current counter value
 * to [ZoneEventHandler].
 */
internal class ZoneUpdateSuspendLambda(
    private val rule: Rule?,
    private val counter: Ref.LongRef,
    private val owner: ZoneEventHandler,
    private val interval: Long,
    private val completion: Continuation<*>?,
) {
    /**
     * Reads counter.element when run, so changes made before then are seen; the zone id is "" if
     * the rule has no check-in/out action.
     */
    fun invokeSuspend() {
        ZoneEventHandler.updateZone(owner, RuleActions.getZoneId(rule), counter.element)
    }
}
