package widgets

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.state.PreferencesGlanceStateDefinition
import kotlinx.coroutines.flow.first
import widget.widgetsDataStore

class PrematchInsightsWidget : GlanceAppWidget() {
    companion object

    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(ctx: Context, id: GlanceId) {
        val provider = ctx.widgetsDataStore
        val dataStore = provider.data
        // Read once per provideGlance, so isPremium stays fixed for this composition while prefs
        // follow state updates.
        val widgetPrefs = dataStore.first()
        // A missing key counts as non-premium, the same as false.
        val isPremium = widgetPrefs[booleanPreferencesKey("is_pro")] == true
        provideContent {
            val prefs = currentState<Preferences>()
            insightsUI(
                ctx,
                prefs,
                isPremium
            )
        }
    }
}
