/*
 * Exercises the live insights widget against a local MockWebServer. The tests cover scheduling and
 * cancelling its periodic refresh; a refresh that fetches with the user's ID token, saves logos
 * and draws the matches; the worker's result on each failure path; the empty, unreadable and
 * locked states; and logo downloads that fail. setUp points WidgetRepository at the server and
 * signs out, so each test starts with no user. Responses are queued in the order the code is
 * expected to request them.
 */
package com.pelvatro.ai_stats.widgets

import android.app.Application
import android.graphics.BitmapFactory
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import app.R
import app.widgets.live_insights.LiveInsightsWidget
import com.google.firebase.auth.FirebaseAuth
import com.pelvatro.ai_stats.MainActivity
import com.pelvatro.ai_stats.widgets.live_insights.LiveInsightsReceiver
import com.pelvatro.ai_stats.widgets.live_insights.LiveInsightsWidgetWorker
import com.pelvatro.ai_stats.widgets.live_insights.RefreshAction
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.WidgetHost
import widget.WidgetRepository

@RunWith(RobolectricTestRunner::class)
class LiveInsightsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, and tearDown
     * shuts it down.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        WidgetHost.startWorkManager(context)
        server.start()
        WidgetRepository.baseUrl = server.url("/v2/").toString()
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun placingSchedulesThePeriodicRefreshAndRemovingCancelsIt() {
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 11)
        val scheduled = WidgetHost.uniqueWork(context, "LiveInsightsWidgetPeriodicWork")
        // 15 minutes, or 900000 ms, which is also WorkManager's smallest allowed repeat interval.
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled.periodicityInfo!!.repeatIntervalMillis)

        WidgetHost.remove(context, LiveInsightsReceiver::class.java, 11)
        assertEquals(WorkInfo.State.CANCELLED, WidgetHost.uniqueWork(context, "LiveInsightsWidgetPeriodicWork").state)
    }

    @Test
    fun refreshButtonFetchesWithTheIdTokenSavesLogosAndShowsTheMatches() {
        WidgetHost.setPro(context, true)
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 17)
        FirebaseAuth.getInstance().signInWithCustomToken("id-token-7")
        val logo = server.url("/logos/home.png")
        // Only m1 has a logo URL, so this body and the one image body below answer every request
        // the refresh is expected to make.
        server.enqueue(MockResponse().setBody("""{"success":true,"data":[
            {"id":"m1","type":1,"logo1":"$logo","logo2":null,"value":25,"state":"63'","is_live":true},
            {"id":"m2","type":3,"value":-4,"state":"FT","is_live":false}]}"""))
        server.enqueue(MockResponse().setBody(Buffer().write(WidgetHost.png())))

        // The widget placed with app widget id 17 is expected to be the only live insights Glance
        // id.
        val glanceId = WidgetHost.run { GlanceAppWidgetManager(context).getGlanceIds(LiveInsightsWidget::class.java).single() }
        WidgetHost.run { RefreshAction().onAction(context, glanceId, actionParametersOf()) }

        val request = server.takeRequest()
        assertEquals("/v2/widget/live-insights", request.path)
        // The token is expected in Authorization as it is, with no scheme prefix.
        assertEquals("id-token-7", request.getHeader("Authorization"))
        assertEquals("/logos/home.png", server.takeRequest().path)
        // Waits until +25% is drawn; the result maps each drawn text to its colour.
        val shown = WidgetHost.texts(context, 17) { "+25%" in it }
        val time = Regex("\\d\\d:\\d\\d")
        // The widget is also expected to show a clock time such as 14:05, and the key set serves
        // as the failure message.
        assertTrue(shown.keys.toString(), shown.keys.any { time.matches(it) })
        assertEquals(context.getColor(R.color.live_insights_live), shown["63'"])
        assertEquals(context.getColor(R.color.live_insights_secondary_text), shown["FT"])
        // The value 25 shows as +25% in the high colour, while -4 shows as -4% in the normal value
        // colour with no plus sign.
        assertEquals(context.getColor(R.color.live_insights_value_high), shown["+25%"])
        assertEquals(context.getColor(R.color.live_insights_value), shown["-4%"])
        // The type ids 1 and 3 read as MOMENTUM and GOAL_THREAT and show their labels.
        assertTrue(shown.keys.containsAll(listOf("Live AI insights", "Momentum", "Goal threat")))

        val saved = File(context.filesDir, "widgets/live_insights/m0_t1.png")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saved.path, bounds)
        // inJustDecodeBounds reads only the size, which confirms the saved logo was resized to 256
        // by 256.
        assertEquals(256 to 256, bounds.outWidth to bounds.outHeight)

        WidgetHost.tap(context, 17)
        val tapped = shadowOf(context).nextStartedActivity
        val link = "sampleapp://insights.example/live?tab=sortedBySMO&source=widget"
        // Tapping the widget body is expected to start MainActivity with the live insights link.
        assertEquals(MainActivity::class.java.name to link, WidgetHost.opened(context, tapped))
    }

    @Test
    fun workerSkipsRetriesAndFailsOnItsErrorPaths() {
        fun doWork() = WidgetHost.run { TestListenableWorkerBuilder<LiveInsightsWidgetWorker>(context).build().doWork() }

        // With no widget placed, the worker is expected to finish without doing anything.
        assertEquals(Result.success(), doWork()) // no widget placed
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 13)
        WidgetHost.setPro(context, false)
        assertEquals(Result.success(), doWork()) // free: redraw only
        WidgetHost.setPro(context, true)
        // Pro with nobody signed in is expected to fail outright instead of retrying.
        assertEquals(Result.failure(), doWork()) // nobody signed in
        // None of the three runs so far is expected to have reached the server.
        assertEquals(0, server.requestCount)

        FirebaseAuth.getInstance().signInWithCustomToken("token")
        server.enqueue(MockResponse().setResponseCode(500))
        // An HTTP 500, a body with success false and a success body with null data are each
        // expected to give retry.
        assertEquals(Result.retry(), doWork())
        server.enqueue(MockResponse().setBody("""{"success":false,"message":"busy","errorCode":"E1"}"""))
        assertEquals(Result.retry(), doWork())
        server.enqueue(MockResponse().setBody("""{"success":true,"data":null}"""))
        assertEquals(Result.retry(), doWork())
    }

    @Test
    fun widgetShowsEmptyUnreadableAndLockedStates() {
        WidgetHost.setPro(context, true)
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 15)
        fun show(matchesJson: String, until: (Set<String>) -> Boolean) =
            WidgetHost.show(context, LiveInsightsWidget(), 15, "live_insights_matches", matchesJson, until)
        val empty = setOf("Live AI insights", "", "No live matches right now", "Insights appear once matches kick off")
        // The expected empty state includes one blank text.
        assertEquals(empty, show("[]") { it == empty })
        val placeholders = setOf("Live AI insights", "")
        // Stored JSON that can't be parsed is expected to leave only the title and a blank
        // placeholder.
        assertEquals(placeholders, show("{not json") { it == placeholders })

        WidgetHost.setPro(context, false)
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 16)
        val locked = setOf("Live AI insights", "GO PRO FOR LIVE INSIGHTS")
        // Widget 16 was placed after the flag went false, so it is expected to show only the title
        // and the lock message.
        assertEquals(locked, WidgetHost.texts(context, 16) { it.keys == locked }.keys)
    }

    @Test
    fun logoDownloadGivesNullOnHttpErrorUndecodableBodyOrException() {
        val dir = WidgetRepository.getWidgetDirectory(context, "live_insights")
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("not an image"))
        WidgetHost.run {
            // A 404 is expected to give null, as are a body that doesn't decode as an image and a
            // string that isn't a URL.
            assertNull(WidgetRepository.downloadAndResizeLogo(server.url("/a.png").toString(), dir, "a.png"))
            assertNull(WidgetRepository.downloadAndResizeLogo(server.url("/b.png").toString(), dir, "b.png"))
            assertNull(WidgetRepository.downloadAndResizeLogo("not a url", dir, "c.png"))
        }
    }
}
