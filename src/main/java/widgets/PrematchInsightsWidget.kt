/*
 * Renders a Glance home-screen widget of pre-match insights. provideGlance reads a premium flag
 * from the shared widgetsDataStore, then composes PrematchInsightsUI with this widget's own Glance
 * preferences. Premium users see a header above match rows decoded from a JSON string in those
 * preferences, padded with placeholder rows to at least four. Non-premium users see the same
 * header above a lock overlay. The whole surface opens a deep link when tapped.
 */
package widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import app.R
import images.loadBitmapFromUriOrNull
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import widget.widgetsDataStore

class PrematchInsightsWidget : GlanceAppWidget() {
    override val stateDefinition = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(ctx: Context, id: GlanceId) {
        // isPremium is captured once here, before provideContent, and is not re-read inside the
        // composition the way prefs is; a missing is_pro key gives null, which `== true` turns
        // into false.
        val widgetPrefs = ctx.widgetsDataStore.data.first()
        val isPremium = widgetPrefs[booleanPreferencesKey("is_pro")] == true
        provideContent {
            // currentState reads this widget instance's preferences from
            // PreferencesGlanceStateDefinition, the source of the matches JSON, separate from the
            // widgetsDataStore read above.
            val prefs = currentState<Preferences>()
            PrematchInsightsUI(
                ctx,
                prefs,
                isPremium
            )
        }
    }

    companion object
}

/**
 * Builds the outer column from a background chosen by API level, padding for premium only, and a
 * tap action that starts an ACTION_VIEW intent for the deep link.
 */
@Composable
fun PrematchInsightsUI(context: Context, prefs: Preferences, isPremium: Boolean) {
    val backgroundColor = Color(ContextCompat.getColor(context, R.color.waw_gradient_bg))
    val actionColor = Color(ContextCompat.getColor(context, R.color.action_btn_text))

    // API 31+ gets a solid colour with rounded corners, older versions a drawable background
    val baseModifier = (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            GlanceModifier.background(backgroundColor).cornerRadius(R.dimen.widget_corner_radius)
        } else {
            GlanceModifier.background(ImageProvider(R.drawable.widget_background))
        }
    ).fillMaxSize()

    val uri = Uri.parse("matchapp://insights/prematch?source=widget")
    val contentPadding = 14.dp

    // Premium content is padded on every side here; non-premium skips this so the lock image can
    // reach the edges, and insightsContent pads the header itself instead.
    Column(
        modifier = (if (isPremium) baseModifier.padding(contentPadding) else baseModifier)
            .clickable(actionStartActivity(Intent(Intent.ACTION_VIEW, uri)))
    ) {
        insightsContent(isPremium, contentPadding, context, prefs, actionColor)
    }
}

@Composable
private fun insightsContent(
    isPremium: Boolean,
    contentPadding: Dp,
    context: Context,
    prefs: Preferences,
    actionColor: Color
) {
    val headerModifier = GlanceModifier.fillMaxWidth()

    // The non-premium header gets horizontal and top padding to match the inset the outer column
    // already gives premium content.
    Row(
        modifier = if (!isPremium) {
            headerModifier.padding(horizontal = contentPadding).padding(top = contentPadding)
        } else {
            headerModifier
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        insightsHeader(context)
    }

    if (isPremium) {
        // A missing key comes back as "" from getStringPref, so it takes the blank branch below.
        val matchesJson = getStringPref(prefs, "prematch_insights_matches")

        // ignoreUnknownKeys lets extra fields in the stored JSON pass; a missing id, label or
        // value still throws and ends up as null.
        val jsonParser = Json { ignoreUnknownKeys = true }

        // null stands for no usable data (blank or undecodable JSON) and shows four placeholders,
        // while a stored "[]" decodes to an empty list and shows the empty-state messages instead;
        // runCatching turns any decode exception into null.
        val snippets = if (matchesJson.isBlank()) null else {
            runCatching<List<MatchSnippet>> {
                jsonParser.decodeFromString(ListSerializer(MatchSnippet.serializer()), matchesJson)
            }.getOrNull()
        }

        Spacer(modifier = GlanceModifier.height(10.dp))

        Column(
            modifier = GlanceModifier.fillMaxSize()
        ) {
            insightsColumn(snippets, context, actionColor)
        }
    } else {
        // The bottom padding keeps the centred lock message from sitting against the lower edge.
        Box(
            modifier = GlanceModifier.fillMaxSize().padding(bottom = contentPadding)
        ) {
            lockedIndicator(context)
        }
    }
}

/**
 * The title takes the width left between the two icons via defaultWeight and may wrap to two
 * lines; the sparkle icon stays at the end.
 */
@Composable
private fun RowScope.insightsHeader(context: Context) {
    Image(
        provider = ImageProvider(R.drawable.waw_intent),
        contentDescription = "Insights",
        modifier = GlanceModifier.height(16.dp)
    )
    Spacer(modifier = GlanceModifier.width(6.dp))
    Text(
        text = context.getString(R.string.widget_title_prematch_insights),
        style = TextStyle(
            color = ColorProvider(Color.White, Color.White),
            fontSize = 10.sp
        ),
        modifier = GlanceModifier.defaultWeight(),
        maxLines = 2
    )
    Image(
        provider = ImageProvider(R.drawable.ic_ai_sparkle),
        contentDescription = "AI",
        modifier = GlanceModifier.height(8.dp)
    )
}

/**
 * Every row gets defaultWeight, so all rows split the column height evenly. With 2 snippets this
 * draws 2 match rows plus 2 placeholders, each a quarter high; with 6 snippets it draws all 6
 * rows, each a sixth high, and no placeholders.
 */
@Composable
private fun ColumnScope.insightsColumn(
    snippets: List<MatchSnippet>?,
    context: Context,
    actionColor: Color
) {
    if (snippets == null) {
        repeat(4) {
            matchRowPlaceholder(context, GlanceModifier.defaultWeight())
        }
    } else if (snippets.isEmpty()) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = context.getString(R.string.widget_insights_empty_upcoming),
                style = TextStyle(
                    color = ColorProvider(Color.White, Color.White),
                    fontSize = 12.sp
                )
            )

            Spacer(modifier = GlanceModifier.height(6.dp))

            Text(
                text = context.getString(R.string.widget_insights_empty_today),
                style = TextStyle(
                    color = ColorProvider(actionColor, actionColor),
                    fontSize = 12.sp
                )
            )
        }
    } else {
        val count = snippets.size

        snippets.forEach { snippet ->
            matchRow(
                context = context,
                modifier = GlanceModifier.defaultWeight(),
                value = snippet.value,
                logo1 = snippet.logo1,
                label = snippet.label,
                logo2 = snippet.logo2,
            )
        }

        // Fill up to four rows with placeholders
        if (count < 4) {
            // Reached only when count is below 4, so this adds 1 to 4 placeholders; with a
            // non-empty list it adds at most 3.
            repeat(4 - count) {
                matchRowPlaceholder(context, GlanceModifier.defaultWeight())
            }
        }
    }
}

/**
 * Box stacks its children in order, so the full-size lock image lies underneath and the centred
 * badge and text are drawn over it.
 */
@Composable
private fun lockedIndicator(context: Context) {
    Image(
        provider = ImageProvider(R.drawable.ic_lock),
        contentDescription = "Lock",
        modifier = GlanceModifier.fillMaxSize()
    )

    Column(
        modifier = GlanceModifier.fillMaxSize().padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        lockedMessage(context)
    }
}

/**
 * The unlock text is uppercased with the device's default locale, so letter case follows that
 * locale's rules.
 */
@Composable
private fun lockedMessage(context: Context) {
    Image(
        provider = ImageProvider(R.drawable.ic_lock_badge),
        contentDescription = "Lock",
        modifier = GlanceModifier.height(24.dp)
    )

    Spacer(modifier = GlanceModifier.height(8.dp))

    Text(
        text = context.getString(R.string.widget_unlock_subscription).uppercase(Locale.getDefault()),
        style = TextStyle(
            color = ColorProvider(Color.White, Color.White),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    )
}

/**
 * Logos show only when logo1 is set and loads. logo2 is drawn only inside logo1's box, so a failed
 * home logo hides both. The box is 24dp whenever logo2 is non-null, even if the away image then
 * fails to load, and 16dp otherwise.
 */
@Composable
private fun matchRow(
    context: Context,
    modifier: GlanceModifier,
    value: Double,
    logo1: String?,
    label: String,
    logo2: String?,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        logo1?.let { logoUrl ->
            val logoProvider = loadBitmapFromUriOrNull(context, logoUrl)

            // When logo1 fails to load, the logo box and its trailing spacer are both skipped, so
            // the label starts at the row's left edge.
            if (logoProvider != null) {
                Box(
                    modifier = GlanceModifier.width(if (logo2 != null) 24.dp else 16.dp)
                ) {
                    Image(
                        provider = logoProvider,
                        contentDescription = label,
                        modifier = GlanceModifier.size(16.dp)
                    )

                    logo2?.let { awayUrl ->
                        val awayProvider = loadBitmapFromUriOrNull(context, awayUrl)

                        if (awayProvider != null) {
                            // Away logo, shifted right so it overlaps the home logo
                            Row {
                                Spacer(modifier = GlanceModifier.width(8.dp))

                                Image(
                                    provider = awayProvider,
                                    contentDescription = label,
                                    modifier = GlanceModifier.size(16.dp)
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = GlanceModifier.width(6.dp))
            }
        }

        Text(
            text = label,
            style = TextStyle(
                color = ColorProvider(Color.White, Color.White),
                fontSize = 10.sp,
            ),
            modifier = GlanceModifier.defaultWeight(),
            maxLines = 1
        )

        Spacer(modifier = GlanceModifier.width(6.dp))

        val negativeColor = Color(ContextCompat.getColor(context, R.color.waw_negative))
        val accentColor = Color(ContextCompat.getColor(context, R.color.waw_accent))
        // The threshold is strictly above 20. So 20.0 and below, including positive values such as
        // 15, use the negative colour, and 20.5 uses the accent.
        val valueColor = if (value > 20) accentColor else negativeColor

        // The sign test uses the raw value but toInt truncates toward zero. So 12.7 shows "+12%",
        // 0.4 shows "+0%", -0.4 shows "0%", and -3.9 shows "-3%".
        Text(
            text = if (value > 0) "+${value.toInt()}%" else "${value.toInt()}%",
            style = TextStyle(
                color = ColorProvider(valueColor, valueColor),
                fontSize = 10.sp,
            ),
            maxLines = 1
        )
    }
}

/**
 * Mirrors matchRow's layout with fixed shapes. A 16dp square with 8dp corners forms a circle where
 * the logo goes, a flexible bar stands for the label, and a 26dp bar for the value.
 */
@Composable
private fun matchRowPlaceholder(context: Context, modifier: GlanceModifier) {
    val placeholderColor = Color(ContextCompat.getColor(context, R.color.waw_highlight))

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = GlanceModifier
                .width(16.dp)
                .height(16.dp)
                .background(placeholderColor)
                .cornerRadius(8.dp)
        ) { }

        Spacer(modifier = GlanceModifier.width(6.dp))

        Box(
            modifier = GlanceModifier
                .height(8.dp)
                .background(placeholderColor)
                .cornerRadius(4.dp)
                .defaultWeight()
        ) { }

        Spacer(modifier = GlanceModifier.width(6.dp))

        Box(
            modifier = GlanceModifier
                .width(26.dp)
                .height(8.dp)
                .background(placeholderColor)
                .cornerRadius(4.dp)
        ) { }
    }
}

/**
 * Returns "" for an absent key, so callers check for blank rather than null.
 */
private fun getStringPref(prefs: Preferences, key: String): String =
    prefs[stringPreferencesKey(key)] ?: ""
