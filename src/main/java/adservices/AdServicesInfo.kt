/*
 * Reports the ad services extension versions, giving 0 on API levels where SdkExtensions can't be
 * asked, and builds managers so that a device without the ad services classes yields null instead
 * of crashing.
 */
package adservices

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import android.util.Log

/** Versions of the ad services on this device; 0 where the platform has no SDK extensions for them. */
object AdServicesInfo {
    /** The AdServices extension version. */
    fun version(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES)
        else 0

    /** The extension services version, which brings the ad services to Android S. */
    fun extServicesVersionS(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
        else 0
}

object BackCompatManager {
    /** Builds a manager with [block], or gives null, logged under [tag], when the device lacks its classes. */
    fun <T> getManager(context: Context, tag: String, block: () -> T): T? =
        try {
            // A missing class shows up when block first uses it, so the catch has to wrap the call
            // itself; any error other than NoClassDefFoundError still propagates.
            block()
        } catch (e: NoClassDefFoundError) {
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag, versionS=${AdServicesInfo.extServicesVersionS()}", e)
            null
        }
}
