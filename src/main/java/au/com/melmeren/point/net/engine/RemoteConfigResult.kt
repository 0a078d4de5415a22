/*
 * Outcome of a suspend config fetch: the parsed configuration or the error explaining the failure.
 */
package au.com.melmeren.point.net.engine

import au.com.melmeren.model.RemoteConfig
import au.com.melmeren.point.BDRemoteConfigError

internal sealed class RemoteConfigResult {
    data class RemoteConfigSuccess(val remoteConfig: RemoteConfig): RemoteConfigResult()
    data class RemoteConfigError(val configError: BDRemoteConfigError): RemoteConfigResult()
}
