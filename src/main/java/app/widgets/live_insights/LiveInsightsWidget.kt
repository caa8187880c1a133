/*
 * Renders a Glance home-screen widget that shows live match insights. provideGlance reads the
 * widgets DataStore once to decide pro status, then composes LiveInsightsUI from the widget's
 * current preferences state. For pro users, the header shows a stored refresh-time label with a
 * RefreshAction callback. The body decodes a JSON list of MatchSnippet from preferences into
 * MatchRow lines, padded with MatchRowPlaceholder skeletons to four rows. Other users see a locked
 * preview image with a lock message.
 */
package app.widgets.live_insights

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import app.R
import com.pelvatro.ai_stats.widgets.live_insights.RefreshAction
import images.loadBitmapFromUriOrNull
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import widget.widgetsDataStore

class LiveInsightsWidget : GlanceAppWidget() {

    /**
     * In single size mode, one layout is composed for the widget rather than one per available
     * size.
     */
    override val sizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {

        // Only the first emitted DataStore snapshot is read, so pro status stays fixed until
        // provideGlance runs again.
        val prefs = context.widgetsDataStore.data.first()
        // A missing flag compares unequal to true, so it counts as not pro.
        val isPro = prefs[booleanPreferencesKey("is_pro")] == true

        provideContent {
            // The UI reads the widget's current Glance state, not the snapshot loaded above
            val state = currentState<Preferences>()
            LiveInsightsUI(context, state, isPro)
        }

    }

    companion object
}

/**
 * An absent key yields an empty string, which the match parsing below treats as no data.
 */
private fun Preferences.getStringPref(name: String): String = this[stringPreferencesKey(name)] ?: ""

/**
 * Draws one insight line: a status label, up to two overlapping logos, the type text and a signed
 * percentage. Logos are loaded from their URIs on every composition, and one that fails to load is
 * left out.
 */
@Composable
private fun MatchRow(
    context: Context,
    modifier: GlanceModifier,
    value: Int,
    logo1: String?,
    logo2: String?,
    isLive: Boolean,
    type: String,
    state: String,
) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val liveColor = Color(ContextCompat.getColor(context, R.color.live_insights_live))
        val idleColor = Color(ContextCompat.getColor(context, R.color.live_insights_secondary_text))
        // Live rows colour the status text with the live colour; all others use the secondary text
        // colour.
        val statusColor = if (isLive) liveColor else idleColor

        Text(
            text = state,
            style =
                TextStyle(
                    color = ColorProvider(statusColor, statusColor),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                ),
            maxLines = 1
        )

        Spacer(GlanceModifier.width(6.dp))
        // The second logo is considered only after the first has loaded. If logo1 is null or fails
        // to load, no logo and no trailing spacer are drawn.
        if (logo1 != null) {
            val logoImage = loadBitmapFromUriOrNull(context, logo1)

            if (logoImage != null) {
                Box(
                    modifier = GlanceModifier.width(if (logo2 != null) 24.dp else 16.dp),
                ) {
                    Image(
                        provider = logoImage,
                        contentDescription = type,
                        modifier = GlanceModifier.size(16.dp),
                    )

                    if (logo2 != null) {
                        val secondLogoImage = loadBitmapFromUriOrNull(context, logo2)

                        if (secondLogoImage != null) {
                            // The second logo is shifted right so it overlaps the first one
                            Row {
                                Spacer(GlanceModifier.width(8.dp))
                                Image(
                                    secondLogoImage,
                                    contentDescription = type,
                                    modifier = GlanceModifier.size(16.dp)
                                )
                            }
                        }
                    }
                }
                Spacer(GlanceModifier.width(6.dp))
            }
        }

        // The weight lets the type text take the remaining width, so the value stays at the right
        // edge.
        Text(
            text = type,
            maxLines = 1,
            modifier = GlanceModifier.defaultWeight(),
            style = TextStyle(
                color = ColorProvider(Color.White, Color.White),
                fontSize = 10.sp,
            )
        )

        Spacer(GlanceModifier.width(6.dp))

        val accentColor = Color(ContextCompat.getColor(context, R.color.live_insights_value))
        val highlightColor = Color(ContextCompat.getColor(context, R.color.live_insights_value_high))
        // Only values above 20 are highlighted, so 20 keeps the accent colour and 21 switches to
        // the highlight colour.
        val valueColor = if (value > 20) highlightColor else accentColor

        // Only positive values get a plus sign: 5 shows "+5%", 0 shows "0%", and -3 shows "-3%"
        // because the minus comes from the number itself.
        Text(
            text =
                (if (value > 0) "+" else "") + "$value" + "%",
            style = TextStyle(
                color = ColorProvider(valueColor, valueColor),
                fontSize = 10.sp,
            ),
            maxLines = 1
        )
    }
}

/**
 * Draws a skeleton line that mirrors MatchRow's layout, all in the placeholder colour. It has a
 * short bar for the status, a 16dp circle (radius half the size) for the logo, a weighted bar for
 * the type and a 26dp bar for the value.
 */
@Composable
private fun MatchRowPlaceholder(context: Context, modifier: GlanceModifier) {
    val accentColor = Color(ContextCompat.getColor(context, R.color.live_insights_placeholder))
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                GlanceModifier.width(16.dp)
                    .height(8.dp)
                    .background(accentColor)
                    .cornerRadius(4.dp),
        ) {}

        Spacer(GlanceModifier.width(6.dp))

        Box(
            modifier =
                GlanceModifier.width(16.dp)
                    .height(16.dp)
                    .background(accentColor)
                    .cornerRadius(8.dp),
        ) {}

        Spacer(GlanceModifier.width(6.dp))

        Box(
            modifier =
                GlanceModifier.height(8.dp)
                    .background(accentColor)
                    .cornerRadius(4.dp)
                    .defaultWeight(),
        ) {}

        Spacer(GlanceModifier.width(6.dp))

        Box(
            modifier =
                GlanceModifier.width(26.dp)
                    .height(8.dp)
                    .background(accentColor)
                    .cornerRadius(4.dp),
        ) {}
    }
}

/**
 * Builds the whole widget from the given preferences. isPro chooses between the live match list
 * with a refresh control and the locked preview.
 */
@Composable
fun LiveInsightsUI(context: Context, prefs: Preferences, isPro: Boolean) {
    val primaryColor = Color(ContextCompat.getColor(context, R.color.live_insights_background))
    val accentColor = Color(ContextCompat.getColor(context, R.color.live_insights_secondary_text))
    // From Android 12 (API 31), the background is a solid colour with rounded corners. Earlier
    // versions draw a background drawable instead.
    val backgroundModifier =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            GlanceModifier.background(primaryColor)
                .cornerRadius(R.dimen.widget_corner_radius)
        else
            GlanceModifier.background(ImageProvider(R.drawable.live_insights_background))
    val contentPadding = 14.dp
    // Tapping the widget starts an activity with a VIEW intent for the app's insights deep link.
    Column(
        modifier =
            backgroundModifier.fillMaxSize()
                .clickable(
                    actionStartActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            "sampleapp://insights.example/live?tab=sortedBySMO&source=widget".toUri()
                        )
                    )
                )
    ) {
        // The pro layout keeps only start padding here. It moves the top padding onto the title
        // row and onto the refresh row, and the refresh row adds its own end padding.
        Row(
            modifier =
                if (isPro)
                    GlanceModifier.fillMaxWidth().padding(start = contentPadding)
                else
                    GlanceModifier.fillMaxWidth()
                        .padding(horizontal = contentPadding)
                        .padding(top = contentPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier =
                    if (isPro)
                        GlanceModifier.defaultWeight().padding(top = contentPadding)
                    else
                        GlanceModifier.defaultWeight(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Draws a 4dp dot. On API 31 and up, the 2dp corner radius makes it round; older
                // versions use a drawable.
                Box(
                    modifier =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            GlanceModifier.background(R.color.live_insights_live)
                                .cornerRadius(2.dp)
                        else
                            GlanceModifier.background(ImageProvider(R.drawable.live_dot)))
                            .size(4.dp),
                ) {}

                Spacer(GlanceModifier.width(6.dp))
                Text(
                    context.getString(R.string.live_insights_title),
                    maxLines = 2,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Color.White, Color.White),
                        fontSize = 10.sp,
                    )
                )
            }

            if (isPro) {
                // Holds the refresh time exactly as stored, or an empty string when no value is
                // saved.
                val label = prefs.getStringPref("live_insights_refresh_time")
                // Tapping this row runs RefreshAction as a callback.
                Row(
                    modifier =
                        GlanceModifier.padding(top = contentPadding)
                            .padding(end = contentPadding)
                            .clickable(
                                actionRunCallback<RefreshAction>()
                            ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_refresh),
                        contentDescription = "Refresh",
                        modifier = GlanceModifier.height(12.dp)
                    )
                    Spacer(GlanceModifier.width(6.dp))
                    Text(
                        label,
                        style =
                            TextStyle(
                                color = ColorProvider(accentColor, accentColor),
                                fontSize = 10.sp,
                            ),
                        maxLines = 1
                    )
                }
            } else {
                // The non-pro header shows an AI badge in place of the refresh control.
                Image(ImageProvider(R.drawable.ic_ai), "AI", GlanceModifier.height(8.dp))
            }
        }
        if (isPro) {
            val matchesJson = prefs.getStringPref("live_insights_matches")
            // Unknown keys in the stored JSON are ignored, so extra fields do not make decoding
            // fail.
            val json = Json { ignoreUnknownKeys = true }
            // matches is null when the preference is blank or the JSON cannot be decoded. Both
            // cases lead to the four placeholder rows below.
            val matches =
                if (matchesJson.isNotBlank()) {
                    try {
                        json.decodeFromString<List<MatchSnippet>>(matchesJson)
                    } catch (_: Throwable) {
                        null
                    }
                } else {
                    null
                }

            Spacer(GlanceModifier.height(10.dp))
            Column(
                modifier =
                    GlanceModifier.fillMaxSize()
                        .padding(horizontal = contentPadding)
                        .padding(bottom = contentPadding)
            ) {
                // There are three states: null shows four placeholders, an empty list shows the
                // empty-state message, and otherwise there is one row per match.
                when {
                    matches == null -> {
                        repeat(4) {
                            MatchRowPlaceholder(context, GlanceModifier.defaultWeight())
                        }
                    }

                    matches.isEmpty() -> {
                        Column(
                            modifier = GlanceModifier.fillMaxSize()
                                .padding(bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                context.getString(R.string.live_insights_empty_title),
                                style = TextStyle(
                                    color = ColorProvider(Color.White, Color.White),
                                    fontSize = 12.sp,
                                )
                            )
                            Spacer(GlanceModifier.height(6.dp))
                            Text(
                                context.getString(R.string.live_insights_empty_subtitle),
                                style = TextStyle(
                                    color = ColorProvider(accentColor, accentColor),
                                    fontSize = 12.sp,
                                ),
                            )
                        }
                    }

                    else -> {
                        val matchesCount = matches.size
                        // Every row gets defaultWeight, so the rows share the column height
                        // equally.
                        matches.forEach { match ->
                            MatchRow(
                                context,
                                GlanceModifier.defaultWeight(),
                                match.value,
                                match.logo1,
                                match.logo2,
                                match.isLive,
                                match.type.text(context),
                                match.state,
                            )
                        }

                        // Always fill the list up to four rows
                        if (matchesCount < 4) {
                            // With two matches, 4 - 2 = 2 placeholders are added. With four or
                            // more matches, none are added and every match is drawn.
                            repeat(4 - matchesCount) {
                                MatchRowPlaceholder(context, GlanceModifier.defaultWeight())
                            }
                        }
                    }
                }
            }
        } else {
            // The Box stacks its children, so the lock icon and text column are drawn over the
            // full-size preview image.
            Box(
                modifier = GlanceModifier.fillMaxSize().padding(bottom = contentPadding),
            ) {
                Image(
                    ImageProvider(R.drawable.live_insights_locked_preview),
                    "Lock",
                    modifier = GlanceModifier.fillMaxSize()
                )
                Column(
                    modifier = GlanceModifier.fillMaxSize().padding(bottom = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        ImageProvider(R.drawable.ic_lock),
                        "Lock",
                        modifier = GlanceModifier.height(24.dp)
                    )
                    Spacer(GlanceModifier.height(8.dp))
                    Text(
                        context.getString(R.string.live_insights_locked).uppercase(Locale.getDefault()),
                        style = TextStyle(
                            color = ColorProvider(Color.White, Color.White),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    )
                }
            }
        }
    }
}
