/*
 * Connects a Flutter method channel to two native actions: setting the app's locale and refreshing
 * the home-screen widgets. Each call on the channel goes first to handleMethodCall. That method
 * handles "updateWidgets" itself and passes every other call to handleLocaleCall, which answers
 * notImplemented for anything except "setLocale". For widget updates, the pro flag is written to
 * the widgets data store before two one-time worker requests are enqueued, and the Dart side gets
 * its answer only after both steps finish. For the locale, three codes are built into one Locale
 * and given to the system LocaleManager.
 */
package com.pelvatro.ai_stats

import android.app.LocaleManager
import android.os.LocaleList
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.pelvatro.ai_stats.widgets.live_insights.LiveInsightsWidgetWorker
import com.pelvatro.ai_stats.widgets.prematch_insights.PrematchInsightsWidgetWorker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import widget.widgetsDataStore

class MainActivity : FlutterActivity() {
    /**
     * Channel messages reach the handler only when the Dart side uses exactly this name.
     */
    @JvmField
    val channelName = "com.pelvatro.ai_stats/app"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The activity is passed along so the static companion handlers can call its instance
        // methods.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    /** Sets the app's own locale, which Android keeps across restarts. */
    fun setAppLocale(languageCode: String, countryCode: String, scriptCode: String) {
        // Locale.Builder throws IllformedLocaleException for codes that break its syntax rules.
        // For example, ("zh", "TW", "Hant") builds zh-Hant-TW.
        val locale = Locale.Builder()
            .setLanguage(languageCode)
            .setRegion(countryCode)
            .setScript(scriptCode)
            .build()
        // Setting applicationLocales replaces the app's whole locale list with this one locale.
        getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList(locale)
    }

    companion object {
        /** Handles the widget call and hands every other call to [handleLocaleCall]. */
        @JvmStatic
        fun handleMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            if (call.method != "updateWidgets") return handleLocaleCall(activity, call, result)
            // A missing or null "isPro" argument counts as false.
            val isPro = call.argument<Boolean>("isPro") ?: false
            // The answer waits for the stored flag and the enqueued work, on the main thread.
            MainScope().launch {
                activity.enqueueWidgetWorkers(isPro)
                result.success(null)
            }
        }

        /** Handles the locale call; any other method is not implemented. */
        @JvmStatic
        fun handleLocaleCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            if (call.method != "setLocale") return result.notImplemented()
            activity.setAppLocale(
                call.argument<String>("languageCode") ?: "",
                call.argument<String>("countryCode") ?: "",
                call.argument<String>("scriptCode") ?: "",
            )
            result.success(null)
        }
    }

    /**
     * The flag is stored before either request is enqueued, so it is already saved when the
     * workers are scheduled.
     */
    private suspend fun enqueueWidgetWorkers(isPro: Boolean) {
        context.widgetsDataStore.edit { prefs ->
            prefs[booleanPreferencesKey("is_pro")] = isPro
        }

        // If the expedited quota is used up, this request runs as ordinary work instead of being
        // dropped.
        val liveInsightsRequest = OneTimeWorkRequestBuilder<LiveInsightsWidgetWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        val prematchInsightsRequest = OneTimeWorkRequestBuilder<PrematchInsightsWidgetWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // These are plain enqueues, not unique work, so each call adds two more runs.
        WorkManager.getInstance(context).apply {
            enqueue(liveInsightsRequest)
            enqueue(prematchInsightsRequest)
        }
    }
}
