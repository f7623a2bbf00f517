/*
 * Holds one block's settings as an immutable value, with derived flags telling whether any usage
 * budget or use window applies.
 */
package com.calbevex.guardian

/**
 * A single focus block: the apps and/or websites it covers, when it is active,
 * how much of them you may use, and how you unlock.
 */
data class Block(
    val id: String,
    val name: String,
    val apps: Set<String>,
    val sites: Set<String>,
    val windows: List<TimeWindow>,
    val dailyLimitMinutes: Int?,         // null = no whole-block budget
    val dailyLimitOpens: Int?,           // null = no open-count cap
    val waitMinutes: Int,
    val textLength: Int,
    val unlockLength: UnlockLength,
    val unlockMinutes: Int,
    val strict: Boolean,
    // Per-day budget in minutes, keyed by day; entries of 0 or less count as no limit.
    val dayLimitMinutes: Map<Int, Int> = emptyMap(),
    // Window these apps may be used in, or null for none.
    val useFromMin: Int? = null,
    val useToMin: Int? = null,
) {
    /**
     * True if any budget applies: a whole-block minute or open cap, or a day entry above zero, so
     * {1: 0, 3: 30} counts but {1: 0} alone does not.
     */
    val hasLimits get() = dailyLimitMinutes != null || dailyLimitOpens != null ||
        dayLimitMinutes.values.any { it > 0 }

    /** True when both ends of the use window are set. */
    val hasUseHours get() = useFromMin != null && useToMin != null
}
