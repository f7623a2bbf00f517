/*
 * Shows one block's live state and actions, all drawn by render(), which clears the screen and
 * rebuilds every section from BlockStore and BlockEngine.status. onResume runs BlockEngine.tick on
 * a worker thread and renders afterwards on the UI thread. A self-reposting 15-second handler loop
 * then re-renders until onPause removes it. The shared typing flag stops those refreshes while the
 * typing challenge is shown, because a redraw would discard the field and its goal text. Every
 * button calls into BlockEngine and then calls render() again, so the screen always reflects the
 * result.
 */
package com.calbevex.guardian

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * One block, in plain words: what's on now, when it switches, today's allowance, how to
 * unlock, what's blocked, and how it changes. Self-refreshing — open it and it stays live.
 */
class BlockActivity : PlainScreen() {

    companion object {
        const val EXTRA_ID = "block_id"

        /**
         * Formats whole minutes: 45 gives "45 min", 120 gives "2h", 135 gives "2h 15m". Under an
         * hour it never shows hours.
         */
        fun hm(min: Long): String =
            if (min / 60 == 0L) "$min min" else if (min % 60 == 0L) "${min / 60}h" else "${min / 60}h ${min % 60}m"

        /** Jump to the Usage data access toggle (signpost for the needs-data state). */
        fun openUsageAccess(ctx: Context) {
            // startActivity throws if nothing handles the settings action, so the failure path
            // falls back to a toast giving the manual route. NEW_TASK lets any Context, not only
            // an Activity, launch it.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure {
                Toast.makeText(ctx, "Open Settings → Apps → Special access → Usage data access → LBR8.",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A missing extra becomes an empty id rather than null. An id with no stored block simply
     * shows the deleted message.
     */
    private val id: String by lazy { intent.getStringExtra(EXTRA_ID) ?: "" }
    private val ui = Handler(Looper.getMainLooper())
    /**
     * True while the typing challenge is on screen; the refresh loop skips render() while it is
     * set.
     */
    private var typing = false

    /**
     * Always reposts itself, even when it skips drawing, so the loop keeps running until onPause
     * removes it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!typing) render()
            ui.postDelayed(this, 15_000)
        }
    }

    override fun onResume() {
        super.onResume()
        // tick runs off the main thread, and render waits for it so anything already due shows at
        // once. Resetting typing here means a return to the screen draws fresh challenge text.
        Thread {
            BlockEngine.tick(this, "block screen")          // apply anything due before we draw
            runOnUiThread { typing = false; render() }
        }.start()
        ui.postDelayed(refresh, 15_000)
    }

    override fun onPause() { ui.removeCallbacks(refresh); super.onPause() }

    private fun render() {
        // Drops every view, so each section below is rebuilt from scratch on each call.
        clear()
        val store = BlockStore(this)
        val b = store.block(id)
        if (b == null) {
            header("Block")
            body("This block has been deleted.")
            return
        }
        val st = BlockEngine.status(this, b)
        val now = System.currentTimeMillis()

        header(b.name, if (b.strict) "Strict block" else null)

        // ---- State right now -----------------------------------------------
        when {
            // Order of cases matters: paused is checked first. The !! assumes status always
            // supplies an unlock whenever paused is true.
            st.paused -> hero("Unlocked", "Until ${clock(st.unlock!!.pauseUntil)}", Tone.AMBER)
            // Blocking only because the limit is spent, with no window active, so the end is
            // midnight rather than flipAt.
            st.blocking && st.limitHit && !st.inWindow ->
                hero("Blocking now", "Daily limit used up, until midnight", Tone.RED)
            // For example, flipAt at 18:00 with the limit also spent gives "Until 18:00 (and the
            // daily limit is used up)".
            st.blocking ->
                hero("Blocking now", (st.flipAt?.let { "Until ${it.toLocalTime()}" } ?: "On") +
                    if (st.limitHit) " (and the daily limit is used up)" else "", Tone.RED)
            else -> {
                val next = st.flipAt
                hero(
                    "Off now",
                    when {
                        next == null -> "Not blocking right now"
                        // A block with no time windows shows the same text as having no next
                        // switch, even if flipAt is set.
                        b.windows.isEmpty() -> "Not blocking right now"
                        else -> "Next on ${dayTime(next)}"
                    },
                    Tone.GREY
                )
            }
        }

        // ---- Today's allowance (duration limits) ----------------------------
        if (b.hasLimits) {
            // Without usage access the counts can't be trusted, so a warning card and a settings
            // shortcut replace them.
            if (st.limitUnknown) {
                card(Color.parseColor("#2A2416"), Color.parseColor("#4A3E22")) {
                    body("LBR8 can't see app usage, so this block's daily limit counts as used up. " +
                        "Give LBR8 \"Usage data access\" to fix this.").apply {
                        setPadding(dp(16), dp(12), dp(16), dp(12))
                    }
                }
                wideButton("Open Usage data access settings", style = Style.TONAL) { openUsageAccess(this) }
            } else {
                section("Today")
                card {
                    // Uses the ISO day number, where 1 is Monday. A null result means today has no
                    // minute limit, and the row is skipped.
                    val mins = BlockRules.minutesOn(b, LocalDate.now().dayOfWeek.value)
                    if (mins != null) {
                        val used = st.usedMinutes ?: 0L
                        // left goes negative once used passes mins, but the pill then reads "Used
                        // up". For example, 60 minutes with 45 used gives "15 min left".
                        val left = mins.toLong() - used
                        row(
                            "$used of $mins min",
                            "App use today",
                            trailing = pill(
                                if (used >= mins.toLong()) "Used up" else "${left} min left",
                                if (used >= mins.toLong()) Tone.RED else Tone.GREEN
                            )
                        )
                    }
                    b.dailyLimitOpens?.let { opens ->
                        val done = st.opens ?: 0
                        row(
                            "$done of $opens opens",
                            "Opens today",
                            trailing = pill(
                                if (done >= opens) "Used up" else "${opens - done} left",
                                if (done >= opens) Tone.RED else Tone.GREEN
                            )
                        )
                    }
                }
            }
        }

        // ---- Unlock ----------------------------------------------------------
        section("Unlock")
        val live = st.unlock
        when {
            // Strict comes first, so a strict block never shows an unlock's waiting or paused
            // state here.
            b.strict -> card {
                body("Strict block: it can't be unlocked while it's on. It ends at its scheduled time" +
                    if (b.hasLimits) " (or midnight, for the daily limit)." else ".").apply { pad(this) }
            }
            live != null && st.paused -> {
                card { body("Unlocked until ${clock(live.pauseUntil)}.").apply { pad(this) } }
                wideButton("End the unlock now", style = Style.TONAL) {
                    BlockEngine.cancelUnlock(this, id); render()
                }
            }
            live != null && now < live.readyAt -> {
                // Rounds up to whole minutes: 61 s left gives (61000 + 59999) / 60000 = 2, and 1
                // ms left gives 1.
                val mins = (live.readyAt - now + 59_999) / 60_000
                card {
                    row("Waiting · $mins min",
                        (if (live.needsText) "The typing challenge opens" else "Unlocks for ${live.lengthMin} min") +
                            " at ${clock(live.readyAt)}",
                        trailing = pill("Waiting", Tone.AMBER))
                }
                wideButton("Cancel the unlock", style = Style.TONAL) {
                    BlockEngine.cancelUnlock(this, id); render()
                }
            }
            // Once the wait is over, an unlock that needs text moves to the typing challenge
            // instead of unlocking directly.
            live != null && live.needsText -> typingChallenge(b, live)
            !st.on -> card { body("Nothing to unlock — this block isn't on right now.").apply { pad(this) } }
            else -> {
                card { body(BlockRules.describeChallenge(b)).apply { pad(this) } }
                wideButton("Unlock…") { startUnlock(b) }
            }
        }

        // ---- A change that's waiting ------------------------------------------
        st.pending?.let { p ->
            section("Waiting change")
            // A pending change with a null block means the pending change is a deletion, so no
            // reason line is shown.
            card {
                row(
                    if (p.block == null) "Delete this block" else "Change waiting",
                    (if (p.block == null) "" else p.why + "\n") + "Applies at ${clock(p.dueAt)}" +
                        if (b.strict) " (or when the block next switches off, if it's on then)." else ".",
                    trailing = pill("Waiting", Tone.AMBER))
            }
            wideButton("Cancel the waiting change", style = Style.TONAL) {
                BlockEngine.cancelPending(this, id); render()
            }
        }

        // ---- What it blocks ------------------------------------------------------
        section("Apps · ${b.apps.size}")
        card {
            if (b.apps.isEmpty()) body("None").apply { pad(this) }
            // Lookups for packages that aren't installed throw, so the raw package name is shown
            // instead. Rows are sorted case-insensitively by the label shown.
            b.apps.map { pkg ->
                val name = runCatching {
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
                }.getOrDefault(pkg)
                pkg to name
            }.sortedBy { it.second.lowercase() }.forEach { (pkg, name) ->
                row(name, "", icon = iconView(iconOf(pkg), 36))
            }
        }
        section("Websites · ${b.sites.size}")
        card {
            if (b.sites.isEmpty()) body("None").apply { pad(this) }
            b.sites.sorted().forEach { row(it, "and its subdomains") }
        }

        // ---- The rules ------------------------------------------------------------
        section("When")
        card {
            // "No time windows." appears only when the block has no rule of any kind.
            if (b.windows.isEmpty() && !b.hasLimits && !b.hasUseHours && b.dayLimitMinutes.isEmpty()) {
                body("No time windows.").apply { pad(this) }
            }
            b.windows.forEach { w -> row(BlockRules.describe(w), "Time window") }
            b.dailyLimitMinutes?.let { row("$it min a day", "Then blocked until midnight") }
            val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
            // Sorted by ISO day so Monday comes first; names[iso - 1] maps 1 to "Mon". A value of
            // 0 means the whole day is blocked.
            b.dayLimitMinutes.toSortedMap().forEach { (iso, mins) ->
                row(
                    if (mins == 0) "${names[iso - 1]}: no use" else "${names[iso - 1]}: $mins min",
                    if (mins == 0) "Blocked all day" else "That day's allowance"
                )
            }
            // The !! assumes hasUseHours implies both bounds are set.
            if (b.hasUseHours) row("Usable ${BlockRules.hhmm(b.useFromMin!!)}–${BlockRules.hhmm(b.useToMin!!)}", "Blocked outside these hours")
            b.dailyLimitOpens?.let { row("$it opens a day", "Then blocked until midnight") }
        }
        hint(BlockRules.describeChallenge(b))

        // ---- Edit / delete ----------------------------------------------------------
        section("Change")
        wideButton("Edit", style = Style.TONAL) {
            startActivity(Intent(this, BlockEditActivity::class.java).putExtra(EXTRA_ID, id))
        }
        wideButton("Delete…", style = Style.DANGER) { confirmDelete(b) }
        // The delay is given in milliseconds and converted to whole minutes for hm.
        hint("Making a block stricter applies at once. Loosening it, or deleting it, waits " +
            "${hm(Config.BLOCK_LOOSEN_DELAY_MS / 60_000)}" +
            (if (b.strict) ", and a strict block can't be loosened while it's on." else "."))
    }

    private fun pad(t: TextView) { t.setPadding(dp(16), dp(14), dp(16), dp(14)) }

    // ---- Unlocking --------------------------------------------------------------

    private fun startUnlock(b: Block) {
        // A fixed length skips the minutes prompt and unlocks for the block's own unlockMinutes
        // after a confirmation.
        if (b.unlockLength == UnlockLength.FIXED) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Unlock ${b.name}?")
                .setMessage(BlockRules.describeChallenge(b))
                .setPositiveButton("Start") { _, _ -> doUnlock(b.unlockMinutes) }
                .setNegativeButton("Never mind", null).show()
            return
        }
        val edit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; hint = "1–${b.unlockMinutes}"
        }
        val wrap = FrameLayout(this).apply {
            setPadding(dp(24), dp(8), dp(24), 0); addView(edit)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Unlock ${b.name} for how long?")
            .setMessage("Minutes (1–${b.unlockMinutes}). " + BlockRules.describeChallenge(b))
            .setView(wrap)
            .setPositiveButton("Start") { _, _ ->
                val n = edit.text.toString().toIntOrNull()
                // Rejects blank, non-numeric and out-of-range input; with unlockMinutes 30,
                // entering 45 only shows a toast.
                if (n == null || n !in 1..b.unlockMinutes) toast("Choose 1–${b.unlockMinutes} minutes.")
                else doUnlock(n)
            }
            .setNegativeButton("Never mind", null).show()
    }

    /**
     * requestUnlock runs on a worker thread. A non-null result is a message for the user, shown
     * before the redraw.
     */
    private fun doUnlock(minutes: Int) {
        Thread {
            val why = BlockEngine.requestUnlock(this, id, minutes)
            runOnUiThread { if (why != null) toast(why); render() }
        }.start()
    }

    private fun typingChallenge(b: Block, live: BlockStore.Unlock) {
        // Set during render itself, so every later refresh tick leaves this challenge untouched.
        typing = true
        // New text is drawn on every render, so a redraw after a cancel or a resume always shows a
        // different goal.
        val goal = BlockEngine.randomText(b.textLength)
        hint("Type these ${goal.length} characters exactly (spaces don't matter; capitals do). " +
            "Leaving this screen gives you new text.")
        card {
            // The text to copy, in groups of five, monospace and not selectable.
            val tv = TextView(this@BlockActivity).apply {
                // The groups of five are for display only; spaces are stripped from the typed text
                // before comparing.
                text = goal.chunked(5).joinToString(" ")
                typeface = Typeface.MONOSPACE
                textSize = 19f; setTextColor(Palette.TEXT); setLineSpacing(0f, 1.3f)
                setPadding(dp(16), dp(16), dp(16), dp(16))
                // Not selectable and not long-clickable, so the goal text can't be copied.
                setTextIsSelectable(false)
                isLongClickable = false
            }
            target.addView(tv)
        }

        val counter = hint("0 / ${goal.length}")
        // Returning false from onCreateActionMode cancels the menu, so no cut, copy or paste
        // options appear.
        val noPaste = object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode?, menu: Menu?) = false
            override fun onPrepareActionMode(m: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(m: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(m: ActionMode?) {}
        }
        val field = EditText(this).apply {
            // The visible-password variation with no suggestions keeps the keyboard from offering
            // completions.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            isLongClickable = false
            customSelectionActionModeCallback = noPaste
            customInsertionActionModeCallback = noPaste
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        field.styleField()
        field.typeface = Typeface.MONOSPACE
        field.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b2: Int, c: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b2: Int, c: Int) {
                // A paste arrives as one change of several characters; reject it outright.
                if (c > 1) {
                    field.setText("")
                    counter.text = "No pasting — type it. Start again."
                    counter.setTextColor(Palette.RED)
                    return
                }
                val typed = s.toString().replace(" ", "")
                // Only a correct prefix counts as progress. For example, goal "abcde" with typed
                // "abd" mismatches at index 2, shown as "character 3".
                val ok = goal.startsWith(typed)
                counter.setTextColor(if (ok) Palette.MUTED else Palette.RED)
                counter.text = if (!ok) "Mistake at character ${typed.zip(goal).indexOfFirst { (x, y) -> x != y } + 1} — fix it to go on."
                    else "${typed.length} / ${goal.length}"
                if (typed == goal) {
                    // Disabling the field stops further edits from triggering completeText a
                    // second time.
                    field.isEnabled = false
                    Thread {
                        BlockEngine.completeText(this@BlockActivity, id)
                        runOnUiThread {
                            typing = false
                            toast("Unlocked for ${live.lengthMin} min.")
                            render()
                        }
                    }.start()
                }
            }
            override fun afterTextChanged(e: Editable?) {}
        })
        target.addView(field)
        wideButton("Cancel the unlock", style = Style.TONAL) {
            // Clears typing first, so the render that follows draws the normal unlock section
            // again.
            typing = false; BlockEngine.cancelUnlock(this, id); render()
        }
    }

    // ---- Deleting ----------------------------------------------------------------

    private fun confirmDelete(b: Block) {
        MaterialAlertDialogBuilder(this)
            .setTitle("Delete ${b.name}?")
            .setMessage("Deleting a block waits ${hm(Config.BLOCK_LOOSEN_DELAY_MS / 60_000)}. " +
                "It keeps working until then, and you can cancel.")
            .setPositiveButton("Request delete") { _, _ ->
                val out = BlockEngine.requestDelete(this, b.id)
                // Refused shows the reason in a dialog, Delayed shows the due time, and any other
                // outcome only redraws.
                if (out is BlockEngine.Outcome.Refused)
                    MaterialAlertDialogBuilder(this).setMessage(out.why)
                        .setPositiveButton("OK", null).show()
                else if (out is BlockEngine.Outcome.Delayed)
                    toast("Deletes at ${clock(out.dueAt)}.")
                render()
            }
            .setNegativeButton("Keep it", null).show()
    }

    /**
     * With a due time of 09:00, this gives "09:00" for today, "tomorrow 09:00" for tomorrow, and
     * otherwise the short local day name, e.g. "Fri 09:00".
     */
    private fun dayTime(t: LocalDateTime): String {
        val today = LocalDate.now(); val d = t.toLocalDate()
        val day = when {
            d == today -> ""
            d == today.plusDays(1) -> "tomorrow "
            else -> "${d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())} "
        }
        return "$day${t.toLocalTime()}"
    }
}
