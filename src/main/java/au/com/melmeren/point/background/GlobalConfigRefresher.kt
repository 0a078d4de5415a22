/*
 * Fetches the global config for a project and stores its three endpoint URLs in the UrlStore, but
 * only for a successful response with a body. A missing project ID, or a 403 or 404 response, is
 * reported as a BDAuthenticationError. Other HTTP failures, empty bodies and exceptions are only
 * logged, leaving the stored URLs unchanged.
 */
package au.com.melmeren.point.background

import au.com.melmeren.point.BDAuthenticationError
import au.com.melmeren.point.ServiceErrorReporter
import au.com.melmeren.point.api.GlobalConfigApi
import au.com.melmeren.point.net.engine.EngineLogger
import au.com.melmeren.point.net.engine.UrlStore

internal suspend fun refreshGlobalConfig(
    projectId: String?,
    api: GlobalConfigApi,
    urlStore: UrlStore,
    errorReporter: ServiceErrorReporter,
    logger: EngineLogger
) {
    if (projectId == null) {
        logger.log("Missing projectID, reporting fatal error")
        errorReporter.reportServiceError(BDAuthenticationError("Missing projectID"))
        return
    }

    try {
        val response = api.getGlobalConfig(projectId)
        logger.log("GlobalConfig response: $response")
        // 403 and 404 mean the project ID itself is rejected, so they are escalated. Any other
        // non-2xx code, such as 500, falls to the next branch and is just logged.
        if (response.code() == 403 || response.code() == 404) {
            logger.log("ProjectID is invalid, reporting fatal error")
            errorReporter.reportServiceError(BDAuthenticationError("Invalid ProjectID"))
        } else if (!response.isSuccessful) {
            logger.log("Error while refreshing GlobalConfig: ${response.message()}")
        } else {
            val globalConfig = response.body()
            if (globalConfig == null) {
                logger.log("Error while refreshing GlobalConfig: Empty response")
            } else {
                urlStore.setUrl(globalConfig.url)
                urlStore.setNotificationUrl(globalConfig.notificationUrl)
                urlStore.setConfigUrl(globalConfig.configUrl)
                logger.log("GlobalConfig endpoints refreshed")
            }
        }
    } catch (e: Exception) {
        // Any exception from the request or the URL store ends the refresh here with only a log
        // entry, so the function does not throw to its caller.
        logger.log("Exception while refreshing GlobalConfig: ${e.message}")
    }
}
