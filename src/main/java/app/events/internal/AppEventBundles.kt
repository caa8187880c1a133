/*
 * Builds a Bundle that describes a batch of app events for one event type and application id. For
 * custom events, the logged events are copied, passed through EventFilter, and auto-logged ones
 * are kept only when the app's settings enable auto-logging. The remaining events are serialized
 * to a JSON array stored under "custom_events". Every method first asks CrashShield whether this
 * object is flagged and then bails out. Any throwable is reported to CrashShield and turned into
 * null or false.
 */
package app.events.internal

import android.os.Bundle
import appevents.LoggedAppEvent
import crashshield.CrashShield
import eventfilter.EventFilter
import org.json.JSONArray
import settings.AppSettings
import settings.AppSettingsManager

internal object AppEventBundles {
  private val TAG: String = AppEvent::class.java.simpleName

  @JvmStatic
  fun buildEventBundle(eventType: AppEvent.Type, applicationId: String, appEvents: List<LoggedAppEvent>): Bundle? {
    if (CrashShield.isObjectCrashing(AppEventBundles::class.java)) {
      return null
    }
    try {
      val eventBundle = Bundle()
      eventBundle.putString("event", eventType.toString())
      eventBundle.putString("app_id", applicationId)

      if (AppEvent.Type.CUSTOM_APP_EVENTS == eventType) {
        val jsonEventArray = buildEventsArray(appEvents, applicationId)!!
        // An empty array yields null rather than a bundle with no events. This happens, for
        // example, when every event was filtered out, or all were auto-logged with the setting
        // off.
        if (jsonEventArray.length() == 0) {
          return null
        }
        eventBundle.putString("custom_events", jsonEventArray.toString())
        return eventBundle
      }
      return eventBundle
    } catch (e: Throwable) {
      CrashShield.handleThrowable(e, AppEventBundles::class.java)
      return null
    }
  }

  private fun buildEventsArray(
          appEvents: List<LoggedAppEvent>, applicationId: String): JSONArray? {
    if (CrashShield.isObjectCrashing(this)) {
      return null
    }
    try {
      val jsonEventArray = JSONArray()
      // EventFilter receives a new mutable copy, so the caller's list stays as it was passed.
      val events: MutableList<LoggedAppEvent> = appEvents.toMutableList()
      EventFilter.filterEvents(events)
      val isAutoLogAppEventEnabled: Boolean = isAutoLoggingEnabled(applicationId)
      for (appEvent: LoggedAppEvent in events) {
        if (!appEvent.isAutoLogged() ||
            appEvent.isAutoLogged() && isAutoLogAppEventEnabled) {
          jsonEventArray.put(appEvent.toJson())
        }
      }
      return jsonEventArray
    } catch (e: Throwable) {
      CrashShield.handleThrowable(e, this)
      return null
    }
  }

  private fun isAutoLoggingEnabled(applicationId: String): Boolean {
    if (CrashShield.isObjectCrashing(this)) {
      return false
    }
    try {
      // Missing settings, or a failed lookup, count as auto-logging disabled.
      val queryAppSettings: AppSettings? = AppSettingsManager.queryAppSettings(applicationId, false)
      if (queryAppSettings != null) {
        return queryAppSettings.autoLogAppEventsEnabled()
      }
    } catch (e: Throwable) {
      CrashShield.handleThrowable(e, this)
    }
    return false
  }
}
