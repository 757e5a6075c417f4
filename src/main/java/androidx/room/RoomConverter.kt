/*
 * Converts Booleans, Dates and string lists to and from text. Dates use the yyyy-MM-dd HH:mm:ss
 * pattern in the default locale, and lists are joined by commas.
 */
package androidx.room

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RoomConverter {

    fun toText(value: Boolean): String = value.toString()

    fun toBoolean(text: String): Boolean = text.toBoolean()

    fun toText(value: Date): String =
        SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(value)

    fun toDate(text: String): Date =
        SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(text) ?: Date()

    fun toText(list: List<String>): String = list.joinToString(",")

    /**
     * Splitting an empty string gives a list holding one empty string, not an empty list.
     */
    fun toList(text: String): List<String> = text.split(",").map { it }

    companion object {
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
