/*
 * Turns the owner's stored blocks into a set of suspended apps and blocked sites, and pushes that
 * set to the device when it changes. Every entry point ends up at tick, which runs in order: apply
 * pending edits that are due, work out each block's Status, record which blocks switched on or
 * off, and compare the result with what was last applied. Edits that loosen a block, and deletes,
 * are not applied at once: they are stored as pending edits with a due time, and a later tick
 * applies them. Unlocks are stored as a pause window that status reads and tick clears once it
 * ends. Today's foreground usage feeds daily limits, and usage that can't be read counts as the
 * limit being reached.
 */
package com.calbevex.guardian

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Applies the blocks the owner set up: works out which are on now, which apps and
 * sites they cover, and pushes any change to the device. Also handles unlocks and
 * changes that have to wait.
 */
object BlockEngine {

    private const val TAG = "LBR8.Blocks"

    /** Never blocked, whatever a schedule says. */
    val ESSENTIALS = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms",
        "com.sec.android.app.clockpackage",
        "com.google.android.deskclock",
    )

    /**
     * Shared by every randomText call rather than created per call.
     */
    private val rng = SecureRandom()

    /** Whether a package may be suspended by a block. */
    fun canBlock(ctx: Context, pkg: String): Boolean =
        pkg != ctx.packageName &&
            pkg !in Config.NEVER_SUSPEND &&
            pkg !in ESSENTIALS

    // ── the tick ─────────────────────────────────────────────────────────────

    /** Recompute the blocked set and push any change. Safe to call often. */
    @Synchronized
    fun tick(ctx: Context, why: String = "") {
        // Every failure is logged and swallowed, so callers such as save or requestUnlock never
        // see one. @Synchronized keeps two ticks from interleaving their reads and writes of
        // BlockStore.
        try {
            tickInner(ctx, why)
        } catch (e: Throwable) {
            Log.w(TAG, "tick failed ($why): $e")
        }
    }

    private fun tickInner(ctx: Context, why: String) {
        val policy = PolicyManager(ctx)
        // Without device owner, nothing is read or written, so due edits and expired unlocks stay
        // stored until a tick runs as owner.
        if (!policy.isDeviceOwner()) return

        val store = BlockStore(ctx)
        val now = System.currentTimeMillis()

        // Usage is only needed when at least one block has a limit, so rules with
        // no limits never query it.
        val blocks = store.blocks()
        // Read once, before the edits, so the strict check below and step 2 can share the same
        // snapshot.
        val usage = if (blocks.any { it.hasLimits }) todayUsage(ctx) else null

        // 1. Due edits. Applied first, so a change that lands takes effect on this
        //    same tick.
        for ((id, pending) in store.pendingEdits()) {
            // An edit that isn't due yet is left stored and checked again on the next tick.
            if (now < pending.dueAt) continue
            val current = store.block(id)
            // A strict block that's on keeps its change waiting.
            if (current != null && current.strict && status(ctx, current, now, usage).on) {
                continue // stays pending
            }
            val edited = pending.block
            // A null block is how requestDelete marks a delete.
            if (edited == null) {
                store.removeBlock(id)
                SelfLog.add(ctx, "Block deleted: ${current?.name ?: id}")
            } else {
                store.putBlock(edited)
                SelfLog.add(ctx, "Block change applied: ${edited.name} (${pending.why})")
            }
            // Cleared only once applied; the continue statements above keep the edit stored.
            store.setPendingEdit(id, null)
        }

        // 2. Which blocks are blocking, which stopped, which hit their limit.
        val current = store.blocks()
        // The edits may have changed which blocks carry limits; reuse the earlier read when there was one.
        val usageNow = if (current.any { it.hasLimits }) usage ?: todayUsage(ctx) else null
        // ISO yyyy-MM-dd string, compared by equality with the day stored by setLimitHitDay and
        // with the day string built in status.
        val today = LocalDate.now().toString()
        val apps = mutableSetOf<String>()
        val sites = mutableSetOf<String>()
        val activeNow = mutableSetOf<String>()

        for (b in current) {
            // Record the day a limit ran out, so it holds until midnight.
            if (usageNow != null && b.hasLimits && store.limitHitDay(b.id) != today &&
                BlockRules.limitReached(b, usageNow, LocalDate.now().dayOfWeek.value)) {
                // The limitHitDay check above means this is written and logged at most once per
                // block per day. After that, status treats the limit as hit for the rest of that
                // day, even if usage readings change.
                store.setLimitHitDay(b.id, today)
                SelfLog.add(ctx, "Daily limit used up: ${b.name} — blocked until midnight")
            }

            // Drop an unlock that has run out, or any unlock on a strict block.
            val had = store.unlock(b.id)
            // A pauseUntil of 0 marks an unlock still waiting for its text, so it is kept. Any
            // pauseUntil from 1 to now has ended. For example, pauseUntil = now − 1 is dropped,
            // and pauseUntil = 0 stays.
            if (had != null && (b.strict || had.pauseUntil in 1..now)) {
                store.clearUnlock(b.id)
                if (!b.strict) SelfLog.add(ctx, "Unlock ended: ${b.name}")
            }

            // Called after the unlock cleanup, so a cleared unlock no longer counts as a pause
            // here.
            val s = status(ctx, b, now, usageNow)
            if (s.blocking) {
                activeNow += b.id
                // Only apps go through canBlock; sites are added as stored.
                apps += b.apps.filter { canBlock(ctx, it) }
                sites += b.sites
            }
        }

        // 3. Record what became active / inactive.
        val earlier = store.activeIds()
        for (b in current) {
            if (b.id in activeNow && b.id !in earlier) SelfLog.add(ctx, "Block on: ${b.name}")
            if (b.id !in activeNow && b.id in earlier) SelfLog.add(ctx, "Block off: ${b.name}")
        }
        store.setActiveIds(activeNow)

        // 4. Push only what actually changed, so a quiet tick never re-issues the
        //    same calls.
        val appsChanged = apps != store.appliedApps()
        val sitesChanged = sites != store.appliedSites()
        // The new sets are saved before either PolicyManager call below is made.
        if (appsChanged || sitesChanged) store.setApplied(apps, sites)

        if (appsChanged) policy.reconcileSuspensions()
        if (sitesChanged) policy.applyChromePolicy(true)

        if (appsChanged || sitesChanged) {
            Log.i(TAG, "tick($why): ${apps.size} app(s), ${sites.size} site(s) blocked by schedule")
        }
    }

    // ── status ───────────────────────────────────────────────────────────────

    data class Status(
        val block: Block,
        val inWindow: Boolean,
        val limitHit: Boolean,
        /** A limit is in place but today's usage can't be read. */
        val limitUnknown: Boolean,
        val paused: Boolean,
        val unlock: BlockStore.Unlock?,
        val pending: BlockStore.PendingEdit?,
        val usedMinutes: Long?,
        val opens: Int?,
        /** When the block next switches state, when it can be computed. */
        val flipAt: LocalDateTime?,
    ) {
        /** True while the block holds, including any paused minutes. */
        val on: Boolean get() = inWindow || limitHit
        /** True when it actually blocks right now. */
        val blocking: Boolean get() = on && !paused
    }

    /**
     * The default usage argument is evaluated on each call that omits it, so callers that pass
     * nothing trigger a fresh usage query whenever the block has limits.
     */
    fun status(
        ctx: Context,
        b: Block,
        now: Long = System.currentTimeMillis(),
        usage: BlockRules.Usage? = if (b.hasLimits) todayUsage(ctx) else null,
    ): Status {
        val store = BlockStore(ctx)
        // Converts epoch milliseconds to wall-clock time in the device's zone, so windows and the
        // day string follow the local clock.
        val t = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault())
        val windows = BlockRules.effectiveWindows(b)
        val inWindow = BlockRules.inWindow(windows, t)
        val today = t.toLocalDate().toString()

        // Example: a block with limits and no usage access gets usage == null, so limitUnknown and
        // limitHit are both true, and the block is on all day.
        val limitUnknown = b.hasLimits && usage == null
        // Usage that can't be read counts as the limit being hit.
        val limitHit = b.hasLimits && (
            limitUnknown ||
            store.limitHitDay(b.id) == today ||
                (usage != null && BlockRules.limitReached(b, usage, t.dayOfWeek.value))
            )

        // A pause counts only on a non-strict block, with pauseUntil > 0 and pauseFrom ≤ now <
        // pauseUntil. Example: an unlock requested with a 5-minute wait has pauseFrom = request +
        // 5 min, so for the first five minutes the block is on but not paused.
        val unlock = store.unlock(b.id)
        // Strict ignores any unlock.
        val paused = !b.strict && unlock != null && unlock.pauseUntil > 0 &&
            now >= unlock.pauseFrom && now < unlock.pauseUntil

        // Seconds are dropped before adding. Example: at 10:07:42, with 23 minutes to the flip,
        // flipAt is 10:30:00. When minutesUntilFlip gives null, flipAt is null.
        val minutes = BlockRules.minutesUntilFlip(BlockRules.effectiveWindows(b), t)
        val flipAt = minutes?.let { t.withSecond(0).withNano(0).plusMinutes(it.toLong()) }

        // Packages with no entry in usage count as 0. The total is whole minutes, truncated:
        // 150,000 ms becomes 2.
        val used = usage?.let { b.apps.sumOf { p -> it.ms[p] ?: 0L } / 60_000 }
        val opens = usage?.let { b.apps.sumOf { p -> it.opens[p] ?: 0 } }

        return Status(
            block = b,
            inWindow = inWindow,
            limitHit = limitHit,
            limitUnknown = limitUnknown,
            paused = paused,
            unlock = unlock,
            pending = store.pendingEdits()[b.id],
            usedMinutes = used,
            opens = opens,
            flipAt = flipAt,
        )
    }

    // ── usage ────────────────────────────────────────────────────────────────

    fun hasUsageAccess(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java)
        // API 29 and newer use unsafeCheckOpNoThrow; older releases use the deprecated
        // checkOpNoThrow with the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName,
            )
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), ctx.packageName,
            )
        }
        // MODE_DEFAULT leaves the decision to the permission itself, so the granted state of
        // PACKAGE_USAGE_STATS decides. Any other mode counts only when it is MODE_ALLOWED.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            ctx.checkSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            mode == AppOpsManager.MODE_ALLOWED
        }
    }

    /** Foreground time and opens per package since local midnight, or null when it can't be read. */
    fun todayUsage(ctx: Context): BlockRules.Usage? {
        // Returning null here makes every block with limits count as hit, both in status and in
        // tick.
        if (!hasUsageAccess(ctx)) return null
        return runCatching {
            val usm = ctx.getSystemService(UsageStatsManager::class.java)
            val now = System.currentTimeMillis()
            // Midnight is taken in the system zone, matching the local day that status and tick
            // compare.
            val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli()
            val events = usm.queryEvents(midnight, now)
            // One Event object is reused and refilled by getNextEvent for each event.
            val ev = UsageEvents.Event()
            val list = mutableListOf<BlockRules.UsageEvent>()
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // Only foreground and background moves are kept; every other event type is
                // skipped.
                when (ev.eventType) {
                    UsageEvents.Event.MOVE_TO_FOREGROUND ->
                        list += BlockRules.UsageEvent(ev.packageName, true, ev.timeStamp)
                    UsageEvents.Event.MOVE_TO_BACKGROUND ->
                        list += BlockRules.UsageEvent(ev.packageName, false, ev.timeStamp)
                }
            }
            // now is passed together with the events to BlockRules.usage.
            BlockRules.usage(list, now)
        }.onFailure { Log.w(TAG, "usage query failed: $it") }.getOrNull()
    }

    // ── unlocking ────────────────────────────────────────────────────────────

    /** Asks for an unlock. Returns why it can't be granted, or null when it was requested. */
    fun requestUnlock(ctx: Context, id: String, lengthMin: Int): String? {
        val store = BlockStore(ctx)
        val b = store.block(id) ?: return "That block no longer exists."
        // Computed before the checks so the on and paused tests use the current usage and unlock.
        val status = status(ctx, b)
        if (b.strict) return "${b.name} is strict — it can't be unlocked while it's on."
        if (!status.on) return "${b.name} isn't blocking right now."
        if (status.paused) return "${b.name} is already unlocked."

        // FIXED ignores the requested length. Otherwise the request is clamped into
        // 1..unlockMinutes. With unlockMinutes = 15, a request of 40 becomes 15 and a request of 0
        // becomes 1.
        val lengthMin = when (b.unlockLength) {
            UnlockLength.FIXED -> b.unlockMinutes
            else -> lengthMin.coerceIn(1, b.unlockMinutes)
        }
        val now = System.currentTimeMillis()
        // Example: waitMinutes = 5 puts readyAt 300,000 ms after now.
        val ready = now + b.waitMinutes * 60_000L
        val needsText = b.textLength > 0
        // Replaces any earlier unlock record for this block. Without a text, with a 5-minute wait
        // and 10 minutes' length, the block is paused from +5 to +15 minutes.
        store.setUnlock(
            id,
            BlockStore.Unlock(
                readyAt = ready,
                lengthMin = lengthMin,
                needsText = needsText,
                // With a text to type, the pause is set only once it's been confirmed.
                pauseFrom = if (needsText) 0L else ready,
                pauseUntil = if (needsText) 0L else ready + lengthMin * 60_000L,
            ),
        )
        SelfLog.add(ctx, "Unlock requested: ${b.name} for $lengthMin min" +
            if (b.waitMinutes > 0) " (after a ${b.waitMinutes} min wait)" else "")
        // With a wait longer than zero the pause hasn't started yet, so this tick usually pushes
        // no change. A later tick picks up the pause once readyAt passes.
        tick(ctx, "unlock")
        return null
    }

    /** Starts an unlock once its text has been typed and the wait has passed. */
    fun completeText(ctx: Context, id: String) {
        val store = BlockStore(ctx)
        val b = store.block(id) ?: return
        val u = store.unlock(id) ?: return
        val now = System.currentTimeMillis()
        // All of these must hold: the block isn't strict, a text is still owed, and the wait is
        // over. Otherwise the call does nothing.
        if (b.strict || !u.needsText || now < u.readyAt) return
        // The pause starts at confirmation time, not at readyAt, so a late confirmation still gets
        // the full lengthMin.
        store.setUnlock(
            id,
            u.copy(
                needsText = false,
                pauseFrom = now,
                pauseUntil = now + u.lengthMin * 60_000L,
            ),
        )
        SelfLog.add(ctx, "Unlocked: ${b.name} for ${u.lengthMin} min")
        tick(ctx, "unlocked")
    }

    fun cancelUnlock(ctx: Context, id: String) {
        val store = BlockStore(ctx)
        // Nothing to cancel means no log entry and no tick.
        if (store.unlock(id) == null) return
        store.clearUnlock(id)
        SelfLog.add(ctx, "Unlock cancelled: ${store.block(id)?.name ?: id}")
        tick(ctx, "unlock cancelled")
    }

    /** A random string for the unlock-by-text window. */
    fun randomText(n: Int): String {
        val set = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..n).map { set[rng.nextInt(set.length)] }.joinToString("")
    }

    // ── the waiting period ───────────────────────────────────────────────────

    sealed class Outcome {
        /** Applied. `cancelledPending` when it first undid an edit that was waiting. */
        data class Applied(val cancelledPending: Boolean) : Outcome()
        /** Held until [dueAt]; [why] lists what it loosens. */
        data class Delayed(val dueAt: Long, val why: List<String>) : Outcome()
        data class Refused(val why: String) : Outcome()
    }

    /**
     * Save the owner's block. Adding or making stricter is instant; anything that
     * loosens waits for [Config.BLOCK_LOOSEN_DELAY_MS].
     */
    fun save(ctx: Context, block: Block): Outcome {
        // Validation comes first, so a refused block never reaches the store. Each problem takes
        // its own line in the reason.
        val problems = BlockRules.problems(block)
        if (problems.isNotEmpty()) return Outcome.Refused(problems.joinToString("\n"))

        val store = BlockStore(ctx)
        val existing = store.block(block.id)
        // A new block has nothing to loosen, so it is stored and applied at once.
        if (existing == null) {
            store.putBlock(block)
            SelfLog.add(ctx, "Block created: ${block.name}")
            tick(ctx, "created")
            return Outcome.Applied(false)
        }

        // Empty means the new version is the same or stricter than the stored one.
        val loosened = BlockRules.looseningsIn(existing, block)
        if (loosened.isEmpty()) {
            // When the saved block is strict, any existing unlock on it is also removed.
            store.putBlock(block)
            // A tighter save drops any change that was still waiting.
            if (block.strict) store.clearUnlock(block.id)
            val cancelled = store.pendingEdits().containsKey(block.id)
            if (cancelled) store.setPendingEdit(block.id, null)
            SelfLog.add(ctx, "Block tightened: ${block.name}" +
                if (cancelled) " (waiting change cancelled)" else "")
            tick(ctx, "tightened")
            return Outcome.Applied(cancelled)
        }

        // A strict block that's on can't be loosened at all.
        if (existing.strict && status(ctx, existing).on) {
            return Outcome.Refused(
                "${existing.name} is strict and on right now, so it can't be loosened. " +
                    "You can make it stricter, or loosen it once it switches off.")
        }

        // Replaces any pending edit already stored for this id, and restarts the delay from now.
        // No tick is run here; a tick after due applies the edit.
        val due = System.currentTimeMillis() + Config.BLOCK_LOOSEN_DELAY_MS
        store.setPendingEdit(block.id, BlockStore.PendingEdit(due, block, loosened.joinToString("; ")))
        SelfLog.add(ctx, "Block change requested: ${block.name} — waits because ${loosened.joinToString("; ")}")
        return Outcome.Delayed(due, loosened)
    }

    /** Delete goes through the same waiting period as loosening. */
    fun requestDelete(ctx: Context, id: String): Outcome {
        val store = BlockStore(ctx)
        // A missing block is refused, not treated as already deleted.
        val b = store.block(id) ?: return Outcome.Refused("That block no longer exists.")
        // A strict block that is on cannot be deleted until it is off.
        if (b.strict && status(ctx, b).on) {
            return Outcome.Refused("${b.name} is strict and on right now, so it can't be deleted until it switches off.")
        }
        val due = System.currentTimeMillis() + Config.BLOCK_LOOSEN_DELAY_MS
        // Stored with a null block, which step 1 of tickInner reads as removal once due.
        store.setPendingEdit(id, BlockStore.PendingEdit(due, null, "delete"))
        SelfLog.add(ctx, "Block delete requested: ${b.name}")
        return Outcome.Delayed(due, listOf("deleting a block"))
    }

    fun cancelPending(ctx: Context, id: String) {
        val store = BlockStore(ctx)
        // Nothing is logged when there is no pending edit for this id.
        if (!store.pendingEdits().containsKey(id)) return
        store.setPendingEdit(id, null)
        SelfLog.add(ctx, "Waiting block change cancelled: ${store.block(id)?.name ?: id}")
    }

    // ── what holds an app ────────────────────────────────────────────────────

    /**
     * Names of the active blocks holding [pkg], or empty when it isn't among the
     * apps last applied.
     */
    fun blockingNames(ctx: Context, pkg: String): List<String> {
        val store = BlockStore(ctx)
        // Checked against the last applied set, so an app that canBlock rejects, or one not yet
        // pushed by a tick, gives an empty list.
        if (pkg !in store.appliedApps()) return emptyList()
        val active = store.activeIds()
        // Uses the active ids saved by the last tick, so a block that is on but paused is not
        // named.
        return store.blocks().filter { it.id in active && pkg in it.apps }.map { it.name }
    }
}
