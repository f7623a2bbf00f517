/*
 * Builds the main dashboard screen of a device-owner protection app. It shows protection state,
 * scheduled blocks, per-app allow status, staged updates, teardown and lockdown, and a self-log.
 * render() wipes and redraws the whole screen from AllowlistStore, BlockStore, BlockEngine and
 * PolicyManager, and every button that changes state calls it again. Any loosening (allowing an
 * app, tearing down, updating) only records a future deadline in the store, so it can still be
 * cancelled from this screen before it takes effect. Update files come from the document picker,
 * an open-with intent or a share intent, and are checked off the main thread before being staged.
 */
package com.calbevex.guardian

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.text.format.DateUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDate

/**
 * Section title reused for the card that lists pending teardown and app promotions.
 */
private const val WAITING = "Waiting"
private const val ALLOWED_APPS = "Allowed apps"

/**
 * Dashboard: protection state, scheduled blocks, app allowlist, updates and teardown.
 * Loosening anything goes through a visible delay.
 */
class MainActivity : PlainScreen() {

    /**
     * Created on first use rather than at construction; internal so code outside this class in the
     * same module can reach the same allowlist state.
     */
    internal val store: AllowlistStore by lazy { AllowlistStore(this) }
    private val policy: PolicyManager by lazy { PolicyManager(this) }
    private var showLog = false

    /** Lets the user pick an update APK from storage. */
    private val pickUpdate: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { stageUpdate(it) }
        }

    /**
     * Draws nothing itself: onResume always follows and calls render, so here only an update
     * handed in through the launch intent is picked up, once: a recreated screen has handled it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handleIncomingUpdate(intent)
    }

    /**
     * Covers an update file shared to the app while this activity already exists, which onCreate
     * would not see.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingUpdate(intent)
    }

    /**
     * Pick up an APK handed to LBR8 (open-with, or shared from another app)
     * and pass it to [stageUpdate].
     */
    private fun handleIncomingUpdate(intent: Intent?) {
        // VIEW carries the file as the intent data and SEND carries it as the stream extra; any
        // other action, or a null intent, gives no URI and nothing is staged.
        val uri = when (intent?.action) {
            Intent.ACTION_VIEW -> intent.data
            Intent.ACTION_SEND -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            else -> null
        }
        if (uri != null) stageUpdate(uri)
    }

    /**
     * Refuses before touching the file when the app is not device owner, since staging has no
     * effect otherwise.
     */
    private fun stageUpdate(uri: Uri) {
        if (!policy.isDeviceOwner()) {
            toast("Updates only work while LBR8 is device owner.")
            return
        }
        toast("Checking update file…")
        // The file check can be slow, so it runs on a plain background thread and only the dialog,
        // toast and redraw go back to the UI thread.
        Thread {
            // Validate + stage off the main thread.
            val result = Updater.stage(this, uri)
            runOnUiThread {
                // A screen closed meanwhile shows nothing; the next one renders the stored outcome.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A staged update reports whether it qualified for the short or the full wait, and
                // the dialog states which delay applies and the reason given by Updater.
                when (result) {
                    is Updater.Result.Staged ->
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Update ${result.versionLabel} accepted")
                            .setMessage(
                                (if (result.safe)
                                    "Installs in ${hours(Config.SAFE_UPDATE_DELAY_MS)} (short wait).\n\n" +
                                        "Why: ${result.reason}."
                                else
                                    "Installs in ${hours(Config.UPDATE_DELAY_MS)} (full wait).\n\n" +
                                        "Why: ${result.reason}."
                                ) + "\n\nYou can cancel it any time before then."
                            )
                            .setPositiveButton("OK", null)
                            .show()

                    is Updater.Result.Rejected ->
                        toast("Update rejected: ${result.reason}")
                }
                // Runs after both outcomes so the Update card shows the new pending install, or
                // stays as it was after a rejection.
                render()
            }
        }.start()
    }

    /**
     * Restarts the watcher and worker on every return to the screen, then draws straight away from
     * stored state so the screen is never blank while blocks are evaluated.
     */
    override fun onResume() {
        super.onResume()
        WatchService.start(this)
        CheckWorker.schedule(this)
        CheckWorker.enqueueOnce(this)
        render()
        // Evaluate scheduled blocks now so this screen's badges are current,
        // off the main thread.
        Thread {
            BlockEngine.tick(this, "app open")
            runOnUiThread { render() }
        }.start()
    }

    /**
     * Only block screens get an id, sent as the "block_id" extra; opening the editor with no id
     * starts a new block.
     */
    internal fun open(cls: Class<*>, id: String? = null) {
        val i = Intent(this, cls)
        if (id != null) i.putExtra(BlockActivity.EXTRA_ID, id)
        startActivity(i)
    }

    /**
     * Rebuilds everything from scratch: clear() removes the old views and each section is added
     * again in the order below, so any state change just calls render.
     */
    fun render() {
        clear()
        val info = packageManager.getPackageInfo(packageName, 0)
        header("LBR8", "${info.versionName} · build ${info.longVersionCode}")

        // Without device-owner rights only the red hero is shown and every other section is
        // skipped.
        if (!policy.isDeviceOwner()) {
            hero(
                headline = "Not protecting yet",
                detail = "LBR8 isn't device owner. Provision it with ADB (see the runbook) before anything here takes effect.",
                tone = Tone.RED
            )
            return
        }

        // Scheduled blocks.
        val blockStore = BlockStore(this)
        val blocks = blockStore.blocks()
        fun appLabel(packageManager: PackageManager, info: ApplicationInfo): String =
            packageManager.getApplicationLabel(info).toString()

        // Only apps with a launcher entry are listed, sorted by lowercase label so case does not
        // split the order.
        val apps = packageManager.getInstalledApplications(0)
            .filter { packageManager.getLaunchIntentForPackage(it.packageName) != null }
            .sortedBy { packageManager.getApplicationLabel(it).toString().lowercase() }

        val pending = store.pendingPromotions()
        // Counts every listed app the store does not report as allowed; this is the figure shown
        // in the hero stats.
        val blocked = apps.count { !store.isAllowed(it.packageName) }

        // Hero state.
        val teardownAt = store.teardownDeadline()
        // A positive teardown deadline means a teardown is scheduled; zero or less means none, and
        // the hero switches between amber and green on that.
        if (teardownAt > 0) {
            hero(
                headline = "Teardown in progress",
                detail = "All protection comes off ${relative(teardownAt)}. You can cancel it below.",
                tone = Tone.AMBER,
                stats = listOf("$blocked" to "apps blocked", hours(Config.TEARDOWN_DELAY_MS) to "teardown")
            )
        } else {
            hero(
                headline = "Protection is on",
                detail = "Device owner active · NextDNS filtering",
                tone = Tone.GREEN,
                stats = listOf(
                    "$blocked" to "apps blocked",
                    hours(Config.PROMOTION_DELAY_MS) to "to allow an app",
                    hours(Config.TEARDOWN_DELAY_MS) to "teardown"
                )
            )
        }

        // The waiting card shows when either a teardown or at least one app promotion is pending;
        // pending maps package name to the time it becomes allowed.
        if (pending.isNotEmpty() || teardownAt > 0) {
            section(WAITING)
            card {
                if (teardownAt > 0) {
                    row(
                        title = "Full teardown",
                        subtitle = "Completes ${relative(teardownAt)}",
                        trailing = pill("Pending", Tone.AMBER),
                        below = {
                            textButton("Cancel") {
                                // Cancelling is logged to the self-log and takes effect
                                // immediately, with no delay.
                                store.cancelTeardown()
                                SelfLog.add(this@MainActivity, "Teardown cancelled")
                                render()
                            }
                        }
                    )
                }
                pending.forEach { (pkg, readyAt) ->
                    val label = runCatching {
                        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
                    }.getOrDefault(pkg)
                    row(
                        title = label,
                        subtitle = "Allowed ${relative(readyAt)}",
                        leading = iconView(iconOf(pkg)),
                        below = {
                            textButton("Cancel") {
                                store.cancelPromotion(pkg)
                                render()
                            }
                        }
                    )
                }
            }
        }

        // ---------------- Scheduled blocks (automatic) ----------------
        section("Scheduled blocks")

        // True only when at least one block uses daily limits, so the usage-access warning never
        // shows for schedule-only blocks.
        val usesLimits = blocks.any { it.hasLimits }
        // Without usage access, limits count as used up, as the warning card says, so a limit
        // block can be blocking from the start of the day.
        if (usesLimits && !BlockEngine.hasUsageAccess(this)) {
            card(bg = WarnColors.fill, stroke = WarnColors.stroke) {
                body("Daily limits need \"Usage data access\" for LBR8. " +
                        "Until then they count as used up.")
            }
            wideButton("Open Usage data access settings", tone = Style.TONAL) {
                BlockActivity.openUsageAccess(this)
            }
        }

        if (blocks.isEmpty()) {
            card {
                body("None yet. Block apps and websites at set times, or after a daily limit.")
                    .setPadding(dp(16), dp(14), dp(16), dp(14))
            }
        } else {
            card {
                blocks.sortedBy { it.name.lowercase() }.forEach { block ->
                    val st = BlockEngine.status(this@MainActivity, block)
                    // Paused is checked before blocking, so a block that is unlocked but would
                    // otherwise be blocking shows the amber "Unlocked" pill.
                    val status = when {
                        st.paused -> "Unlocked" to Tone.AMBER
                        st.blocking -> "Blocking" to Tone.RED
                        else -> "Off" to Tone.GREY
                    }
                    // The first matching case wins: unlock time, limit used up outside any window,
                    // end of the current window, minutes used, opens used, next window start, else
                    // "Off". For example, a block in a window ending at 21:00 that is strict reads
                    // "Until 21:00 · strict".
                    val detail = when {
                        st.paused -> "Unlocked until ${
                            DateFormat.format("HH:mm", st.unlock!!.pauseUntil)
                        }"
                        st.blocking && st.limitHit && !st.inWindow -> "Limit used up, until midnight"
                        st.blocking -> st.flipAt?.let { "Until ${it.toLocalTime()}" } ?: "On"
                        // Uses today's ISO day number, Monday 1 through Sunday 7, so a limit in
                        // minutes only shows on days that have one, e.g. "25 of 60 min today".
                        BlockRules.minutesOn(block, LocalDate.now().dayOfWeek.value) != null &&
                            st.usedMinutes != null ->
                            "${st.usedMinutes} of ${BlockRules.minutesOn(
                                block, LocalDate.now().dayOfWeek.value)} min today"
                        block.dailyLimitOpens != null && st.opens != null ->
                            "${st.opens} of ${block.dailyLimitOpens} opens today"
                        st.flipAt != null && block.windows.isNotEmpty() ->
                            "Next on ${st.flipAt.toLocalTime()}"
                        else -> "Off"
                    } + (if (block.strict) " · strict" else "") +
                        (if (st.pending != null) " · change waiting" else "")
                    // Tapping a block opens its detail screen with the block id.
                    row(
                        title = block.name,
                        subtitle = detail,
                        leading = iconStack(block.apps),
                        trailing = pill(status.first, status.second),
                        onClick = {
                            open(
                                BlockActivity::class.java,
                                block.id
                            )
                        }
                    )
                }
            }
        }

        // Opens the editor with no id, so it creates a block rather than editing one.
        wideButton("+  New block") { open(BlockEditActivity::class.java) }

        // ---------------- Allowed apps ----------------
        // Permanent-denylist apps are listed separately and never count as
        // allowed or waiting.
        val allowed = mutableListOf<ApplicationInfo>()
        val waiting = mutableListOf<ApplicationInfo>()
        val blockedApps = mutableListOf<ApplicationInfo>()
        val permanent = mutableListOf<ApplicationInfo>()
        // Each app lands in exactly one list and the first match wins, so a package on the
        // permanent denylist is never shown as allowed or waiting even if the store has an entry
        // for it.
        for (rowApp in apps) {
            when {
                rowApp.packageName in Config.PERMANENT_DENYLIST ->
                    permanent.add(rowApp)
                store.isAllowed(rowApp.packageName) -> allowed.add(rowApp)
                // Only reached for apps not yet allowed, so a promotion whose time has passed and
                // that the store already reports as allowed shows under allowed instead.
                rowApp.packageName in pending -> waiting.add(rowApp)
                else -> blockedApps.add(rowApp)
            }
        }

        // ---------------- Allowed apps ----------------
        if (allowed.isNotEmpty()) {
            section("$ALLOWED_APPS · ${allowed.size}")
            card {
                allowed.forEach { rowApp ->
                    val blockedNow = BlockEngine.blockingNames(this@MainActivity, rowApp.packageName)
                    row(
                        title = appLabel(packageManager, rowApp),
                        subtitle = if (blockedNow.isEmpty()) "" else "Blocked now by ${blockedNow.joinToString()}",
                        leading = iconView(iconOf(rowApp.packageName)),
                        trailing = pill(
                            if (blockedNow.isEmpty()) "Allowed" else "Blocked now",
                            if (blockedNow.isEmpty()) Tone.GREEN else Tone.RED
                        )
                    )
                }
            }
        }

        // ---------------- Waiting ----------------
        if (waiting.isNotEmpty()) {
            section("Being allowed · ${waiting.size}")
            card {
                waiting.forEach { rowApp ->
                    val readyAt = pending[rowApp.packageName] ?: 0L
                    row(
                        title = appLabel(packageManager, rowApp),
                        subtitle = "Ready ${relative(readyAt)}",
                        leading = iconView(iconOf(rowApp.packageName)),
                        trailing = pill("Waiting", Tone.AMBER)
                    )
                }
            }
        }

        if (blockedApps.isNotEmpty()) {
            section("Blocked apps · ${blockedApps.size}")
            card {
                blockedApps.forEach { rowApp ->
                    row(
                        title = appLabel(packageManager, rowApp),
                        subtitle = "Allowing takes ${hours(Config.PROMOTION_DELAY_MS)}",
                        leading = iconView(iconOf(rowApp.packageName)),
                        below = {
                            textButton("Allow") {
                                // Allowing never happens at once: it opens a confirmation that
                                // starts the promotion delay.
                                confirmPromotion(rowApp.packageName, appLabel(packageManager, rowApp))
                            }
                        }
                    )
                }
            }
        }

        if (permanent.isNotEmpty()) {
            section("Always blocked · ${permanent.size}")
            card {
                permanent.forEach { rowApp ->
                    row(
                        title = appLabel(packageManager, rowApp),
                        subtitle = "Can never be allowed",
                        leading = iconView(iconOf(rowApp.packageName)),
                        trailing = pill("Permanent", Tone.RED)
                    )
                }
            }
        }

        // Signed updates, installed after a short or full wait.
        section("Update")
        // A positive deadline means an update is staged and waiting to install.
        val pendingUpdateAt = store.updateDeadline()
        card {
            if (pendingUpdateAt > 0) {
                // The stored safe flag chooses which delay is quoted, matching what the staging
                // dialog showed.
                val tier = if (store.updateSafe()) "short wait (${hours(Config.SAFE_UPDATE_DELAY_MS)})"
                else "full wait (${hours(Config.UPDATE_DELAY_MS)})"
                row(
                    title = "Update ${store.updateVersion()}",
                    subtitle = "Installs ${relative(pendingUpdateAt)} · $tier",
                    trailing = pill("Pending", Tone.AMBER),
                    below = {
                        textButton("Cancel") {
                            // Cancelling goes through Updater rather than the store directly, then
                            // the card redraws to the up-to-date state.
                            Updater.cancel(this@MainActivity)
                            render()
                        }
                    }
                )
                hint("Why: ${store.updateReason()}")
                    .setPadding(dp(16), 0, dp(16), dp(12))
            } else {
                row(
                    title = "Installed ${info.versionName}",
                    subtitle = "Build ${info.longVersionCode}",
                    trailing = pill("Up to date", Tone.GREY)
                )
                hint(
                    "Updates must be signed with your LBR8 key. Same program with " +
                        "the same or stricter rules: ${hours(Config.SAFE_UPDATE_DELAY_MS)}. " +
                        "Anything else: ${hours(Config.UPDATE_DELAY_MS)}."
                ).setPadding(dp(16), 0, dp(16), dp(12))
            }
        }
        // The picker is offered only when no update is pending, so a second file cannot be chosen
        // from here while one waits.
        if (pendingUpdateAt <= 0) {
            wideButton("Choose update file (.apk)", tone = Style.TONAL) {
                pickUpdate.launch(
                    arrayOf(
                        "application/vnd.android.package-archive",
                        "application/octet-stream"
                    )
                )
            }
        }

        // ---------------- Danger zone ----------------
        section("Danger zone")
        // The request button is hidden while a teardown is already counting down; cancelling is
        // done from the waiting card.
        if (teardownAt <= 0) {
            wideButton("Request full teardown (${hours(Config.TEARDOWN_DELAY_MS)})", tone = Style.DANGER) {
                confirmTeardown()
            }
        }
        // Shown always, since applying the lockdown baseline again is offered even after it was
        // applied once.
        wideButton("Apply full lockdown (safe-boot + factory-reset)", tone = Style.DANGER) {
            confirmLockdown()
        }

        // ---------------- Self-log ----------------
        section("Self-log")
        // showLog is a plain field, so the log starts hidden again whenever the activity is
        // created anew.
        if (showLog) {
            card {
                // A blank log shows "Empty." rather than an empty card; monospace and a small size
                // are set on the returned view.
                body(SelfLog.read(this).ifBlank { "Empty." }).apply {
                    typeface = Typeface.MONOSPACE
                    textSize = 11.5f
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                }
            }
        }
        wideButton(if (showLog) "Hide self-log" else "Show self-log", tone = Style.TONAL) {
            showLog = !showLog
            render()
        }
    }

    /**
     * Returns the shown dialog; the promotion itself only starts from the positive button.
     */
    internal fun confirmPromotion(pkg: String, label: String): AlertDialog =
        MaterialAlertDialogBuilder(this)
            .setTitle("Allow $label?")
            .setMessage("$label will be allowed in ${hours(Config.PROMOTION_DELAY_MS)}. You can cancel any time before then.")
            .setPositiveButton("Start the wait") { _, _ ->
                requestPromotion(pkg, label)
            }
            .setNegativeButton("Never mind", null)
            .show()

    private fun requestPromotion(pkg: String, label: String) = withTrustedTime { now ->
        // The ready time is fixed now as the trusted time plus the promotion delay, so it does not
        // move if the dialog is reopened later.
        val readyAt = now + Config.PROMOTION_DELAY_MS
        // The store refuses a package with no path to being allowed, which is reported as a toast
        // instead of being logged.
        if (store.requestPromotion(pkg, readyAt)) {
            SelfLog.add(this, "Requested promotion: $pkg")
            render()
        } else {
            toast("$label is permanently blocked — no path.")
        }
    }

    /**
     * Countdowns are judged against trusted time, so they start from it too: [then] gets it on the
     * UI thread once fetched off it, or nothing starts and a toast says why.
     */
    private fun withTrustedTime(then: (Long) -> Unit) {
        Thread {
            val now = TrustedTime.now()
            runOnUiThread {
                if (now == null) toast(TrustedTime.UNAVAILABLE)
                else then(now)
            }
        }.start()
    }

    /**
     * Confirming stores a deadline of trusted now plus the teardown delay; the hero, the waiting
     * card and the danger zone all switch on that stored value at the next render.
     */
    private fun confirmTeardown(): AlertDialog =
        MaterialAlertDialogBuilder(this)
            .setTitle("Tear down everything?")
            .setMessage("After ${hours(Config.TEARDOWN_DELAY_MS)} this removes ALL protection and returns the phone to normal. You can cancel any time before then.")
            .setPositiveButton("Start countdown") { _, _ ->
                withTrustedTime { now ->
                    store.setTeardown(now + Config.TEARDOWN_DELAY_MS)
                    SelfLog.add(this, "Teardown requested")
                    render()
                }
            }
            .setNegativeButton("Keep it", null)
            .show()

    /**
     * Applies the policy baseline with lockdown enabled straight away, with no waiting period,
     * since this tightens rather than loosens.
     */
    private fun confirmLockdown(): AlertDialog =
        MaterialAlertDialogBuilder(this)
            .setTitle("Apply full lockdown?")
            .setMessage("Turns on safe-boot + factory-reset blocks. After this, the only exits are the 48h teardown or a recovery-mode wipe. Only do this once the trial has proven stable.")
            .setPositiveButton("Lock it down") { _, _ ->
                policy.applyBaseline(lockdownTraps = true)
                toast("Full lockdown applied.")
                render()
            }
            .setNegativeButton("Not yet", null)
            .show()

    // ---- tiny formatting helpers --------------------------------------------

    internal fun hours(ms: Long): String {
        val mins = ms / 60_000
        val h = mins / 60
        val m = mins % 60
        return when {
            // Anything under an hour is shown in minutes alone, and under one minute that becomes
            // "0 min".
            h == 0L -> "$mins min"
            m == 0L -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    /**
     * Text relative to now, rounded to minute resolution, such as "in 3 hours" or "5 minutes ago",
     * used for every deadline on the screen.
     */
    internal fun relative(epochMillis: Long): String =
        DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

    /**
     * Fill and border colours for the warning card shown when usage access is missing.
     */
    private object WarnColors {
        val fill = Color.parseColor("#2A2416")
        val stroke = Color.parseColor("#4A3E22")
    }
}
