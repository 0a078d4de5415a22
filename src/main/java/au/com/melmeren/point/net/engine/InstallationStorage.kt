package au.com.melmeren.point.net.engine

import android.content.Context

/**
 * Keeps the installation id (and keys registered with it) in its own preferences, so a reset of
 * the SDK settings and of this store are separate steps.
 */
class InstallationStorage private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("bdinstallation", Context.MODE_PRIVATE)
    private var installationId: String? = null

    fun getInstallationId(): String? {
        return installationId ?: prefs.getString(KEY_INSTALLATION_ID, null)?.also { installationId = it }
    }

    fun saveInstallationId(id: String) {
        installationId = id
        prefs.edit().putString(KEY_INSTALLATION_ID, id).apply()
    }

    fun isRegistered(key: String): Boolean = prefs.contains(key)

    /** Removes what is stored. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Forgets the id held in memory, so the next read goes to the store. */
    fun reset() {
        installationId = null
    }

    companion object {
        private const val KEY_INSTALLATION_ID = "installationId"

        @Volatile
        private var instance: InstallationStorage? = null

        @JvmStatic
        fun getInstance(context: Context): InstallationStorage = instance ?: synchronized(this) {
            instance ?: InstallationStorage(context.applicationContext).also { instance = it }
        }
    }
}
