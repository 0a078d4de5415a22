/*
 * Receives the config, point and notification URLs when they are set.
 */
package au.com.melmeren.point.net.engine

interface UrlStore {
    fun setConfigUrl(remoteConfigUrl: String)

    fun setUrl(pointUrl: String)

    fun setNotificationUrl(notificationUrl: String)
}
