/*
 * Flattens every schedule into a minute-of-week array of 10,080 slots, and the window queries,
 * validation and loosening checks all compare these arrays minute by minute. effectiveWindows is
 * the one place that turns usable hours and zero-minute day limits into extra windows, so
 * problems, looseningsIn and the evaluator all use the same schedule. usage folds resume/pause
 * events into per-package totals, and limitReached checks those totals against a block's limits.
 */
package com.calbevex.guardian

import java.time.LocalDate
import java.time.LocalDateTime

/**
 * All pure logic about blocks: schedules, what's loosened, usage accounting,
 * domain normalisation.
 */
object BlockRules {
    const val MAX_TEXT_LENGTH = 500
    const val MAX_UNLOCK_MINUTES = 1440
    const val MAX_WAIT_MINUTES = 1440
    /**
     * 7 × 1440 = 10080 minutes, and every coverage array has this size.
     */
    const val WEEK = 1440 * 7
    /**
     * Indexed by day - 1, since days here run from 1 = Mon to 7 = Sun.
     */
    private val DAY = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /** Minute-of-week index, Monday 00:00 = 0. `t.dayOfWeek.value` is 1=Mon..7=Sun. */
    fun weekIndex(t: LocalDateTime): Int =
        (t.dayOfWeek.value - 1) * 1440 + t.hour * 60 + t.minute

    /** One boolean per minute of the week, covering every window's union. */
    fun coverage(windows: List<TimeWindow>): BooleanArray {
        val w = BooleanArray(WEEK)
        for (win in windows) {
            for (day in win.days) {
                val start = (day - 1) * 1440 + win.startMin
                // A Sun 22:00 start is slot 9960. With 540 minutes, the modulo marks 9960..10079
                // and then 0..419, so Monday stays covered until 07:00.
                for (i in 0 until win.lengthMin) w[(start + i) % WEEK] = true
            }
        }
        return w
    }

    /**
     * The windows the evaluator actually enforces: the stored ones, plus the
     * complement of the usable hours when they are set, plus one all-day
     * window on every day whose time limit is 0.
     */
    fun effectiveWindows(b: Block): List<TimeWindow> {
        val windows = b.windows.toMutableList()
        if (b.hasUseHours && b.useFromMin != b.useToMin) {
            // Usable hours become a blocked window from useToMin round to useFromMin on every day.
            // Usable hours of 08:00–22:00 give a start of 1320 and an end of 480, crossing
            // midnight.
            windows += TimeWindow((1..7).toSet(), b.useToMin!!, b.useFromMin!!)
        }
        // Only days whose resolved limit is exactly 0 get the 0-to-0 window, which describe shows
        // as all day. A null or positive limit adds nothing.
        val noUseDays = (1..7).filter { minutesOn(b, it) == 0 }.toSet()
        if (noUseDays.isNotEmpty()) windows += TimeWindow(noUseDays, 0, 0)
        return windows
    }

    /** Minutes for a day of week: the day's own limit, else the daily limit, else none. */
    fun minutesOn(b: Block, day: Int): Int? = b.dayLimitMinutes[day] ?: b.dailyLimitMinutes

    /** Is [t] inside [windows]? */
    fun inWindow(windows: List<TimeWindow>, t: LocalDateTime): Boolean =
        windows.isNotEmpty() && coverage(windows)[weekIndex(t)]

    /** Minutes until [windows] next change on/off state at [t], or null if they never do
     *  (empty list, or covers all day every day). A change scheduled at the next
     *  minute is 1, not 0. */
    fun minutesUntilFlip(windows: List<TimeWindow>, t: LocalDateTime): Int? {
        val c = coverage(windows)
        val now = weekIndex(t)
        val current = c[now]
        // At Mon 09:58, inside a window ending at 10:00, slot 09:59 still matches and slot 10:00
        // differs, so the result is 2. Only a uniform week reaches null, either all on or all off
        // as with no windows.
        for (i in 1 until WEEK) if (c[(now + i) % WEEK] != current) return i
        return null
    }

    /** True only when the strict lock truly never ends — covers every minute
     *  of the week. */
    fun neverEnds(windows: List<TimeWindow>): Boolean =
        windows.isNotEmpty() && coverage(windows).all { it }

    /** "tiktok.com", "www.tiktok.com/foryou" → "tiktok.com"; null if it isn't a domain. */
    fun normaliseDomain(raw: String): String? {
        val host = raw.trim().lowercase()
            .substringAfter("://").substringBefore('/').substringBefore('?')
            .substringBefore('#').substringAfter('@').substringBefore(':')
            .removePrefix("*.").removePrefix("www.").trimEnd('.')
        return host.takeIf { it.matches(Regex("^([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{1,62}$")) }
    }

    /** Everything wrong with a block as the editor submitted it; empty = valid. */
    fun problems(b: Block): List<String> = buildList {
        if (b.name.isBlank()) add("Give the block a name.")
        if (b.apps.isEmpty() && b.sites.isEmpty()) add("Add at least one app or website.")
        if (effectiveWindows(b).isEmpty() && !b.hasLimits) add("Add a time window or a daily limit.")
        if (b.windows.any { it.days.isEmpty() }) add("Every time window needs at least one day.")
        // The shared daily limit must be positive. Per-day limits may be 0, which effectiveWindows
        // turns into an all-day block.
        if (b.dailyLimitMinutes?.let { it !in 1..1439 } == true) add("Daily time limit must be 1–1439 minutes.")
        if (b.dayLimitMinutes.any { (d, m) -> d !in 1..7 || m !in 0..1439 }) add("Each day's time limit must be 0–1439 minutes.")
        // Setting only one end gives the same message as an end outside 0–1439. Equality is
        // checked only once both of those pass.
        if ((b.useFromMin == null) != (b.useToMin == null)) add("Set both ends of the usable hours.")
        else if (listOfNotNull(b.useFromMin, b.useToMin).any { it !in 0..1439 }) add("Set both ends of the usable hours.")
        else if (b.hasUseHours && b.useFromMin == b.useToMin) add("Usable hours need different start and end times.")
        if (b.dailyLimitOpens?.let { it !in 1..999 } == true) add("Daily opens limit must be 1–999.")
        if (b.waitMinutes !in 0..MAX_WAIT_MINUTES) add("Unlock wait must be 0–1440 minutes.")
        if (b.textLength !in 0..MAX_TEXT_LENGTH) add("Typing length must be 0–500 characters.")
        if (b.unlockMinutes !in 1..MAX_UNLOCK_MINUTES) add("Unlock length must be 1–1440 minutes.")
        // Checked on the effective schedule, so usable hours or zero-minute days that together
        // fill the week are rejected too.
        if (b.strict && neverEnds(effectiveWindows(b))) add(
            "A strict block needs some time each week when it's off — otherwise it could never be edited or removed."
        )
    }

    /** Each way this edit loosens the block. */
    fun looseningsIn(old: Block, new: Block): List<String> = buildList {
        val appsCut = old.apps - new.apps
        if (appsCut.isNotEmpty()) add("${appsCut.size} app(s) removed")
        val sitesCut = old.sites - new.sites
        if (sitesCut.isNotEmpty()) add("site(s) removed: " + sitesCut.sorted().joinToString())
        val before = coverage(effectiveWindows(old))
        val after = coverage(effectiveWindows(new))
        // Compared per minute, so moving a window counts as loosening even if the total blocked
        // time grows.
        if ((0 until WEEK).any { before[it] && !after[it] }) add("fewer blocked hours")
        val dayAbbrev = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        for (d in 1..7) { // a per-day limit loosens when its minutes rise or it's removed
            // Resolved per day: replacing a daily limit of 60 with only a Tue limit of 90 reports
            // Tue raised (60 → 90) and the six other days removed.
            val was = minutesOn(old, d)
            val now = minutesOn(new, d)
            if (was != null && (now == null || now > was)) add(
                "${dayAbbrev[d - 1]} time limit ${if (now == null) "removed" else "raised ($was → $now)"}"
            )
        }
        val opensWas = old.dailyLimitOpens
        val opensNow = new.dailyLimitOpens
        if (opensWas != null && (opensNow == null || opensNow > opensWas))
            add("daily opens limit ${if (opensNow == null) "removed" else "raised ($opensWas → $opensNow)"}")
        // Only the looser direction counts for wait, typing and unlock length; stricter changes
        // add nothing.
        if (new.waitMinutes < old.waitMinutes) add("unlock wait shortened (${old.waitMinutes} → ${new.waitMinutes} min)")
        if (new.textLength < old.textLength) add("typing shortened (${old.textLength} → ${new.textLength} characters)")
        if (new.unlockMinutes > old.unlockMinutes) add("unlocks last longer (${old.unlockMinutes} → ${new.unlockMinutes} min)")
        if (old.strict && !new.strict) add("strict mode turned off")
    }

    /** A usage event: [pkg] was resumed or paused at [time]. */
    data class UsageEvent(val pkg: String, val resumed: Boolean, val time: Long)

    /** Usage totals: foreground ms and foreground-app openings per package
     *  (an opening = gaining foreground from a different package). */
    data class Usage(val ms: Map<String, Long>, val opens: Map<String, Int>, val foreground: String?)

    /** Fold resume/pause events into per-package foreground time and openings.
     *  An app still in the foreground gets time up to `now`. */
    fun usage(events: List<UsageEvent>, now: Long): Usage {
        val ms = HashMap<String, Long>()
        val opens = HashMap<String, Int>()
        // Only positive spans are recorded, so a package never gets an empty entry.
        fun add(pkg: String, span: Long) {
            if (span > 0) ms[pkg] = (ms[pkg] ?: 0L) + span
        }
        /**
         * last is the app that most recently left the front. It tells a new opening apart from a
         * return to the same app.
         */
        var fg: String? = null
        var since = 0L
        var last: String? = null
        for (e in events.sortedBy { it.time }) {
            when {
                e.resumed -> {
                    if (fg != e.pkg) {
                        if (fg != null) { add(fg, e.time - since); last = fg }
                        // A pause at 100 and then a resume of the same app at 150 stays one
                        // opening, and the 50 ms between them adds no time.
                        if (last != e.pkg) opens[e.pkg] = (opens[e.pkg] ?: 0) + 1
                        fg = e.pkg; since = e.time
                    }
                }
                e.pkg == fg -> { add(e.pkg, e.time - since); last = e.pkg; fg = null }
            }
        }
        /**
         * The open span runs up to now while fg stays set, so callers still see which app is in
         * front.
         */
        if (fg != null) add(fg, now - since)
        return Usage(ms, opens, fg)
    }

    /** Has [b] reached its daily time or opens limit? */
    fun limitReached(b: Block, u: Usage, day: Int = LocalDate.now().dayOfWeek.value): Boolean {
        // Only the block's apps count, summed across them. A limit of 0 is always reached, since 0
        // ≥ 0.
        minutesOn(b, day)?.let { minutes ->
            if (b.apps.sumOf { u.ms[it] ?: 0L } >= minutes.toLong() * 60_000) return true
        }
        b.dailyLimitOpens?.let { opens ->
            val n = b.apps.sumOf { u.opens[it] ?: 0 }
            // With a limit of 3, the third opening may go on while that app is in front. The limit
            // counts as reached once no app of the block is in front, or once a fourth opening
            // comes.
            if (n > opens || (n >= opens && u.foreground !in b.apps)) return true
        }
        return false
    }

    /**
     * 90 → "01:30", 1439 → "23:59".
     */
    fun hhmm(min: Int): String = "%02d:%02d".format(min / 60, min % 60)

    /**
     * The days part of a schedule line, readable at a glance: every day is
     * "Every day", Mon–Fri and Sat–Sun get names, other contiguous runs of 3+
     * collapse to a range, and the rest list out.
     */
    fun describeDays(days: Set<Int>): String {
        val d = days.sorted()
        return when {
            d.size == 7 -> "Every day"
            d == listOf(1, 2, 3, 4, 5) -> "Mon–Fri"
            d == listOf(6, 7) -> "Weekends"
            // Sorted distinct days with no gap satisfy last − first = size − 1, so {3,4,5} gives
            // "Wed–Fri". {1,3,5} lists out, and so do runs of two such as {1,2}.
            d.isNotEmpty() && d.last() - d.first() == d.size - 1 && d.size > 2 ->
                "${DAY[d.first() - 1]}–${DAY[d.last() - 1]}"
            else -> d.joinToString(", ") { DAY[it - 1] }
        }
    }

    /** "Mon–Fri 22:00–07:00 (next day)", "Weekends 00:00–23:59", "Tue 09:00–12:00". */
    fun describe(w: TimeWindow): String =
        if (w.startMin == w.endMin) "${describeDays(w.days)}, all day from ${hhmm(w.startMin)}"
        else "${describeDays(w.days)} ${hhmm(w.startMin)}–${hhmm(w.endMin)}" +
            if (w.endMin < w.startMin) " (next day)" else ""

    /** Short description of how the block unlocks. */
    fun describeChallenge(b: Block): String {
        if (b.strict) return "Strict: can't be unlocked while on"
        val steps = buildList {
            if (b.waitMinutes > 0) add("wait ${b.waitMinutes} min")
            if (b.textLength > 0) add("type ${b.textLength} random characters")
        }
        // A wait of 10 and a typing length of 50 give "To unlock: wait 10 min, then type 50 random
        // characters".
        val action = if (steps.isEmpty()) "Unlock straight away" else "To unlock: " + steps.joinToString(", then ")
        // Only FIXED promises the exact duration. Any other unlockLength shows the duration as a
        // cap, and the user picks a length up to it.
        val grant = if (b.unlockLength == UnlockLength.FIXED) "for ${b.unlockMinutes} min" else "for up to ${b.unlockMinutes} min (you choose)"
        return "$action — $grant"
    }
}
