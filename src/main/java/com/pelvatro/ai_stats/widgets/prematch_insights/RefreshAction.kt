package com.pelvatro.ai_stats.widgets.prematch_insights

import android.content.Context
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import deeplinks.DeepLinkIntents

/**
 * Refresh action — sends a pending intent for the pre-match insights refresh deep link.
 */
class RefreshAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        // The refresh is handed to the app's deep link instead of running here. send() fires the
        // intent as soon as the button is tapped.
        DeepLinkIntents.create(
            context,
            Uri.parse("pelvatro://widgets/prematch-insights/refresh"),
        ).send()
    }
}
