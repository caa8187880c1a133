package com.pelvatro.ai_stats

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
import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0
import widget.WidgetsDataStore

class MainActivity : FlutterActivity() {
    @JvmField
    val channelName = "com.pelvatro.ai_stats/app"

    external override fun B(flutterEngine: FlutterEngine)

    external fun a0(languageCode: String, countryCode: String, scriptCode: String)

    companion object {
        init {
            // Binds the native implementations of this class's external methods.
            DtcLoader.registerNativesForClass(1, MainActivity::class.java)
            Hidden0.special_clinit_1_00(MainActivity::class.java)
        }

        @JvmStatic
        external fun Y(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        )

        @JvmStatic
        external fun Z(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result,
        )
    }

    /**
     * The pro flag is written before the workers are enqueued, because edit suspends until the
     * value is persisted and both workers can then read it.
     */
    private suspend fun enqueueWidgetWorkers(isPro: Boolean) {
        val context = this.context
        val dataStore = WidgetsDataStore.getWidgetsDataStore(context)

        dataStore.edit { prefs ->
            prefs[booleanPreferencesKey("is_pro")] = isPro
        }

        // If expedited quota is used up, the request runs as ordinary work and is not dropped.
        val liveInsightsRequest = OneTimeWorkRequestBuilder<LiveInsightsWidgetWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        val prematchInsightsRequest = OneTimeWorkRequestBuilder<PrematchInsightsWidgetWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // These requests are not unique, so each call adds one more run of each worker.
        WorkManager.getInstance(this.context).apply {
            enqueue(liveInsightsRequest)
            enqueue(prematchInsightsRequest)
        }
    }
}
