/*
 * Tests MeasurementApi.create and the manager it returns against a fake platform
 * MeasurementManager registered as the Robolectric application's measurement system service.
 * createWithVersions sets two SdkExtensions static fields by reflection, installs a new fake and
 * then calls create, so every test must set both numbers itself. The fake answers each call with a
 * string built from its argument. That string shows which overload the manager reached and with
 * what data.
 */
package measurement

import android.adservices.measurement.DeletionRequest
import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.SourceRegistrationRequest
import android.adservices.measurement.WebSourceParams
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerParams
import android.adservices.measurement.WebTriggerRegistrationRequest
import android.app.Application
import android.net.Uri
import android.os.OutcomeReceiver
import android.os.ext.SdkExtensions
import android.view.InputEvent
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MeasurementApiTest {
    /**
     * Robolectric's application for the running test; the fake manager is registered on it as a
     * system service.
     */
    private val context: Application = RuntimeEnvironment.getApplication()

    /** The device's AdServices measurement service, which these machines lack: answers each call with its name. */
    private class DeviceMeasurementManager(context: Application) : MeasurementManager(context) {
        override fun getMeasurementApiStatus(executor: Executor, receiver: OutcomeReceiver<Int, Exception>) =
            receiver.onResult(MEASUREMENT_API_STATE_ENABLED)
        // A null receiver fails here with NullPointerException, so these checks also prove that
        // the manager always supplies one.
        override fun registerSource(source: Uri, event: InputEvent?, executor: Executor?, receiver: OutcomeReceiver<Any, Exception>?) =
            receiver!!.onResult("source $source")
        override fun registerSource(request: SourceRegistrationRequest, executor: Executor?, receiver: OutcomeReceiver<Any, Exception>?) =
            receiver!!.onResult("sources ${request.registrationUris}")
        override fun registerTrigger(trigger: Uri, executor: Executor?, receiver: OutcomeReceiver<Any, Exception>?) =
            receiver!!.onResult("trigger $trigger")
        override fun registerWebSource(request: WebSourceRegistrationRequest, executor: Executor?, receiver: OutcomeReceiver<Any, Exception>?) =
            receiver!!.onResult("web source ${request.topOriginUri}")
        override fun registerWebTrigger(request: WebTriggerRegistrationRequest, executor: Executor?, receiver: OutcomeReceiver<Any, Exception>?) =
            receiver!!.onResult("web trigger ${request.destination}")
        // Fails through onError rather than onResult, so the test can check that a reported error
        // reaches the caller as the same thrown exception.
        override fun deleteRegistrations(request: DeletionRequest, executor: Executor, receiver: OutcomeReceiver<Any, Exception>) =
            receiver.onError(IllegalStateException("deletion refused for ${request.originUris}"))
    }

    private fun createWithVersions(adServices: Int, extServices: Int): MeasurementApi? {
        // These static fields stay set for the rest of the JVM, which is why every call sets both
        // of them.
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "AD_SERVICES_EXTENSION_INT", adServices)
        ReflectionHelpers.setStaticField(SdkExtensions::class.java, "S_EXTENSION_INT", extServices)
        // A new fake is registered on each call, so context.getSystemService(MEASUREMENT_SERVICE)
        // returns it when create runs.
        shadowOf(context).setSystemService(MeasurementManager.MEASUREMENT_SERVICE, DeviceMeasurementManager(context))
        return MeasurementApi.create(context)
    }

    @Test
    fun createPicksTheManagerByVersion() {
        // The three cases show both boundaries. Lowering only the first number from 5 to 4
        // switches from the system manager to the extension manager. Then lowering the second
        // number from 9 to 8 leaves no manager at all.
        assertTrue(createWithVersions(5, 9) is SystemMeasurementManager)
        assertTrue(createWithVersions(4, 9) is ExtensionMeasurementManager)
        assertNull(createWithVersions(4, 8))
    }

    @Test
    fun managerForwardsEveryCallAndItsOutcome() = runBlocking<Unit> {
        // The pair (0, 9) takes the same path as (4, 9) above; the !! fails the test if create
        // returns null.
        val api = createWithVersions(0, 9)!!
        val uri = Uri.parse("https://ad.example/r")
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, api.getMeasurementApiStatus())
        // A null InputEvent is passed straight through; the fake puts only the URI in its answer.
        assertEquals("source $uri", api.registerSource(uri, null))
        assertEquals("trigger $uri", api.registerTrigger(TriggerRequest(uri)))
        assertEquals("web trigger $uri", api.registerWebTrigger(WebTriggerRequest(listOf(WebTriggerParams.Builder(uri).build()), uri)))
        val webSource = WebSourceRequest(listOf(WebSourceParams.Builder(uri).build()), uri, webDestination = uri)
        assertEquals("web source $uri", api.registerWebSource(webSource))
        // Only the fake's SourceRegistrationRequest overload answers with "sources", so this shows
        // the URI list is wrapped in that request.
        assertEquals("sources [$uri]", api.registerWebSources(WebSourcesRequest(listOf(uri))))
        // assertThrows takes an ordinary block, so the suspend call needs its own runBlocking
        // inside it.
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { api.deleteRegistrations(uri) } }
        assertEquals("deletion refused for [$uri]", error.message)
    }
}
