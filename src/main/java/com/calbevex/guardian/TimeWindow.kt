/*
 * Describes a recurring weekly window by a set of days and start and end minutes, rejecting
 * out-of-range values at construction.
 */
package com.calbevex.guardian

/**
 * A weekly time window.
 *
 * Day numbers are Calendar day-of-week values (SUNDAY=1 … SATURDAY=7).
 * [startMin]/[endMin] are minutes since midnight. The window may END at/before
 * its START to express an overnight window.
 */
data class TimeWindow(
    val days: Set<Int>,
    val startMin: Int,
    val endMin: Int,
) {
    init {
        require(days.all { it in java.util.Calendar.SUNDAY..java.util.Calendar.SATURDAY }) { "day out of range" }
        // Example for lengthMin: start 1320 and end 120 give (1440 - 1320) + 120 = 240, and equal
        // start and end give 1440, a whole day.
        require(startMin in 0..1439 && endMin in 0..1439) { "time out of range" }
    }

    /** Length of the window in minutes (>0; overnight allowed). */
    val lengthMin: Int get() = if (endMin > startMin) endMin - startMin else (1440 - startMin) + endMin
}
