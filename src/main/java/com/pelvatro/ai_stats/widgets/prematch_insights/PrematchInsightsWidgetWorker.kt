/*
 * Refreshes the pre-match insights home-screen widget from a background coroutine worker. It first
 * checks that at least one widget instance is placed, then reads the is_pro flag from the shared
 * widgets data store; free users only get a re-render. For pro users it gets an ID token, calls
 * the insights endpoint, saves each match's team logos locally, serializes the rewritten matches
 * to JSON and writes that JSON into every instance's Glance state before re-rendering. HTTP
 * errors, rejected response bodies and thrown exceptions return retry, while a missing token ends
 * the work as a failure.
 */
package com.pelvatro.ai_stats.widgets.prematch_insights

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.first
import widget.WidgetApi
import widget.WidgetRepository
import widget.widgetsDataStore
import widgets.PrematchInsightsWidget

class PrematchInsightsWidgetWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d("PrematchInsightsWidgetWorker", "doWork → updating widget")

        return try {
            val glanceManager = GlanceAppWidgetManager(applicationContext)
            // Only instances of this widget class are returned, so an empty list means none is on
            // the home screen.
            val glanceIds = glanceManager.getGlanceIds(PrematchInsightsWidget::class.java)

            if (glanceIds.isEmpty()) {
                Log.d("PrematchInsightsWidgetWorker", "No widgets on home screen, skipping update")
                return Result.success()
            }

            // Read is_pro to decide whether to fetch content.
            val prefs = applicationContext.widgetsDataStore.data.first()
            // A missing key counts as false, so a store that was never written is handled as a
            // free user.
            val isPro = prefs[booleanPreferencesKey("is_pro")] ?: false

            if (!isPro) {
                // FREE: re-render without fetching data
                PrematchInsightsWidget().updateAll(applicationContext)
                return Result.success()
            }

            // PRO: fetch data from backend via authenticated Retrofit
            val token = WidgetRepository.fetchIdToken()
            if (token == null) {
                // Returning failure rather than retry means WorkManager does not reschedule this
                // run.
                return Result.failure()
            }
            val api = WidgetRepository.createRetrofit(token)
                .create(WidgetApi::class.java)
            val response = api.getPrematchInsights()

            if (!response.isSuccessful) {
                Log.e(
                    "PrematchInsightsWidgetWorker",
                    "API error: ${response.code()}"
                )
                return Result.retry()
            }

            val body = response.body()
            // A 2xx response can still be rejected by its own success flag or carry null data;
            // both cases are retried like transport errors.
            if (body == null || !body.success || body.data == null) {
                Log.e(
                    "PrematchInsightsWidgetWorker",
                    "API error: ${body?.message} (${body?.errorCode})",
                )
                return Result.retry()
            }

            val matches = body.data
            Log.d("PrematchInsightsWidgetWorker", "Got ${matches.size} matches")

            val deviceDir = WidgetRepository.getWidgetDirectory(
                applicationContext, "prematch_insights"
            )
            // Download team logos into the widget directory and point the matches at the local files
            val displayMatches = matches.mapIndexed { index, match ->
                val team1LogoPath = match.team1Logo?.let {
                    // File names depend only on list position, so the third match's second logo is
                    // always m2_t2.png, and the same names come back on every refresh; a null logo
                    // URL stays null.
                    WidgetRepository.downloadAndResizeLogo(it, deviceDir, "m${index}_t1.png")
                }
                val team2LogoPath = match.team2Logo?.let {
                    WidgetRepository.downloadAndResizeLogo(it, deviceDir, "m${index}_t2.png")
                }
                // The copy keeps every other field and replaces the remote logo URLs with whatever
                // the download call returned.
                match.copy(team1Logo = team1LogoPath, team2Logo = team2LogoPath)
            }
            val gson = GsonBuilder().create()
            // The JSON is serialized once and the same string is stored for every widget instance.
            val responseJson = gson.toJson(displayMatches)

            // Update each widget instance's Glance state
            for (glanceId in glanceIds) {
                updateAppWidgetState(
                    applicationContext,
                    PreferencesGlanceStateDefinition,
                    glanceId,
                ) { prefs ->
                    prefs.toMutablePreferences().apply {
                        this[stringPreferencesKey("prematch_insights_matches")] = responseJson
                        // The is_pro flag is also written into each instance's own Glance state,
                        // which is separate from the data store read above.
                        this[booleanPreferencesKey("is_pro")] = true
                    }
                }
            }

            // Trigger re-render
            PrematchInsightsWidget().updateAll(applicationContext)

            Result.success()
        } catch (e: Exception) {
            Log.e("PrematchInsightsWidgetWorker", "Error updating widget", e)
            // Any exception, including network errors thrown by the API call, asks WorkManager to
            // retry.
            Result.retry()
        }
    }
}
