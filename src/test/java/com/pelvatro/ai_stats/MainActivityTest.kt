/*
 * Drives MainActivity's method channel the way the Dart side would and checks the effect of each
 * method. updateWidgets should store the pro flag in the widgets data store and enqueue both
 * widget workers, setLocale should change the application locales, and any other method should be
 * answered as not implemented. WorkManager is started before the activity is built.
 */
package com.pelvatro.ai_stats

import android.app.LocaleManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.work.WorkManager
import com.pelvatro.ai_stats.widgets.live_insights.LiveInsightsWidgetWorker
import com.pelvatro.ai_stats.widgets.prematch_insights.PrematchInsightsWidgetWorker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.WidgetHost
import widget.widgetsDataStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What the Dart side hears back from one call. */
    private class Answer : MethodChannel.Result {
        // Stays null until one of the three callbacks runs, and call waits on exactly that.
        var outcome: String? = null
        override fun success(result: Any?) { outcome = "success" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { outcome = "error $errorCode" }
        override fun notImplemented() { outcome = "not implemented" }
    }

    private fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>): Answer {
        val answer = Answer()
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeMethod("com.pelvatro.ai_stats/app", MethodCall(method, arguments), answer)
        // Polls every 10 ms, since the reply can arrive asynchronously.
        WidgetHost.run { while (answer.outcome == null) Thread.sleep(10) }
        return answer
    }

    @Test
    fun channelStoresTheProFlagEnqueuesBothWorkersSetsTheLocaleAndRefusesOtherMethods() {
        WidgetHost.startWorkManager(context)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("success", call(activity, "updateWidgets", mapOf("isPro" to true)).outcome)
        assertEquals(true, WidgetHost.run { context.widgetsDataStore.data.first()[booleanPreferencesKey("is_pro")] })
        val workManager = WorkManager.getInstance(context)
        for (worker in listOf(LiveInsightsWidgetWorker::class.java, PrematchInsightsWidgetWorker::class.java)) {
            // Exactly one work item per worker, tagged with the worker's class name, is expected
            // after the single call.
            assertEquals(1, workManager.getWorkInfosByTag(worker.name).get().size)
        }

        val localeCall = mapOf("languageCode" to "sr", "countryCode" to "RS", "scriptCode" to "Latn")
        assertEquals("success", call(activity, "setLocale", localeCall).outcome)
        val locales = context.getSystemService(LocaleManager::class.java)!!.applicationLocales
        // Language, script and region join into a BCP 47 tag in that order, so sr, Latn and RS
        // give sr-Latn-RS.
        assertEquals("sr-Latn-RS", locales[0].toLanguageTag())

        // An unknown method such as openPaywall is expected to be answered as not implemented.
        assertEquals("not implemented", call(activity, "openPaywall", emptyMap()).outcome)
    }
}
