/*
 * Holds one logged app event and turns it into a JSON object with its name and auto_logged flag,
 * followed by its parameters.
 */
package appevents

import org.json.JSONObject

/** An app event as logged, by the app itself or automatically by the SDK. */
class LoggedAppEvent(
    val name: String,
    private val autoLogged: Boolean = false,
    private val parameters: Map<String, Any?> = emptyMap(),
) {
    fun isAutoLogged(): Boolean = autoLogged

    /** Throws JSONException for a parameter that JSON can't hold, such as NaN. */
    fun toJson(): JSONObject = JSONObject().put("name", name).put("auto_logged", autoLogged).apply {
        // A parameter keyed "name" or "auto_logged" overwrites that entry.
        parameters.forEach { (key, value) -> put(key, value) }
    }
}
