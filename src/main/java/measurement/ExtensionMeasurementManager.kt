package measurement

import android.adservices.measurement.MeasurementManager
import android.content.Context

/** Uses `MeasurementManager.get`. */
internal class ExtensionMeasurementManager(context: Context) : BaseMeasurementManager(
    platformMeasurementManager = MeasurementManager.get(context),
)
