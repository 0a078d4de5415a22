/*
 * Keeps the SDK's settings, URLs, last location and cached ruleset in one process-wide
 * SharedPreferences file. getInstance builds the single instance lazily. On Android N and later
 * the file lives in device-protected storage. Each setter writes with apply(), so the write
 * reaches disk asynchronously, but later reads through the same instance see it at once.
 */
package au.com.melmeren.point.net.engine

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import au.com.melmeren.point.background.RulesPersistence
import au.com.melmeren.point.net.engine.lufilter.LocationUpdate
import java.net.URL

/**
 * A wrapper around [SharedPreferences] which provides read and write access
 * to the values stored by the SDK.
 */
class SdkPreferences private constructor(context: Context): UrlStore, RulesPersistence {
    companion object {

        @Volatile
        private var INSTANCE: SdkPreferences? = null

        @JvmStatic
        fun getInstance(context: Context): SdkPreferences {
            // Double-checked locking: the @Volatile field lets the fast path skip the lock, and
            // the second check inside stops two racing threads from each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SdkPreferences(context).also { INSTANCE = it }
            }
        }
    }

    private var prefs: SharedPreferences

    init {
        // Device-protected storage can be read before the user first unlocks the device, which is
        // when direct-boot components may run.
        val readContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N  && !context.isDeviceProtectedStorage)
            context.createDeviceProtectedStorageContext()
        else
            context

        prefs = readContext.getSharedPreferences("bdprefs", Context.MODE_PRIVATE)
    }

    override fun setConfigUrl(remoteConfigUrl: String) {
        prefs.edit().putString("BDConfigUrl", remoteConfigUrl).apply()
    }

    fun setApiKey(api: String){
        // Storing a new key also resets IsBDAuthenticated to false in the same edit.
        prefs.edit().putString("BDAPIKey", api).putBoolean("IsBDAuthenticated",false).apply()
    }

    fun getApiKey(): String? {
        return prefs.getString("BDAPIKey",null)
    }

    fun getConfigUrl(): URL? {
        val urlString = prefs.getString("BDConfigUrl", null)
        // The URL constructor throws MalformedURLException if the stored string is not a valid
        // URL.
        return when (urlString != null) {
            true -> URL(urlString)
            false -> null
        }
    }

    fun getGlobalConfigUrl(): String {
        return prefs.getString("BDGlobalConfigUrl", null)
            ?: "https://globalconfig.example/"
    }

    fun getLocation(): LocationUpdate {
        val time = prefs.getLong("timestamp", 0)
        // Coordinates are stored as strings and parsed here. With nothing saved, the result is
        // (0.0, 0.0) with accuracy 0 and timestamp 0, and an unparseable stored string throws
        // NumberFormatException.
        val latitude = prefs.getString("latitude", "0")!!
        val longitude = prefs.getString("longitude", "0")!!
        val accuracy = prefs.getString("accuracy", "0")!!
        val provider = prefs.getString("provider", "network")
        return LocationUpdate(
            time,
            latitude.toDouble(),
            longitude.toDouble(),
            accuracy.toFloat(),
            provider
        )

    }

    fun getMaximumPageNumber(): Int {
        return prefs.getInt("BDMaximumPageNumber", 500)
    }

    fun getNotificationUrl():String?{
        return prefs.getString("BDNotificationUrl",null)
    }

    fun getSdkVersion():String?{
        return prefs.getString("BDSDKVersion",null)
    }

    fun getServices(): Set<String>?{
        return prefs.getStringSet("Services",null)
    }

    fun getUrl():String?{
        return prefs.getString("BDUrl",null)
    }

    override fun setUrl(pointUrl: String) {
        prefs.edit().putString("BDUrl", pointUrl).apply()
    }

    override fun load(): RulesPersistence.RulesWithExpiry? {
        // Gives null when no ruleset is stored, and the expiry falls back to 0 if only the JSON
        // exists.
        val json = prefs.getString("ruleset", null) ?: return null
        val expiry = prefs.getLong("ruleset_expiry", 0L)
        return RulesPersistence.RulesWithExpiry(json, expiry)
    }

    override fun setNotificationUrl(notificationUrl: String) {
        prefs.edit().putString("BDNotificationUrl", notificationUrl).apply()
    }

    fun setGlobalConfigUrl(url: String) {
        prefs.edit().putString("BDGlobalConfigUrl", url).apply()
    }

    fun setSdkVersion(version: String) {
        prefs.edit().putString("BDSDKVersion", version).apply()
    }

    fun registerService(c: Class<*>) {
        // The class is instantiated by reflection only to test that it is a Service. This needs an
        // accessible no-argument constructor, and names of non-Service classes are not stored.
        if ((Class.forName(c.name).newInstance()) is Service) {
            // Copy the stored set; the instance returned by SharedPreferences must not be modified
            val services = HashSet(prefs.getStringSet("Services", null) ?: emptySet())
            services.add(c.name)
            prefs.edit().putStringSet("Services", services).apply()
        }
    }

    fun clearAll(){
        // Removes every key, including the API key and stored ruleset; the global config URL, a
        // setting of the host, stays (an editor clears before it puts).
        prefs.edit().clear().putString("BDGlobalConfigUrl", prefs.getString("BDGlobalConfigUrl", null)).apply()
    }

    /**
     * Values are written as strings in the same key layout that getLocation parses back.
     */
    fun saveLocation(bdLocationUpdate: LocationUpdate){
        prefs.edit()
            .putString("latitude", bdLocationUpdate.point.latitude.toString())
            .putString("longitude", bdLocationUpdate.point.longitude.toString())
            .putLong("timestamp", bdLocationUpdate.timestamp)
            .putString("provider", bdLocationUpdate.provider)
            .putString("accuracy", bdLocationUpdate.accuracy.toString())
            .apply()
    }

    override fun save(
        rulesString: String,
        l: Long
    ) {
        // The ruleset and its expiry go in one editor, so load never pairs a new ruleset with an
        // old expiry.
        prefs.edit()
            .putString("ruleset", rulesString)
            .putLong("ruleset_expiry", l)
            .apply()
    }

    override fun clearRules() {
        prefs.edit()
            .remove("ruleset")
            .remove("ruleset_expiry")
            .apply()
    }


}
