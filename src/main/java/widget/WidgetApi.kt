/*
 * Declares suspend Retrofit GET endpoints for live and prematch insights, each returning the raw
 * HTTP response around an APIResponse.
 */
package widget

import retrofit2.Response
import retrofit2.http.GET

/**
 * Interface defining the widget API endpoints.
 */
interface WidgetApi {
    @GET("widget/live-insights")
    suspend fun getLiveInsights(): Response<APIResponse<RootResponse<LiveInsightsData>>>

    @GET("widget/prematch-insights")
    suspend fun getPrematchInsights(): Response<APIResponse<RootResponse<PrematchInsightsFixture>>>
}
