/*
 * Ties an hourly background refresh job to the prematch insights Glance widget. Adding the first
 * widget instance schedules PrematchInsightsWidgetWorker under a fixed unique name, and removing
 * the last one cancels work by that same name, so both strings must stay identical.
 */
package com.pelvatro.ai_stats.widgets.prematch_insights

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import widgets.PrematchInsightsWidget
import java.util.concurrent.TimeUnit

class PrematchInsightsReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = PrematchInsightsWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.d("PrematchInsightsReceiver", "onEnabled → starting periodic work")

        // The enqueue runs on a background coroutine, so it may complete after onEnabled has
        // returned.
        CoroutineScope(Dispatchers.Default).launch {
            val request = PeriodicWorkRequestBuilder<PrematchInsightsWidgetWorker>(
                60L,
                TimeUnit.MINUTES
            ).build()

            // REPLACE cancels any job already scheduled under this name and starts a fresh
            // 60-minute schedule, so enabling again keeps a single copy.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "PrematchInsightsWidgetPeriodicWork",
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.d("PrematchInsightsReceiver", "onDisabled → cancelling periodic work")
        WorkManager.getInstance(context).cancelUniqueWork("PrematchInsightsWidgetPeriodicWork")
    }

    companion object
}
