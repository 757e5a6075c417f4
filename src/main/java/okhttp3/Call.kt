/*
 * Turns OkHttp's callback-based Call into a suspend function that resumes with the Response or
 * throws the IOException, and cancels the call when the coroutine is cancelled.
 */
package okhttp3

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun Call.await(): Response {
    return suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation is closed here, since no caller will
                // ever receive it to close it.
                if (!continuation.isCancelled)
                    continuation.resume(response)
                else
                    response.close()
            }

            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled)
                    continuation.resumeWithException(e)
            }
        })

        continuation.invokeOnCancellation {
            try {
                cancel()
            } catch (ex: Throwable) {
                //Ignore cancel exception
            }
        }
    }
}
