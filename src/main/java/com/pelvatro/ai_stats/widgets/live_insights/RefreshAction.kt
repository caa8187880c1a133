/*
 * Lets a tap on the widget's refresh button start one run of the live-insights worker.
 */
package com.pelvatro.ai_stats.widgets.live_insights

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager

/** ActionCallback: the refresh button enqueues a one-shot worker request. */
class RefreshAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // If the app's expedited quota is exhausted, WorkManager runs this as ordinary work
        // instead of rejecting it.
        val request = OneTimeWorkRequest.Builder(LiveInsightsWidgetWorker::class.java)
            .setExpedited(
                OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
            )
            .build()
        // This is a plain enqueue, so repeated taps queue separate runs.
        WorkManager.getInstance(context).enqueue(request)
    }
}
