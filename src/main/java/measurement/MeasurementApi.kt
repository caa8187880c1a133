package measurement

import adservices.AdServicesInfo
import adservices.BackCompatManager
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.InputEvent

/**
 * Two backing implementations:
 * - [SystemMeasurementManager] — when the AdServices version is at least 5
 * - [ExtensionMeasurementManager] — otherwise, when `AdServicesInfo.extServicesVersionS()` is at least 9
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
            Log.d("MeasurementManager", "AdServicesInfo.version=${AdServicesInfo.version()}")
            // The version check runs first, so the system manager is chosen even when
            // `AdServicesInfo.extServicesVersionS()` is also at least 9.
            if (AdServicesInfo.version() >= 5) return SystemMeasurementManager(context)
            // Callers get null when neither check passes and must handle a missing measurement
            // API.
            if (AdServicesInfo.extServicesVersionS() < 9) return null
            // The lambda defers building the extension manager until `BackCompatManager.getManager`
            // invokes it.
            return BackCompatManager.getManager(context, "MeasurementManager") {
                ExtensionMeasurementManager(context)
            }
        }
    }
}
