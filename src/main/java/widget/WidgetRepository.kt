/*
 * Supplies widget networking and storage helpers. createGson sets up the custom enum deserializers
 * and underscore field naming. createRetrofit builds an API client on that Gson, with an OkHttp
 * interceptor that puts the given token into every request. fetchIdToken gets that token from the
 * signed-in Firebase user. getWidgetDirectory and downloadAndResizeLogo store scaled logos in
 * app-private storage. fetchIdToken returns a nullable token, so it must be checked before
 * createRetrofit can take it.
 */
package widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.io.FileOutputStream

object WidgetRepository {

    /** Where the widget API lives; runs and tests on this machine point it at a local server. */
    @Volatile
    var baseUrl = "https://api.example/v2/"

    /**
     * Creates a Gson instance with all registered custom Type Adapters.
     */
    fun createGson(): Gson {
        return GsonBuilder()
            .registerTypeAdapter(SmiType::class.java, SmiTypeDeserializer())
            .registerTypeAdapter(OutcomeType::class.java, OutcomeTypeDeserializer())
            .registerTypeAdapter(MarketType::class.java, MarketTypeDeserializer())
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    /**
     * Reads baseUrl at call time, so a change affects only clients built afterwards. Every call
     * builds a fresh Gson and OkHttpClient. Retrofit requires the base URL to end with a slash.
     */
    fun createRetrofit(token: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .client(OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(token))
                .build())
            .build()
    }

    /**
     * Returns the saved file's absolute path, or null when the response is unsuccessful, the body
     * is absent, or anything throws. If BitmapFactory cannot decode the bytes, decodeByteArray
     * yields null, the !! throws, and the catch returns null. The work runs on the IO dispatcher.
     */
    suspend fun downloadAndResizeLogo(url: String, widgetDir: File, fileName: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()

                val request = Request.Builder().url(url).build()
                val response = FirebasePerfOkHttpClient.execute(client.newCall(request))

                if (response.isSuccessful) {
                    val inputStream = response.body?.bytes()
                    if (inputStream != null) {
                        // Decode into Bitmap
                        val original = BitmapFactory.decodeByteArray(inputStream, 0, inputStream.size)!!

                        // Resize to 256x256
                        val resized = Bitmap.createScaledBitmap(original, 256, 256, true)

                        // Save to widget directory
                        val file = File(widgetDir, fileName)
                        // Overwrites any existing file of that name, and use closes the stream
                        // even if compress throws; PNG is lossless, so the quality value 100 has
                        // no effect.
                        FileOutputStream(file).use { out ->
                            resized.compress(Bitmap.CompressFormat.PNG, 100, out)
                        }

                        return@withContext file.absolutePath
                    }
                } else {
                    response.close()
                    Log.e("downloadAndResizeLogo", "Failed to download image: $url")
                }
                null
            } catch (e: Exception) {
                Log.e("downloadAndResizeLogo", "Error downloading image: $url", e)
                null
            }
        }
    }

    suspend fun fetchIdToken(): String? {
        val user = FirebaseAuth.getInstance().currentUser
        user?.let {
            // With forceRefresh false, Firebase returns the cached token unless it has expired; a
            // failed task makes await throw to the caller.
            return it.getIdToken(false).await().token
        }
        return null
    }

    fun getWidgetDirectory(applicationContext: Context, widgetName: String): File {
        val widgetDir = File(applicationContext.filesDir, "widgets/$widgetName")
        if (!widgetDir.exists()) {
            widgetDir.mkdirs()
        }
        return widgetDir
    }

    /**
     * Retrofit interceptor that adds an Authorization header
     * with the given token to every request.
     */
    class AuthInterceptor(private val token: String) : Interceptor {
        /**
         * header replaces any Authorization value already on the request, and the token is sent
         * exactly as given, with no scheme prefix.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val request = original.newBuilder()
                .header("Authorization", token)
                .build()
            return chain.proceed(request)
        }
    }
}
