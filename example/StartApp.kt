// The start example (not a test): starts the app under Robolectric, the Android host here, and does the host's
// part and no more. Run with the README's start command.
import android.app.Application
import android.content.Intent
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.auth.FirebaseAuth
import com.pelvatro.ai_stats.MainActivity
import com.pelvatro.ai_stats.widgets.live_insights.LiveInsightsReceiver
import com.pelvatro.ai_stats.widgets.prematch_insights.PrematchInsightsReceiver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.WidgetHost
import widget.WidgetRepository

/**
 * Runs under the Robolectric JUnit runner so the Android classes the app touches work on the JVM;
 * the method only prints what happens and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context: Application = RuntimeEnvironment.getApplication()
        // Pass -DisPro=false to run the free path; any value other than a case-insensitive "true"
        // gives false, and with no property the run is pro.
        val isPro = System.getProperty("isPro", "true").toBoolean()
        // WorkManager is started before the activity and the widgets, because both the channel
        // call and the widget placement enqueue work.
        WidgetHost.startWorkManager(context)

        // 1. The launcher starts MainActivity, whose Flutter host configures the engine.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        // 2. A user signs in, and the Dart side makes the widget call.
        FirebaseAuth.getInstance().signInWithCustomToken("example-id-token")
        // The engine is expected to exist once setup() has run; the !! stops the run here if it
        // doesn't.
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // The call goes through the binary messenger to the handler that MainActivity registered
        // on its channel, the same path a Dart call takes; each callback only prints the outcome.
        messenger.invokeMethod(activity.channelName, MethodCall("updateWidgets", mapOf("isPro" to isPro)), object : MethodChannel.Result {
            override fun success(result: Any?) = println("updateWidgets(isPro=$isPro): success")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("updateWidgets: $errorCode")
            override fun notImplemented() = println("updateWidgets: not implemented")
        })
        // Gives the call's asynchronous work one second to finish before the backend is started.
        WidgetHost.idle(Duration.ofSeconds(1))

        // 3. The widget backend on this machine, serving the two sample files and a logo for every path.
        val server = MockWebServer()
        val logo = WidgetHost.png()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any path other than the two widget endpoints gets the PNG bytes, so every logo
                // URL resolves to an image.
                val file = mapOf("/v2/widget/live-insights" to "live", "/v2/widget/prematch-insights" to "prematch")[request.path]
                    ?: return MockResponse().setBody(Buffer().write(logo))
                // A system property named "live" or "prematch" overrides the sample file;
                // otherwise example/live.json or example/prematch.json is read, relative to the
                // working directory.
                val json = File(System.getProperty(file, "example/$file.json")).readText()
                // Each {server} in a sample becomes the server's base URL without a trailing
                // slash, so "{server}/a.png" points back at this server as "<base>/a.png".
                return MockResponse().setBody(json.replace("{server}", server.url("").toString().trimEnd('/')))
            }
        }
        // Started only after the dispatcher is set, so every request goes through it.
        server.start()
        // Widget fetches then resolve under <base>/v2/, for example
        // <base>/v2/widget/live-insights.
        WidgetRepository.baseUrl = server.url("/v2/").toString()

        // 4. One widget of each kind is placed, as a launcher places them.
        WidgetHost.place(context, LiveInsightsReceiver::class.java, 1)
        // App widget ids 1 and 2 are the ones read back in step 5.
        WidgetHost.place(context, PrematchInsightsReceiver::class.java, 2)

        // 5. The scheduled refreshes run, then each widget's texts are printed.
        for (name in listOf("LiveInsightsWidgetPeriodicWork", "PrematchInsightsWidgetPeriodicWork")) {
            // Marks each unique periodic work's period as met, so the test driver runs it now
            // instead of waiting for its interval.
            WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(WidgetHost.uniqueWork(context, name).id)
        }
        // Three seconds covers the two fetches, the logo downloads and the redraws.
        WidgetHost.idle(Duration.ofSeconds(3))
        for ((title, id) in listOf("Live Insights widget" to 1, "Pre-match Insights widget" to 2)) {
            println("$title:")
            // The predicate { true } accepts the first texts it sees, and blank texts are left out
            // of the printout.
            WidgetHost.texts(context, id) { true }.keys.filter { it.isNotBlank() }.forEach { println("  $it") }
        }
        // Shut down last, after everything that fetches from it has run.
        server.shutdown()
    }
}
