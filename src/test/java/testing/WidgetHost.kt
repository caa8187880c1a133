/*
 * Test helpers that drive Glance widgets end to end under Robolectric. startWorkManager must run
 * first so that enqueued work runs synchronously. place and remove deliver the widget lifecycle
 * broadcasts straight into a new instance of the receiver. show, texts and tap then read and press
 * the view that the shadow AppWidgetManager holds for an id. Glance and WorkManager finish on
 * background threads that post back to the main looper. For that reason most helpers turn that
 * looper in 100 ms steps with short real sleeps, and run and texts give up after 20 seconds of
 * wall time.
 */
package testing

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import widget.widgetsDataStore

/**
 * The home-screen host's part under Robolectric: WorkManager as the device runs it, widgets placed and removed
 * as a launcher does, and the texts that a placed widget shows.
 */
object WidgetHost {
    fun startWorkManager(context: Context) {
        // SynchronousExecutor runs each work request on the thread that enqueues it, so its
        // outcome is known as soon as the enqueue returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /**
     * Places widget [id] of [receiver]; the system tells the receiver when it is the first instance.
     * Glance keeps one session per widget id for the whole JVM, so no two tests use the same [id].
     */
    fun place(context: Context, receiver: Class<*>, id: Int) {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val provider = ComponentName(context, receiver)
        // Placing id 1 and then id 2 sends ENABLED and UPDATE for id 1, but only UPDATE for id 2,
        // since id 1 is already bound by then.
        val first = AppWidgetManager.getInstance(context).getAppWidgetIds(provider).isEmpty()
        if (first) {
            // The provider is installed before bindAppWidgetId, which binds an id only to an
            // installed provider.
            manager.addInstalledProvider(AppWidgetProviderInfo().apply {
                this.provider = provider
                initialLayout = androidx.glance.appwidget.R.layout.glance_default_loading_layout
            })
            broadcast(context, provider, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        }
        // The id is bound before UPDATE is sent, so the receiver's update finds it among the
        // provider's ids.
        manager.bindAppWidgetId(id, provider)
        broadcast(context, provider, AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
    }

    /** Removes widget [id]; the receiver hears when the last instance is gone. */
    fun remove(context: Context, receiver: Class<*>, id: Int) {
        val provider = ComponentName(context, receiver)
        broadcast(context, provider, AppWidgetManager.ACTION_APPWIDGET_DELETED, id)
        broadcast(context, provider, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
    }

    /** Delivers [action] to [provider] alone, as the system does (Robolectric would hand it to every widget receiver). */
    private fun broadcast(context: Context, provider: ComponentName, action: String, vararg ids: Int) {
        // A new receiver is built for each broadcast, so it needs a public no-argument
        // constructor; otherwise reflection throws here.
        val receiver = Class.forName(provider.className).getDeclaredConstructor().newInstance() as BroadcastReceiver
        // Type 2 (unregistered) asks nothing of the system when the receiver finishes.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 2, false, false, null, 0, 0))
        // ENABLED and DISABLED pass no ids, so they carry an empty EXTRA_APPWIDGET_IDS array.
        receiver.onReceive(context, Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        // Gives the receiver's posted and background work three 100 ms looper steps.
        idle(Duration.ofMillis(300))
    }

    /** Stores the app's Pro flag where the widget call stores it. */
    fun setPro(context: Context, isPro: Boolean) {
        // The DataStore edit suspends off the main thread, and run keeps the looper turning
        // meanwhile. The key must match the one the widget reads.
        run { context.widgetsDataStore.edit { it[booleanPreferencesKey("is_pro")] = isPro } }
    }

    /** The one request of the unique work [name]. */
    fun uniqueWork(context: Context, name: String): WorkInfo =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    /** Writes [json] under [key] into widget [id]'s state, redraws, and gives its texts once they pass [until]. */
    fun show(context: Context, widget: GlanceAppWidget, id: Int, key: String, json: String, until: (Set<String>) -> Boolean): Set<String> {
        run {
            // Both steps share one run block, so the state write has finished before updateAll
            // redraws.
            updateAppWidgetState(context, GlanceAppWidgetManager(context).getGlanceIdBy(id)) { it[stringPreferencesKey(key)] = json }
            widget.updateAll(context)
        }
        // until sees only the texts; their colours are dropped before it is asked.
        return texts(context, id) { until(it.keys) }.keys
    }

    /** A small PNG, as a logo server sends it. */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 32x32 bitmap in one solid colour. PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3DDC97.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Lets the main looper and background work run for [time] of the fake clock. */
    fun idle(time: Duration) {
        // Whole 100 ms steps only: 300 ms gives 3 steps, 250 ms gives 2, and anything under 100 ms
        // gives none. The 20 ms real sleep lets background threads catch up between steps.
        repeat((time.toMillis() / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Runs [block] off the main thread, as Glance and workers need, while the main looper turns. */
    fun <T> run(block: suspend () -> T): T {
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.async(Dispatchers.Default) { block() }
        val deadline = System.currentTimeMillis() + 20_000
        while (!job.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // Once the 20 s deadline passes, await blocks without turning the looper. An exception
        // from the block is rethrown here.
        return runBlocking { job.await() }
    }

    /** The texts that widget [id] shows, each with its colour, once they pass [until] (or after a while). */
    fun texts(context: Context, id: Int, until: (Map<String, Int>) -> Boolean): Map<String, Int> {
        var texts = emptyMap<String, Int>()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            // The loop keeps waiting until the shadow has a view for the id.
            val view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) ?: continue
            // associate keeps the last colour when two views show the same text.
            texts = collect(view).associate { it.text.toString() to it.currentTextColor }
            if (until(texts)) break
        }
        // If until never passes, this is the last map read. It is empty if no view ever appeared.
        return texts
    }

    /** Taps widget [id] where a person would tap first: its outermost clickable view. */
    fun tap(context: Context, id: Int) {
        // Depth-first and pre-order: a view's own listener wins over its children, and earlier
        // children win over later ones.
        fun clickable(view: View): View? = view.takeIf { it.hasOnClickListeners() }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }
        // The !! throws if the id has no view or nothing in it is clickable.
        clickable(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id))!!.performClick()
        idle(Duration.ofMillis(200))
    }

    /** The app's activity that [intent] opens, and the link it carries. */
    fun opened(context: Context, intent: Intent): Pair<String, String> =
        context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name to intent.dataString!!

    private fun collect(view: View): List<TextView> = when {
        // A view that is GONE or INVISIBLE drops its whole subtree, so hidden texts never count.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
}
