package o1

import android.content.Context
import android.os.Build
import android.os.ext.SdkExtensions
import android.util.Log

/** Versions of the ad services on this device; 0 where the platform has no SDK extensions for them. */
object a_2 {
    /** The AdServices extension version. */
    fun a(): Int =
        if (Build.VERSION.SDK_INT >= 30) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) else 0

    /** The extension services version, which brings the ad services to Android S. */
    fun b(): Int =
        if (Build.VERSION.SDK_INT >= 31) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) else 0
}

object b_2 {
    /** Builds a manager with [block], or gives null, logged under [tag], when the device lacks its classes. */
    fun <T> a(context: Context, tag: String, block: () -> T): T? =
        try {
            block()
        } catch (e: NoClassDefFoundError) {
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag, versionS=${a_2.b()}", e)
            null
        }
}
