/*
 * Formats a minute count; for example, 150 gives h=2 and m=30, producing "2h 30m".
 */
package com.calbevex.guardian

/** Formats minutes as "25 min", "2h" or "2h 30m". */
private fun fmt(min: Long): String {
    val h = min / 60
    val m = min % 60
    return if (h == 0L) "$min min" else if (m == 0L) "${h}h" else "${h}h ${m}m"
}
