/*
 * Checks AppEventBundles.buildEventBundle. An install bundle should hold only the event kind and
 * the app id. A custom-events bundle should list the events left after name filtering, with
 * auto-logged ones kept only when the app's settings allow them.
 */
package app.events.internal

import appevents.LoggedAppEvent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.AppSettings
import settings.AppSettingsManager

@RunWith(RobolectricTestRunner::class)
class AppEventBundlesTest {
    private val manual = LoggedAppEvent("purchase")
    private val auto = LoggedAppEvent("app_open", autoLogged = true)

    /**
     * Checks the bundle's event and app_id entries, then returns the names from its custom_events
     * JSON array in order; null when no bundle is built.
     */
    private fun customEvents(appId: String, events: List<LoggedAppEvent>): List<String>? =
        AppEventBundles.buildEventBundle(AppEvent.Type.CUSTOM_APP_EVENTS, appId, events)?.let { bundle ->
            assertEquals("CUSTOM_APP_EVENTS", bundle.getString("event"))
            assertEquals(appId, bundle.getString("app_id"))
            JSONArray(bundle.getString("custom_events")).let { array -> (0 until array.length()).map { array.getJSONObject(it).getString("name") } }
        }

    @Test
    fun bundleHoldsTheEventsLeftAfterFilteringAndSettingsUntilTheCodeCrashes() {
        val install = AppEventBundles.buildEventBundle(AppEvent.Type.MOBILE_INSTALL_EVENT, "app-1", listOf(manual))!!
        assertEquals(setOf("event", "app_id"), install.keySet())
        assertEquals("MOBILE_INSTALL_EVENT", install.getString("event"))

        // app-1 has no stored settings, so the auto-logged app_open is expected to be dropped.
        assertEquals(listOf("purchase"), customEvents("app-1", listOf(manual, auto)))
        AppSettingsManager.setAppSettings("app-2", AppSettings(autoLogAppEvents = true))
        assertEquals(listOf("purchase", "app_open"), customEvents("app-2", listOf(manual, auto)))
        // Both names fail EventFilter: '/' is not allowed and a name can't start with a space.
        // With no events left, no bundle is expected.
        assertNull(customEvents("app-2", listOf(LoggedAppEvent("bad/name"), LoggedAppEvent(" "))))

        // Last, since CrashShield keeps the code switched off for the rest of the process.
        val unwritable = LoggedAppEvent("score", parameters = mapOf("value" to Double.NaN))
        // NaN makes LoggedAppEvent.toJson throw; the test expects null here and then null for the
        // valid install bundle too.
        assertNull(customEvents("app-3", listOf(unwritable)))
        assertNull(AppEventBundles.buildEventBundle(AppEvent.Type.MOBILE_INSTALL_EVENT, "app-3", listOf(manual)))
    }
}
