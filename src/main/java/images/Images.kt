package images

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.glance.ImageProvider

/**
 * An image for a logo file that a widget worker saved, given as a path or a file URI; null when the
 * file is missing or can't be decoded, so the widget leaves the logo out.
 */
fun loadBitmapFromUriOrNull(context: Context, uri: String): ImageProvider? =
    runCatching { BitmapFactory.decodeFile(Uri.parse(uri).path) }.getOrNull()?.let { ImageProvider(it) }
