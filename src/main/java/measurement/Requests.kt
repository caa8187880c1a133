package measurement

import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebTriggerParams
import android.net.Uri
import android.view.InputEvent

/** A trigger registered by the app itself. */
internal class TriggerRequest(val trigger: Uri)

/** Triggers registered for a web destination. */
internal class WebTriggerRequest(val webTriggerParams: List<WebTriggerParams>, val destination: Uri)

/** Sources registered from a web page; at least one of the two destinations is required. */
internal class WebSourceRequest(
    val webSourceParams: List<WebSourceParams>,
    val topOriginUri: Uri,
    val inputEvent: InputEvent? = null,
    val appDestination: Uri? = null,
    val webDestination: Uri? = null,
)

/** Several source registration URIs sent in one call. */
internal class WebSourcesRequest(val registrationUris: List<Uri>, val inputEvent: InputEvent? = null)
