/*
 * Exercises the pre-match insights widget against a local MockWebServer reached through
 * WidgetRepository.baseUrl. The tests cover hourly refresh scheduling; a worker run that stores
 * the fixtures and the pro flag and draws signed, coloured values; the empty, placeholder and
 * locked states; and three refresh actions that each open the app with their own link.
 */
package com.pelvatro.ai_stats.widgets

import android.app.Application
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.R
import com.google.firebase.auth.FirebaseAuth
import com.pelvatro.ai_stats.MainActivity
import com.pelvatro.ai_stats.widgets.prematch_insights.PrematchInsightsReceiver
import com.pelvatro.ai_stats.widgets.prematch_insights.PrematchInsightsWidgetWorker
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost
import widget.WidgetRepository
import widgets.PrematchInsightsWidget
import com.pelvatro.ai_stats.widgets.favorite_league.RefreshAction as FavoriteLeagueRefresh
import com.pelvatro.ai_stats.widgets.favorite_team.RefreshAction as FavoriteTeamRefresh
import com.pelvatro.ai_stats.widgets.prematch_insights.RefreshAction as PrematchRefresh

@RunWith(RobolectricTestRunner::class)
class PrematchInsightsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WidgetHost.startWorkManager(context)
        server.start()
        WidgetRepository.baseUrl = server.url("/v2/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun placingSchedulesAnHourlyRefreshAndRemovingCancelsIt() {
        WidgetHost.place(context, PrematchInsightsReceiver::class.java, 1)
        val scheduled = WidgetHost.uniqueWork(context, "PrematchInsightsWidgetPeriodicWork")
        // 60 minutes, or 3600000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(60), scheduled.periodicityInfo!!.repeatIntervalMillis)

        WidgetHost.remove(context, PrematchInsightsReceiver::class.java, 1)
        assertEquals(WorkInfo.State.CANCELLED, WidgetHost.uniqueWork(context, "PrematchInsightsWidgetPeriodicWork").state)
    }

    @Test
    fun refreshStoresTheMatchesAndProFlagAndShowsSignedValuesInTheirColours() {
        WidgetHost.setPro(context, true)
        WidgetHost.place(context, PrematchInsightsReceiver::class.java, 4)
        FirebaseAuth.getInstance().signInWithCustomToken("id-token-4")
        // Fixtures with the values 25.5, 12.9 and -3.7; only f1 has a logo, and its download gets
        // the 404 queued next.
        server.enqueue(MockResponse().setBody("""{"success":true,"data":[
            {"id":"f1","label":"Over 2.5 goals","logo1":"${server.url("/l/1.png")}","value":25.5},
            {"id":"f2","label":"Home win","value":12.9},
            {"id":"f3","label":"Draw","value":-3.7}]}"""))
        server.enqueue(MockResponse().setResponseCode(404))

        // Runs the worker once directly, without waiting for the periodic schedule.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(PrematchInsightsWidgetWorker::class.java))

        // Waits until the last fixture's -3% is drawn.
        val shown = WidgetHost.texts(context, 4) { "-3%" in it }
        assertEquals("/v2/widget/prematch-insights", server.takeRequest().path)
        // The title is expected to be the first text drawn.
        assertEquals("Pre-match AI insights", shown.keys.first())
        assertEquals(context.getColor(R.color.waw_accent), shown["+25%"])
        // Values are expected cut toward zero, not rounded: 25.5 shows +25%, 12.9 shows +12% and
        // -3.7 shows -3%. Only +25% gets the accent colour; +12% and -3% both get the negative
        // colour.
        assertEquals(context.getColor(R.color.waw_negative), shown["+12%"])
        assertEquals(context.getColor(R.color.waw_negative), shown["-3%"])
        assertTrue(shown.keys.containsAll(listOf("Over 2.5 goals", "Home win", "Draw")))
        // The failed logo download is still expected to leave the widget's directory in place.
        assertTrue(File(context.filesDir, "widgets/prematch_insights").isDirectory)
        val state = WidgetHost.run {
            val id = GlanceAppWidgetManager(context).getGlanceIdBy(4)
            getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        }
        // The pro flag is also expected in the widget's own Glance state, not only in the shared
        // store.
        assertEquals(true, state[booleanPreferencesKey("is_pro")])

        WidgetHost.tap(context, 4)
        val tapped = shadowOf(context).nextStartedActivity
        // Tapping the widget body is expected to start MainActivity with the pre-match link.
        assertEquals(MainActivity::class.java.name to "matchapp://insights/prematch?source=widget", WidgetHost.opened(context, tapped))
    }

    @Test
    fun widgetShowsBothEmptyMessagesPlaceholdersOrTheLock() {
        WidgetHost.setPro(context, true)
        WidgetHost.place(context, PrematchInsightsReceiver::class.java, 5)
        fun show(matchesJson: String, until: (Set<String>) -> Boolean) =
            WidgetHost.show(context, PrematchInsightsWidget(), 5, "prematch_insights_matches", matchesJson, until)
        val empty = setOf("Pre-match AI insights", "No upcoming insights yet", "Check back later today")
        assertEquals(empty, show("[]") { it == empty })
        val placeholders = setOf("Pre-match AI insights")
        // A fixture with only an id, with no label or value, is expected to leave just the title.
        assertEquals(placeholders, show("[{\"id\":\"f1\"}]") { it == placeholders })

        WidgetHost.setPro(context, false)
        WidgetHost.place(context, PrematchInsightsReceiver::class.java, 6)
        val locked = setOf("Pre-match AI insights", "UNLOCK WITH PRO")
        // Widget 6 was placed after the flag went false, so it is expected to show only the title
        // and the unlock message.
        assertEquals(locked, WidgetHost.texts(context, 6) { it.keys == locked }.keys)
    }

    @Test
    fun refreshActionsOpenTheAppWithTheirRefreshLinks() {
        val actions = mapOf<ActionCallback, String>(
            PrematchRefresh() to "pelvatro://widgets/prematch-insights/refresh",
            FavoriteTeamRefresh() to "pelvatro://widgets/favorite-team/refresh",
            FavoriteLeagueRefresh() to "pelvatro://widgets/favorite-league/refresh",
        )
        // No widget is placed; this id is only passed to the actions.
        val glanceId = AppWidgetId(9)
        for ((action, link) in actions) {
            WidgetHost.run { action.onAction(context, glanceId, actionParametersOf()) }
            // nextStartedActivity takes the next started intent off the queue, so each pass reads
            // the one its own action started.
            val started = shadowOf(context).nextStartedActivity
            assertEquals(MainActivity::class.java.name to link, WidgetHost.opened(context, started))
        }
    }
}
