/*
 * Refreshes the live-insights home-screen widgets as a background job. It stops early when no
 * widget instance exists. For non-Pro users it only redraws from the state already stored. For Pro
 * users it gets a token, calls the live-insights endpoint and saves each team logo as a local
 * file. It then writes the match list as JSON, plus an HH:mm stamp, into every widget's Glance
 * preferences before redrawing. HTTP errors, bad bodies and thrown exceptions return retry so
 * WorkManager reschedules, while a missing token returns failure.
 */
package com.pelvatro.ai_stats.widgets.live_insights

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.widgets.live_insights.LiveInsightsWidget
import com.google.gson.GsonBuilder
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import widget.WidgetApi
import widget.WidgetRepository
import widget.widgetsDataStore

class LiveInsightsWidgetWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        Log.d("LiveInsightsWidgetWorker", "doWork → updating widget")
        try {
            val manager = GlanceAppWidgetManager(applicationContext)
            val glanceIds = manager.getGlanceIds(LiveInsightsWidget::class.java)
            // Checking for instances first avoids a network call when nothing would display the
            // result.
            if (glanceIds.isEmpty()) {
                Log.d("LiveInsightsWidgetWorker", "No widgets on home screen, skipping update")
                return Result.success()
            }

            // Check Pro status
            val prefs = applicationContext.widgetsDataStore.data.first()
            // A missing flag counts as not Pro, so a store that was never written takes the
            // redraw-only path.
            val isPro = prefs[booleanPreferencesKey("is_pro")] ?: false
            if (!isPro) {
                // Not Pro: only refresh the widget UI
                LiveInsightsWidget().updateAll(applicationContext)
                return Result.success()
            }

            // Get auth token
            val idToken = WidgetRepository.fetchIdToken() ?: return Result.failure()

            // Fetch live insights data
            val retrofit = WidgetRepository.createRetrofit(idToken)
            val api = retrofit.create(WidgetApi::class.java)
            val response = api.getLiveInsights()

            if (!response.isSuccessful) {
                Log.e("LiveInsightsWidgetWorker", "API error: ${response.code()}")
                return Result.retry()
            }
            val body = response.body()
            // A successful HTTP response can still carry success = false or null data, and both
            // are retried like transport errors.
            if (body == null || !body.success || body.data == null) {
                Log.e("LiveInsightsWidgetWorker", "API error: ${body?.message} (${body?.errorCode})")
                return Result.retry()
            }
            val matches = body.data
            Log.d("LiveInsightsWidgetWorker", "Got ${matches.size} matches")

            // Download team logos locally
            val logoDir = WidgetRepository.getWidgetDirectory(applicationContext, "live_insights")
            // File names come from list position, so the third match writes m2_t1.png and
            // m2_t2.png, overwriting that slot's files from earlier refreshes; a null logo URL
            // stays null.
            val localMatches = matches.mapIndexed { index, match ->
                val team1LocalPath = match.team1Logo?.let {
                    WidgetRepository.downloadAndResizeLogo(it, logoDir, "m${index}_t1.png")
                }
                val team2LocalPath = match.team2Logo?.let {
                    WidgetRepository.downloadAndResizeLogo(it, logoDir, "m${index}_t2.png")
                }
                match.copy(team1Logo = team1LocalPath, team2Logo = team2LocalPath)
            }

            val gson = GsonBuilder().create()
            val matchesJson = gson.toJson(localMatches)
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

            // Every instance gets the same JSON and time, and state is written before updateAll so
            // the redraw reads the new values.
            for (glanceId in glanceIds) {
                updateAppWidgetState(applicationContext, PreferencesGlanceStateDefinition, glanceId) { state ->
                    state.toMutablePreferences().apply {
                        this[stringPreferencesKey("live_insights_matches")] = matchesJson
                        this[stringPreferencesKey("live_insights_refresh_time")] = time
                    }
                }
            }
            LiveInsightsWidget().updateAll(applicationContext)
            return Result.success()
        } catch (e: Exception) {
            Log.e("LiveInsightsWidgetWorker", "Error updating widget", e)
            return Result.retry()
        }
    }
}
