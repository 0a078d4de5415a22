/*
 * Parses a rules string into a rule set, passes it to the listener on the default dispatcher, and
 * saves newly downloaded text with an expiry. When the rule set gives a positive delay, it also
 * asks the scheduler for the next download. restorePersistedRules replays stored text on an IO
 * scope without saving it again. It requests a paging download when nothing is stored, when the
 * stored text fails, or when it has expired. stop cancels queued downloads and the scope.
 */
package au.com.melmeren.point.background

import au.com.melmeren.point.net.engine.EngineLogger
import au.com.melmeren.web.api.model.rules.RulesResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.Instant

internal class RulesManager @JvmOverloads constructor(
    private val ruleSetUpdateListener: RuleSetUpdateListener,
    private val rulesPersistence: RulesPersistence,
    private val rulesRequestScheduler: RulesDownloadScheduler,
    private val logger: EngineLogger,
    private val dispatcherProvider: CoroutineDispatchers = CoroutineDispatchers(),
    private val prepareRulesResponse: (rulesString: String) -> RulesResponse
) : RulesController {

    private val scope = CoroutineScope(dispatcherProvider.getIoDispatcher() + SupervisorJob())

    override suspend fun updateRules(rules: String) {
        processRules(rules, true)
    }

    override fun scheduleDownload(source: RulesDownloadReason) {
        scheduleDownload(source, 0)
    }

    /**
     * The public overload passes a delay of 0; the id returned by the scheduler is not kept.
     */
    private fun scheduleDownload(source: RulesDownloadReason, seconds: Long) {
        logger.log("Scheduling rule download for $source in $seconds seconds")
        rulesRequestScheduler.scheduleRulesDownload(source, seconds)
    }

    private suspend fun processRules(rules: String, isFreshRules: Boolean) {
        // A response without a rule set throws here, before the listener, save or scheduling run;
        // updateRules passes this on to its caller.
        val ruleSet = prepareRulesResponse(rules).ruleSet
            ?: throw IllegalArgumentException("Rules response did not contain valid rules")
        // The range value is cast to Double and truncated to whole seconds, so 3600.9 gives 3600.
        // A null range or value gives 0, and a value that is not a Double throws
        // ClassCastException.
        val delaySeconds = (ruleSet.range?.value as Double?)?.toLong() ?: 0L

        withContext(dispatcherProvider.getDefaultDispatcher()) {
            ruleSetUpdateListener.onRuleSetUpdated(ruleSet)
        }

        if (isFreshRules) {
            // With a delay of 0 the expiry is the current moment, so a later restore finds it
            // passed and requests a paging download.
            val expiryTime = Instant.now().plusSeconds(delaySeconds)
            rulesPersistence.save(rules, expiryTime.epochSecond)
        }

        // The follow-up download uses reason RDI. Zero or negative delays queue nothing.
        if (delaySeconds > 0) {
            scheduleDownload(RulesDownloadReason.RDI, delaySeconds)
        }
    }

    override fun restorePersistedRules() {
        scope.launch {
            val persistedRules = rulesPersistence.load()
            if (persistedRules == null) {
                scheduleDownload(RulesDownloadReason.PAGING)
                return@launch
            }
            try {
                processRules(persistedRules.rulesString, false)
            } catch (t: Throwable) {
                // Cancellation is rethrown so that stop() ends the coroutine instead of the stored
                // rules being treated as bad and cleared.
                if (t is CancellationException) throw t
                logger.log("Error while processing persisted rules: ${t.message}")
                rulesPersistence.clearRules()
                scheduleDownload(RulesDownloadReason.PAGING)
                return@launch
            }
            // The expiry is checked only after the stored rules are applied, so expired rules stay
            // in effect until the paging download replaces them.
            val epochSeconds = Instant.ofEpochSecond(persistedRules.expirySeconds)
            if (Instant.now().isAfter(epochSeconds)) scheduleDownload(RulesDownloadReason.PAGING)
        }
    }

    override fun stop() {
        rulesRequestScheduler.cancelDownloads()
        scope.cancel()
    }
}
