/*
 * Turns exceptions into text for the user. The five known exception types map to localized string
 * resources, and every type except the network one appends the exception's own message after a
 * blank line. Any other exception, or null, has its stack trace printed and its raw text returned.
 * check rewraps an IOException as a ServerConnectionException, so calling it first routes I/O
 * failures to the server-connection message.
 */
package net.pelravio.pencilprofes.domain.util

import android.content.Context
import com.pelravio.pencilprofes.domain.R
import java.io.IOException
import net.pelravio.pencilclass.exception.DatabaseException
import net.pelravio.pencilclass.exception.NetworkConnectionException
import net.pelravio.pencilclass.exception.ServerConnectionException
import net.pelravio.pencilclass.exception.ServerResponseException
import net.pelravio.pencilclass.exception.UnexpectedException

object ErrorUtil {

    fun create(context: Context, exception: Exception?): String {
        // Example: the message "timeout" gives the suffix "\n\ntimeout", while a null exception or
        // a null or empty message gives an empty suffix.
        val append = if(exception?.message.isNullOrEmpty()) "" else "\n\n${exception?.message}"
        val message = when (exception) {
            is DatabaseException -> context.getString(R.string.exc_base_datos) + append
            is NetworkConnectionException -> context.getString(R.string.exc_necesita_conexion_internet)
            is ServerConnectionException -> context.getString(R.string.exc_sin_conexion_servidor) + append
            is ServerResponseException -> context.getString(R.string.exc_repuesta_servidor) + append
            is UnexpectedException -> context.getString(R.string.exc_inesperada) + append
            else -> {
                notify(context, exception)
                // A null exception reaches this line and yields "null" through Kotlin's
                // Any?.toString().
                return exception?.message ?: exception.toString()
            }
        }
        return message
    }

    fun notify(context: Context, exception: Exception?) { exception?.printStackTrace() }

    fun check(exception: Exception): Exception {
        val convertedException =
            if (exception is IOException) ServerConnectionException(exception.message)
            else exception
        return convertedException
    }
}
