/*
 * Glance action callback that refreshes the favorite-league widget. It builds a deep-link intent
 * for that widget's refresh URI and sends it.
 */
package com.pelvatro.ai_stats.widgets.favorite_league

import android.content.Context
import android.net.Uri
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import deeplinks.DeepLinkIntents

class RefreshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // The glance id and parameters are ignored, so every instance sends the same URI.
        DeepLinkIntents.create(context, Uri.parse("pelvatro://widgets/favorite-league/refresh"))
            .send()
    }
}
