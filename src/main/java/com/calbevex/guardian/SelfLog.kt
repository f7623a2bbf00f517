/*
 * Keeps an audit trail of enforcement events as one newline-joined string in private
 * SharedPreferences. add stamps each event to the minute, puts it first and keeps only the newest
 * MAX lines, while read returns the stored text unchanged.
 */
package com.calbevex.guardian

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Append-only enforcement audit log kept in SharedPreferences. Newest first, capped.
 */
object SelfLog {
    private const val PREFS = "lbr8_selflog"
    private const val KEY = "entries"
    private const val MAX = 500
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    fun add(ctx: Context, event: String) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val line = "${fmt.format(Date())}  $event"
        // Blank pieces are dropped, so an empty store yields no entries rather than one empty
        // line.
        val existing = (sp.getString(KEY, "") ?: "").split("\n").filter { it.isNotBlank() }
        val next = (listOf(line) + existing).take(MAX).joinToString("\n")
        sp.edit().putString(KEY, next).apply()
    }

    fun read(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
}
