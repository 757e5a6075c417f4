/*
 * Logs each OkHttp request and response at debug level under the Interceptor tag and times the
 * round trip. intercept first logs the URL, connection and headers, passes the request down the
 * chain, and then logs the response headers and elapsed time. It then reads the whole response
 * body into memory, logs it, and returns a rebuilt response that carries the same text and content
 * type.
 */
package com.soldaro.pencillib.common

import android.util.Log
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

class HttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val startNs = System.nanoTime()
        val request = chain.request()

        var headerString = String.format(
            "Sending request %s on %s%n%s",
            request.url,
            chain.connection(),
            request.headers
        )

        // Only DELETE, PUT, POST and PATCH add the body to the log, and lowercasing makes the
        // check case-insensitive; any other method logs headers only.
        when (request.method.lowercase(Locale.getDefault())) {
            "delete" -> headerString = "\n$headerString\n${bodyToString(request)}"
            "put" -> headerString = "\n$headerString\n${bodyToString(request)}"
            "post" -> headerString = "\n$headerString\n${bodyToString(request)}"
            "patch" -> headerString = "\n$headerString\n${bodyToString(request)}"
        }

        val requestLog = "Request\n$headerString"
        Log.d("Interceptor", requestLog)

        val response = chain.proceed(request)
        // Nanoseconds divided by 1e6 give fractional milliseconds, so 2,500,000 ns prints as
        // 2.5ms. The start was taken before the request was logged, so that logging time is
        // included.
        val elapsedTimeMs = (System.nanoTime() - startNs) / 1e6

        val body = response.body
        headerString = String.format(
            Locale.getDefault(),
            "Received response for %s in %.1fms%n%s",
            response.request.url,
            elapsedTimeMs,
            response.headers
        )
        val responseString = body?.string() ?: ""
        val responseLog = "Response\n$headerString\n$responseString\n"
        Log.d("Interceptor", responseLog)

        // The body can only be read once, so a fresh one is built from the logged text
        return response.newBuilder()
            .body(responseString.toResponseBody(body?.contentType()))
            .build()
    }

    private fun bodyToString(request: Request): String = try {
        // A request without a body leaves the buffer empty and yields an empty string, and a write
        // failure returns the exception message instead of throwing.
        val copy = request.newBuilder().build()
        val buffer = Buffer()
        copy.body?.writeTo(buffer)
        buffer.readUtf8()
    } catch (e: IOException) {
        e.message ?: e.toString()
    }
}
