/*
 * Adapts the callback-based platform measurement API to suspend functions. Each override first
 * builds the platform request from the app's request type where one is needed, then passes the
 * platform call to outcome. outcome suspends until the platform's OutcomeReceiver fires: a result
 * resumes the coroutine and is returned as Any, and an error is rethrown from the suspend call, so
 * every override either returns or throws.
 */
package measurement

import android.adservices.measurement.DeletionRequest
import android.adservices.measurement.MeasurementManager
import android.adservices.measurement.SourceRegistrationRequest
import android.adservices.measurement.WebSourceRegistrationRequest
import android.adservices.measurement.WebTriggerRegistrationRequest
import android.net.Uri
import android.os.OutcomeReceiver
import android.view.InputEvent
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Forwards each call to the platform [MeasurementManager] and returns its outcome, or throws the error it
 * reports.
 */
internal abstract class BaseMeasurementManager(
    private val platformMeasurementManager: MeasurementManager,
) : MeasurementApi() {

    /**
     * The status arrives as an Int and is returned boxed as Any.
     */
    override suspend fun getMeasurementApiStatus(): Any =
        outcome<Int> { executor, receiver ->
            platformMeasurementManager.getMeasurementApiStatus(executor, receiver)
        }

    override suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?): Any =
        outcome<Any> { executor, receiver ->
            platformMeasurementManager.registerSource(attributionSource, inputEvent, executor, receiver)
        }

    override suspend fun registerTrigger(request: TriggerRequest): Any =
        outcome<Any> { executor, receiver ->
            platformMeasurementManager.registerTrigger(request.trigger, executor, receiver)
        }

    override suspend fun registerWebTrigger(request: WebTriggerRequest): Any {
        // The params list and the destination go to the builder's constructor as they are.
        val platformRequest = WebTriggerRegistrationRequest.Builder(request.webTriggerParams, request.destination).build()
        return outcome<Any> { executor, receiver ->
            platformMeasurementManager.registerWebTrigger(platformRequest, executor, receiver)
        }
    }

    override suspend fun registerWebSource(request: WebSourceRequest): Any {
        // The input event and both destinations are passed to the builder even when they are null.
        val platformRequest = WebSourceRegistrationRequest.Builder(request.webSourceParams, request.topOriginUri)
            .setInputEvent(request.inputEvent)
            .setAppDestination(request.appDestination)
            .setWebDestination(request.webDestination)
            .build()
        return outcome<Any> { executor, receiver ->
            platformMeasurementManager.registerWebSource(platformRequest, executor, receiver)
        }
    }

    override suspend fun registerWebSources(request: WebSourcesRequest): Any {
        // The registration URIs are wrapped in a SourceRegistrationRequest and sent through the
        // registerSource overload that takes one.
        val platformRequest = SourceRegistrationRequest.Builder(request.registrationUris)
            .setInputEvent(request.inputEvent)
            .build()
        return outcome<Any> { executor, receiver ->
            platformMeasurementManager.registerSource(platformRequest, executor, receiver)
        }
    }

    override suspend fun deleteRegistrations(deletionRequest: Uri): Any {
        // Deletion covers only the one origin URI; every other builder field keeps its default.
        val platformRequest = DeletionRequest.Builder().setOriginUris(listOf(deletionRequest)).build()
        return outcome<Any> { executor, receiver ->
            platformMeasurementManager.deleteRegistrations(platformRequest, executor, receiver)
        }
    }

    /** Runs [call] with a receiver that resumes with the platform's result or throws its error. */
    private suspend fun <T : Any> outcome(call: (Executor, OutcomeReceiver<T, Exception>) -> Unit): Any =
        suspendCancellableCoroutine { continuation ->
            call(Runnable::run, object : OutcomeReceiver<T, Exception> {
                // The executor Runnable::run calls this receiver directly on whatever thread the
                // platform delivers from; resume then continues the caller in its own context.
                override fun onResult(result: T) = continuation.resume(result)

                // The exception is rethrown to the caller; if the coroutine was already cancelled,
                // the resume is ignored.
                override fun onError(error: Exception) = continuation.resumeWithException(error)
            })
        }
}
