/*
 * Builds the PendingIntent that opens the app's main activity on a given URI, in a new task.
 */
package deeplinks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvatro.ai_stats.MainActivity

object DeepLinkIntents {
    /** A PendingIntent that opens MainActivity with [uri], as a tap on a link to the app would. */
    fun create(context: Context, uri: Uri): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The URI's hash is the request code, so different URIs keep separate PendingIntents, and
        // UPDATE_CURRENT lets a repeated URI reuse its existing one.
        return PendingIntent.getActivity(
            context, uri.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
