package measurement

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.InputEvent
import o1.a_2
import o1.b_2

/**
 * Two backing implementations:
 * - [SystemMeasurementManager] — when the AdServices version is at least 5
 * - [ExtensionMeasurementManager] — otherwise, when `a_2.b()` is at least 9
 */
internal abstract class MeasurementApi {

    abstract suspend fun getMeasurementApiStatus(): Any

    abstract suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?): Any

    abstract suspend fun registerTrigger(request: TriggerRequest): Any

    abstract suspend fun registerWebTrigger(request: WebTriggerRequest): Any

    abstract suspend fun registerWebSource(request: WebSourceRequest): Any

    abstract suspend fun registerWebSources(request: WebSourcesRequest): Any

    abstract suspend fun deleteRegistrations(deletionRequest: Uri): Any

    companion object Factory {
        fun create(context: Context): MeasurementApi? {
            val info = a_2
            Log.d("MeasurementManager", "AdServicesInfo.version=${info.a()}")
            // The version check runs first, so the system manager is chosen even when `a_2.b()` is
            // also at least 9.
            if (info.a() >= 5) return SystemMeasurementManager(context)
            // Callers get null when neither check passes and must handle a missing measurement
            // API.
            if (info.b() < 9) return null
            // The lambda defers building the extension manager until `b_2.a` invokes it.
            return b_2.a(context, "MeasurementManager") {
                ExtensionMeasurementManager(context)
            }
        }
    }
}
