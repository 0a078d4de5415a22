/*
 * Contract for applying rules text, restoring stored rules, scheduling downloads and stopping.
 */
package au.com.melmeren.point.background

interface RulesController {
    suspend fun updateRules(rules: String)
    fun stop()
    fun scheduleDownload(source: RulesDownloadReason)
    fun restorePersistedRules()
}
