/*
 * Links the live insights widget to periodic background refreshes. When the first instance is
 * placed, onEnabled schedules a named 15-minute periodic worker. When the last instance is
 * removed, onDisabled cancels the work under that same name.
 */
package com.pelvatro.ai_stats.widgets.live_insights

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.widgets.live_insights.LiveInsightsWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class LiveInsightsReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: LiveInsightsWidget = LiveInsightsWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d(TAG, "onEnabled → starting periodic work")
        // The enqueue runs in a coroutine on the Default dispatcher, so onEnabled returns without
        // waiting for it.
        CoroutineScope(Dispatchers.Default).launch {
            val workRequest = PeriodicWorkRequestBuilder<LiveInsightsWidgetWorker>(
                15, TimeUnit.MINUTES
            ).build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "LiveInsightsWidgetPeriodicWork",
                ExistingPeriodicWorkPolicy.REPLACE,
                workRequest,
            )
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d(TAG, "onDisabled → cancelling periodic work")
        // The name must match the one used when the work was enqueued in onEnabled, or nothing is
        // cancelled.
        WorkManager.getInstance(context).cancelUniqueWork("LiveInsightsWidgetPeriodicWork")
    }

    companion object {
        private const val TAG = "LiveInsightsReceiver"
    }
}
