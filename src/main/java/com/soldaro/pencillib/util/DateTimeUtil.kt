/*
 * Parses date and time strings with Joda-Time, inferring the pattern from separators and length,
 * and reformats them or measures gaps between instants. buildFormatter holds the inference that
 * all four parsers share; format repeats similar separator tests to pick which parser to call
 * before rendering the requested pattern.
 */
package com.soldaro.pencillib.util

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Minutes
import org.joda.time.Months
import org.joda.time.Seconds
import org.joda.time.Years
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateTimeUtil {
    enum class Difference {
        YEARS, MONTHS, DAYS, HOURS, MINUTES, SECONDS
    }

    fun toDate(date: String): LocalDate {
        return buildFormatter(date).parseLocalDate(date)
    }

    fun toTime(time: String): LocalTime {
        return buildFormatter(time).parseLocalTime(time)
    }

    fun toDateTime(dateTime: String): LocalDateTime {
        return buildFormatter(dateTime).parseLocalDateTime(dateTime)
    }

    fun toDateTimeZone(dateTime: String): DateTime {
        return buildFormatter(dateTime).parseDateTime(dateTime)
    }

    /**
     * Empty input returns an empty string; otherwise "25/12/2020" has only a slash and goes
     * through toDate, while "2020-12-25 10:30" takes toDateTime, and the rendered text gets its
     * first character upper-cased.
     */
    fun format(dateTime: String, format: String): String {
        return when {
            dateTime.isEmpty() -> ""
            dateTime.contains("/") && dateTime.contains(":") -> toDateTime(dateTime).toString(
                format
            )
            dateTime.contains("-") && dateTime.contains(":") -> toDateTime(dateTime).toString(
                format
            )
            // More than 8 characters, like "25122020 10:30:00", means a compact date-time; "10:30"
            // is a plain time.
            dateTime.contains(":") -> {
                if (dateTime.length > 8) toDateTime(dateTime).toString(format) else toTime(dateTime).toString(
                    format
                )
            }
            dateTime.contains("/") -> toDate(dateTime).toString(format)
            dateTime.contains("-") -> toDate(dateTime).toString(format)

            else -> toDate(dateTime).toString(format)
        }.capitalize()
    }

    /**
     * Counts whole units from initialDate to finalDate, negative when finalDate is earlier.
     */
    fun calculateDifference(initialDate: DateTime, finalDate: DateTime, type: Difference): Int {
        return when (type) {
            Difference.YEARS -> Years.yearsBetween(initialDate, finalDate).years
            Difference.MONTHS -> Months.monthsBetween(initialDate, finalDate).months
            Difference.DAYS -> Days.daysBetween(initialDate, finalDate).days
            Difference.HOURS -> Hours.hoursBetween(initialDate, finalDate).hours
            Difference.MINUTES -> Minutes.minutesBetween(initialDate, finalDate).minutes
            Difference.SECONDS -> Seconds.secondsBetween(initialDate, finalDate).seconds
        }
    }

    private fun buildFormatter(dateTime: String): DateTimeFormatter {
        val format = when {
            dateTime.contains("/") && dateTime.contains(":") -> {
                // "25/12/2020 10:30" is exactly 16 characters, so anything longer is read with
                // seconds.
                if (dateTime.length > 16) "dd/MM/yyyy HH:mm:ss" else "dd/MM/yyyy HH:mm"
            }
            dateTime.contains("-") && dateTime.contains(":") -> {
                if (dateTime.length > 16) "yyyy-MM-dd HH:mm:ss" else "yyyy-MM-dd HH:mm"
            }
            dateTime.contains(":") -> {
                when {
                    dateTime.length > 8 -> "ddMMyyyy HH:mm:ss"
                    // Counts colons by the length lost when they are removed: "10:30:00" loses 2,
                    // so it gets seconds.
                    dateTime.length - dateTime.replace(":", "").length > 1 -> "HH:mm:ss"
                    else -> "HH:mm"
                }
            }
            dateTime.contains("/") -> {
                // Nine characters or fewer, like "25/1/2020", switches to a single-digit month
                // pattern.
                if (dateTime.length > 9) "dd/MM/yyyy" else "dd/M/yyyy"
            }
            dateTime.contains("-") -> {
                if (dateTime.length > 9) "yyyy-MM-dd" else "yyyy-M-dd"
            }

            else -> "ddMMyyyy"
        }

        return DateTimeFormat.forPattern(format)
    }
}
