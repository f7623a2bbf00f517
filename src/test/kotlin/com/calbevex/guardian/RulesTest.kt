/*
 * Covers the rules behind blocks and the shipped policy with fixed inputs. BlockRules decides
 * whether a moment falls inside a block's windows and how long until that changes, totals
 * foreground time and openings from usage events, and judges limits, loosenings, problems and
 * domains. Policy parses the bundled policy and compares variants made with copy. Each block test
 * builds a Block through the local block helper, with every rule off except the ones it checks.
 */
package com.calbevex.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

class RulesTest {
    /**
     * Builds a Block for the single app a.app with every rule off by default, so each test turns
     * on only what it checks. The positional 5, 10, UnlockLength.FIXED and 15 fill constructor
     * slots these tests never vary; later tests reach waitMinutes and dailyLimitMinutes by name
     * through copy.
     */
    private fun block(windows: List<TimeWindow> = emptyList(), limit: Int? = null, opens: Int? = null,
                      days: Map<Int, Int> = emptyMap(), strict: Boolean = false, from: Int? = null, to: Int? = null) =
        Block("b", "B", setOf("a.app"), emptySet(), windows, limit, opens, 5, 10, UnlockLength.FIXED, 15, strict, days, from, to)

    @Test
    fun windowsAcrossMidnightAndSundayWrapToMonday() {
        // Times are minutes from midnight. An end below the start makes the window run past
        // midnight into the next day, and the test expects day 7 to carry over into the Monday
        // that follows.
        val night = listOf(TimeWindow(setOf(7), 22 * 60, 7 * 60))  // Sun 22:00 → Mon 07:00
        // 06:59 is one minute before the window's 07:00 end. So inWindow is true now and false a
        // minute later, and minutesUntilFlip returns 1.
        val mon = LocalDateTime.of(2026, 12, 21, 6, 59)              // a Monday
        assertTrue(BlockRules.inWindow(night, mon))
        assertFalse(BlockRules.inWindow(night, mon.plusMinutes(1)))
        assertEquals(1, BlockRules.minutesUntilFlip(night, mon))
        // A window on all seven days whose start equals its end never changes state, so there is
        // no flip to count and the result is null.
        assertNull(BlockRules.minutesUntilFlip(listOf(TimeWindow((1..7).toSet(), 0, 0)), mon))
        // Usable hours block the rest of each day; a zero-minute day blocks all of it.
        val usable = block(from = 8 * 60, to = 22 * 60, days = mapOf(2 to 0))
        assertTrue(BlockRules.inWindow(BlockRules.effectiveWindows(usable), mon.withHour(23)))
        assertFalse(BlockRules.inWindow(BlockRules.effectiveWindows(usable), mon.withHour(12)))
        // mon.plusDays(1) is Tuesday, day 2 in this numbering. Its zero-minute entry in days makes
        // effectiveWindows block noon there, while Monday noon lies inside the 08:00–22:00 usable
        // hours.
        assertTrue(BlockRules.inWindow(BlockRules.effectiveWindows(usable), mon.plusDays(1).withHour(12)))
    }

    @Test
    fun limitsCountTimeAndOpenings() {
        // Each event holds a package, whether it came to the front, and a time in milliseconds.
        // a.app is in front from 0 to 100 and again from 150, b.app takes the front at 200, and
        // a.app comes back at 300.
        val events = listOf(
            BlockRules.UsageEvent("a.app", true, 0), BlockRules.UsageEvent("a.app", false, 100),
            BlockRules.UsageEvent("a.app", true, 150), BlockRules.UsageEvent("b.app", true, 200),
            BlockRules.UsageEvent("a.app", true, 300))
        // At 60 300 ms, a.app has 0→100, 150→200 (ended when b.app comes to the front) and 300→60
        // 300, so 100 + 50 + 60 000 = 60 150 ms. That is just over one minute, and a.app is left
        // in front.
        val u = BlockRules.usage(events, 60_300)
        assertEquals(mapOf("a.app" to 2, "b.app" to 1), u.opens)
        assertEquals(60_150L, u.ms["a.app"])
        assertEquals("a.app", u.foreground)
        // 60 150 ms passes a 1-minute limit but not a 2-minute one.
        assertTrue(BlockRules.limitReached(block(limit = 1), u, 1))
        assertFalse(BlockRules.limitReached(block(limit = 2), u, 1))
        assertFalse(BlockRules.limitReached(block(opens = 2), u, 1))  // second opening still in front
        // A cap of one opening is reached by a.app's two counted openings.
        assertTrue(BlockRules.limitReached(block(opens = 1), u, 1))
        // A zero-minute entry for the day passed as the last argument (3) counts as reached, with
        // no general limit or opening cap set.
        assertTrue(BlockRules.limitReached(block(days = mapOf(3 to 0)), u, 3))
    }

    @Test
    fun looseningsAndProblems() {
        // The baseline block has a Monday 09:00–10:00 window, a 30-minute daily limit and strict
        // mode.
        val old = block(listOf(TimeWindow(setOf(1), 540, 600)), limit = 30, strict = true)
        // Setting waitMinutes to 10 and lowering the daily limit to 20 produces no loosening
        // message.
        assertEquals(emptyList<String>(), BlockRules.looseningsIn(old, old.copy(waitMinutes = 10, dailyLimitMinutes = 20)))
        assertEquals(listOf("fewer blocked hours", "strict mode turned off"),
            BlockRules.looseningsIn(old, old.copy(windows = listOf(TimeWindow(setOf(1), 540, 590)), strict = false)))
        // The Tuesday value of 45 is compared against the 30-minute general limit, which stands
        // for every day without its own entry.
        assertTrue(BlockRules.looseningsIn(old, old.copy(dayLimitMinutes = mapOf(2 to 45))).contains("Tue time limit raised (30 → 45)"))
        val always = block(listOf(TimeWindow((1..7).toSet(), 0, 0)), strict = true)
        // A strict block that blocks every minute of the week yields exactly one problem.
        assertTrue(BlockRules.problems(always).single().startsWith("A strict block needs"))
        // Setting only the start of the usable hours is reported as a problem.
        assertEquals(listOf("Set both ends of the usable hours."), BlockRules.problems(block(limit = 5, from = 60)))
        assertEquals("example.com", BlockRules.normaliseDomain("https://www.Example.com/path?q"))
        assertNull(BlockRules.normaliseDomain("not a site"))
    }

    /**
     * The bundled policy is never changed by these tests. Each variant is a copy.
     */
    private val base = Policy.current

    @Test
    fun shippedPolicyParsesAndIsSane() {
        // 2880 minutes is the 48h that appears in the weakening message below.
        assertEquals(2880L, base.teardownDelayMinutes)
        assertEquals(emptyList<String>(), base.sanityProblems())
        assertTrue(Policy.TRAP_RESTRICTIONS.none { it in base.baselineRestrictions })
        val text = javaClass.classLoader!!.getResource(Policy.ENTRY)!!.readText()
        // Removing the blockLoosenDelayMinutes entry, with its trailing comma, from the raw
        // resource text checks that parse falls back to 1440 minutes for a missing field.
        assertEquals(1440L, Policy.parse(text.replace(Regex("\"blockLoosenDelayMinutes\": \\d+,"), "")).blockLoosenDelayMinutes)
    }

    @Test
    fun policyWeakeningsTighteningsAndSanity() {
        val weaker = base.copy(teardownDelayMinutes = 60, coreAllowlist = base.coreAllowlist + "x.app",
            chromeUrlBlocklist = base.chromeUrlBlocklist + "a.com")
        // The 60-minute delay is written as 1h. The added blocked site is a tightening, so it
        // appears only in tighteningsIn.
        assertEquals(listOf("Teardown delay shortened (48h → 1h)", "Allowed app added: x.app"), base.weakeningsIn(weaker))
        assertEquals(listOf("+1 blocked site(s)"), base.tighteningsIn(weaker))
        val stricter = base.copy(lockdownRestrictions = base.lockdownRestrictions + "no_usb_file_transfer",
            baselineRestrictions = base.baselineRestrictions + "no_sms")
        assertEquals(emptyList<String>(), base.weakeningsIn(stricter))
        // One lockdown and one baseline restriction added are counted together as two.
        assertEquals(listOf("+2 restriction(s)"), base.tighteningsIn(stricter))
        // Two changes are made here: the baseline restrictions become only no_safe_boot, and the
        // promotion delay is set one minute past 43 200 minutes (30 days). The test expects two
        // sanity problems in all.
        val insane = base.copy(baselineRestrictions = setOf("no_safe_boot"), promoteDelayMinutes = 43_201)
        assertEquals(2, insane.sanityProblems().size)
    }
}
