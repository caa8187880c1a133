package app.widgets.live_insights

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import kotlinx.coroutines.flow.first
import widget.widgetsDataStore

class LiveInsightsWidget : GlanceAppWidget() {

    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {

        // Read once per call, so isPro keeps this value for the whole composition.
        val prefs = context.widgetsDataStore.data.first()
        // A missing key reads as false, so the non-pro view shows until the flag is written.
        val isPro = prefs[booleanPreferencesKey("is_pro")] == true

        provideContent {
            // The UI reads the widget's current Glance state, not the snapshot loaded above
            val state = currentState<Preferences>()
            LiveInsightsUI(context, state, isPro)
        }

    }

    companion object
}
