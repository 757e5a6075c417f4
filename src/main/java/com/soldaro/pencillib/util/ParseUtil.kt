/*
 * Converts any value to a primitive or string by trimming its toString() text, treating null or
 * blank text as zero or empty, plus Boolean and Byte conversions.
 */
package com.soldaro.pencillib.util

object ParseUtil {
    fun toShort(value: Any?): Short {
        val valueTrim = value?.toString()?.trim() ?: ""

        // Non-blank text that is not a valid number or is out of range, such as "12a" or "40000",
        // throws NumberFormatException.
        return if (valueTrim.isNotEmpty()) valueTrim.toShort() else 0
    }

    fun toInt(value: Any?): Int {
        val valueTrim = value?.toString()?.trim() ?: ""

        return if (valueTrim.isNotEmpty()) valueTrim.toInt() else 0
    }

    fun toLong(value: Any?): Long {
        val valueTrim = value?.toString()?.trim() ?: ""

        return if (valueTrim.isNotEmpty()) valueTrim.toLong() else 0
    }

    fun toFloat(value: Any?): Float {
        val valueTrim = value?.toString()?.trim() ?: ""

        return if (valueTrim.isNotEmpty()) valueTrim.toFloat() else 0F
    }

    fun toDouble(value: Any?): Double {
        val valueTrim = value?.toString()?.trim() ?: ""

        return if (valueTrim.isNotEmpty()) valueTrim.toDouble() else 0.0
    }

    fun toChar(value: Any?): Char {
        val valueTrim = value?.toString()?.trim() ?: ""

        // No blank fallback here: null or blank input makes the index throw; "  ab" yields 'a'.
        return valueTrim[0]
    }

    fun toString(value: Any?): String {
        val valueTrim = value?.toString()?.trim() ?: ""

        return valueTrim
    }

    fun toString(value: Any?, isNull: Boolean = false): String? {
        val valueTrim = value?.toString()?.trim() ?: ""

        // Blank text becomes null only when isNull is true, so toString("  ", true) is null.
        return if (valueTrim.isNotEmpty()) {
            valueTrim
        } else if (isNull) {
            null
        } else ""
    }

    /**
     * Any non-zero byte, including negatives, is true.
     */
    fun toBoolean(value: Byte): Boolean = (value != 0.toByte())

    fun toByte(value: Boolean): Byte = (if (value) 1 else 0).toByte()
}
