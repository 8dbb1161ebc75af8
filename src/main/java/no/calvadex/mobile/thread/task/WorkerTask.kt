package no.calvadex.mobile.thread.task

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.calvadex.mobile.data.callback.AbstractCallback
import no.calvadex.mobile.error.AppException
import no.calvadex.mobile.error.AppServerException
import no.calvadex.mobile.error.CodeException
import no.calvadex.mobile.favorites.SystemExceptionServiceManager
import no.calvadex.mobile.loader.ServerPostTrigger
import no.calvadex.mobile.util.Locales
import no.calvadex.mobile.util.Logger

// Number of network retries given to each task run.
private val retriesLeft = 3

/**
 * Entry point for suspending callers, with the same retry rules as workerTask.
 */
suspend fun <T> runTask(context: Context, task: (Context) -> T): T {
    return doTask(context, task)
}

/**
 * Sequentially executes a task.This allows to combine sequential steps of actions within this task.
 *
 * @param task The task to execute.
 * @param callback Object containing callbacks.
 */
fun <T> workerTask(callback: AbstractCallback<T>, task: (Context) -> T): Job {
    // Callbacks run on the main thread and only the task runs on IO. onStop is called once before
    // onData or any error handling.
    return GlobalScope.launch(Dispatchers.Main) {
        try {
            // Notify callback that we are about to start background processing
            callback.onStart()

            // Run in background
            val returnValue = GlobalScope.async(Dispatchers.IO) {
                // Execute our task
                runTask(callback.appContext, task)
            }.await()

            // Notify callback that we are finished with background processing
            callback.onStop()
            // Return data asynchronously to callback
            callback.onData(returnValue)
        } catch (exception: Exception) {
            // Notify callback that we are finished with background processing
            callback.onStop()

            // When offline, every failure shows loading instead of being reported as an error.
            when {
                Locales.isNetworkConnected(callback.appContext) -> {
                    when {
                        // Treat "broken pipe" errors as a loading situation
                        (exception.cause is IOException && exception.cause?.localizedMessage?.contains(
                            "broken pipe",
                            true
                        ) == true) -> callback.showLoading()

                        // Check if this is an AppException flagged as a server error
                        (exception is AppException &&
                                exception.isRetryableServerError()
                                ) -> if (exception is AppServerException) {
                            // Let the service error be handled in background
                            GlobalScope.async(Dispatchers.IO) {
                                // The service error is handled on IO and awaited, so onSystemError
                                // runs only after it finishes.
                                SystemExceptionServiceManager.handleServiceError(
                                    callback.appContext,
                                    exception
                                )
                            }.await()

                            // Notify about parsed AppServerException
                            callback.onSystemError(exception)
                        }
                        // Any other error is passed on, wrapped when it is not an AppException
                        else -> callback.onError(
                            if (exception is AppException) exception else CodeException(
                                exception, 5014
                            )
                        )
                    }
                }
                else -> callback.showLoading()
            }
        }

    }
}

private suspend fun <T> doTask(context: Context, task: (Context) -> T): T {
    return doTask(context, task, retriesLeft)
}

private suspend fun <T> doTask(context: Context, task: (Context) -> T, retries: Int): T {
    var retriesLeft = retries
    return try {
        // The count drops before each attempt and belongs to this task run only.
        // Example from 3: attempts at 2, 1 and 0, then the third failure is thrown.
        retriesLeft--
        // Run the task
        return task(context).also {
            // Start task for registering ID
            ServerPostTrigger.sendRegistrationIdAsync(context)
        }
    } catch (exception: Exception) {
        // Only AppException IO failures are retried, after a one second pause. Any other exception
        // is thrown at once.
        return if (retriesLeft > 0 && exception is AppException && exception.isIoFailure()) {
            // Retry all expected network errors
            Logger.logInfo("WorkerTask", "Network problem, retrying! Retries left: $retriesLeft")
            // Sleep a bit and try again
            delay(1000)
            doTask(context, task, retriesLeft)
        } else {
            throw exception
        }
    }
}
