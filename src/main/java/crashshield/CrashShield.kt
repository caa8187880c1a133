/*
 * Keeps a process-wide set of crashed objects: handleThrowable logs a crash and adds the object,
 * and callers check isObjectCrashing before running its code.
 */
package crashshield

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/** Remembers which objects have crashed, so their code is skipped from then on instead of crashing again. */
object CrashShield {
    /**
     * Weak keys let a crashed object still be collected, and the synchronized wrapper allows
     * access from several threads.
     */
    private val crashingObjects: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    fun isObjectCrashing(o: Any): Boolean = o in crashingObjects

    fun handleThrowable(e: Throwable, o: Any) {
        Log.w("CrashShield", "Disabling ${o.javaClass.name} after a crash", e)
        crashingObjects.add(o)
    }
}
