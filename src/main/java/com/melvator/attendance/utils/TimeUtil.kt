/*
 * Formats the current date in two ways: with the local day and month names from the arrays for
 * display, and as yyyy-MM-dd for the API. Every format goes through Locale.US, so the digits are
 * always Western.
 */
package com.melvator.attendance.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeUtil {
    private val days = arrayOf("Minggu", "Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu")
    private val months = arrayOf("Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
        "Agustus", "September", "Oktober", "November", "Desember")

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes the array, which starts at
     * Sunday's name.
     */
    fun getDay(): String = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]

    /**
     * The pattern "d" has no leading zero (5, not 05), while timeNowM's "MM" keeps one.
     */
    fun timeNowD(): String = format("d")

    fun timeNowM(): String = format("MM")

    fun timeNowY(): String = format("yyyy")

    /**
     * month is 1-based, so 1 gives the first name; 0 or 13 throws ArrayIndexOutOfBoundsException.
     */
    fun getMonth(month: Int): String = months[month - 1]

    /** Today as the API takes it. */
    fun dateNow(): String = format("yyyy-MM-dd")

    /**
     * Each call builds its own formatter and reads the clock once.
     */
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).format(Date())
}
