package widget

import com.google.gson.annotations.SerializedName

/** The list of items that a widget endpoint answers in [APIResponse.data]. */
typealias RootResponse<T> = List<T>

/**
 * One live match, read from the API with snake_case keys. The worker stores it with Gson's defaults, in
 * the form that the widget's MatchSnippet reads back: logos under logo1 and logo2, the type as its id.
 */
data class LiveInsightsData(
    val id: String,
    val type: SmiType,
    @SerializedName("logo1") val team1Logo: String?,
    @SerializedName("logo2") val team2Logo: String?,
    val value: Int,
    val state: String,
    val isLive: Boolean,
)

/** One upcoming match, stored in the form that the widget's MatchSnippet reads back. */
data class PrematchInsightsFixture(
    val id: String,
    val label: String,
    @SerializedName("logo1") val team1Logo: String?,
    @SerializedName("logo2") val team2Logo: String?,
    val value: Double,
)
