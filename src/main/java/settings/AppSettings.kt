/*
 * Holds per-app backend settings in a process-wide map keyed by app id; storing settings again for
 * an id replaces the earlier entry.
 */
package settings

import java.util.concurrent.ConcurrentHashMap

/** The settings that the backend holds for one app. */
class AppSettings(private val autoLogAppEvents: Boolean) {
    fun autoLogAppEventsEnabled(): Boolean = autoLogAppEvents
}

object AppSettingsManager {
    /**
     * A ConcurrentHashMap, so settings can be stored and read from different threads.
     */
    private val settingsByAppId = ConcurrentHashMap<String, AppSettings>()

    /** Stores the settings that the backend answered for [appId]. */
    fun setAppSettings(appId: String, settings: AppSettings) {
        settingsByAppId[appId] = settings
    }

    /** The settings stored for [appId], or null before any are known; nothing is fetched here. */
    fun queryAppSettings(appId: String, forceRequery: Boolean): AppSettings? = settingsByAppId[appId]
}
