package measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context

/** Uses system MeasurementManager (`getSystemService`). */
internal class SystemMeasurementManager(context: Context) : BaseMeasurementManager(
    platformMeasurementManager = context.getSystemService(MeasurementManager::class.java)!!,
)
