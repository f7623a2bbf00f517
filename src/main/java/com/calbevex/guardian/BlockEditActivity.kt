/*
 * Builds a form in code for creating one block or editing the stored block whose id arrives in the
 * "block_id" extra, prefilled from that block. onCreate adds each section to target in order and
 * keeps the input views in lateinit fields. Apps, time windows and usable hours live in mutable
 * fields that dialogs change and that showApps, showWindows and showUseHours redraw. save reads
 * and checks the form, builds a Block and runs BlockRules.problems on it. It asks for confirmation
 * when strict is being turned on, then commit passes the block to BlockEngine.save and handles the
 * Refused, Applied or Delayed outcome.
 */
package com.calbevex.guardian

import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

/** Create or edit a block */
class BlockEditActivity : PlainScreen() {

    /**
     * Lazy, so the store is built on first use inside onCreate and not while the activity object
     * is being constructed, before it has a usable context.
     */
    private val store by lazy { BlockStore(this) }
    /**
     * Null means a new block is being created. An id with no stored block also leaves existing
     * null, so the screen then behaves as for a new block.
     */
    private val editingId by lazy { intent.getStringExtra(BlockActivity.EXTRA_ID) }

    private lateinit var name: EditText
    private lateinit var appsBox: LinearLayout
    private lateinit var appsButton: MaterialButton
    private lateinit var sites: EditText
    private lateinit var autoSites: MaterialSwitch
    private lateinit var autoNote: TextView
    private lateinit var windowBox: LinearLayout

    private lateinit var limitMin: EditText
    private lateinit var limitOpens: EditText
    /**
     * Position i holds the field for day number i + 1 (1 = Monday … 7 = Sunday), the same keys
     * dayLimitMinutes uses. onCreate fills all seven, and save dereferences them with !!.
     */
    private val dayFields = arrayOfNulls<EditText>(7)   // index 0 = Monday
    private lateinit var useHours: MaterialSwitch
    private lateinit var useFromBtn: MaterialButton
    private lateinit var useToBtn: MaterialButton
    private lateinit var wait: EditText
    private lateinit var textLen: EditText
    private lateinit var lengthGroup: MaterialButtonToggleGroup
    private lateinit var unlockMin: EditText
    private lateinit var strict: MaterialSwitch

    /**
     * Ids generated for the two length segments in onCreate. save checks only variableId, so any
     * other checked id is treated as FIXED.
     */
    private var fixedId = 0
    private var variableId = 0

    /**
     * Package names in the block. chooseApps replaces the whole set, chip close icons remove
     * single entries, and save copies it to a read-only set.
     */
    internal var apps = mutableSetOf<String>()
    /**
     * Working copy of the windows. addWindow and the row delete actions change it in place, and
     * save snapshots it with toList.
     */
    internal val windows = mutableListOf<TimeWindow>()
    /**
     * Usable hours in minutes after midnight. The defaults 14 * 60 = 840 and 16 * 60 = 960 show as
     * 14:00 and 16:00, and they are saved only while the useHours switch is on.
     */
    internal var useFrom = 14 * 60
    internal var useTo = 16 * 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val existing = editingId?.let { store.block(it) }

        header(if (existing == null) "New block" else "Edit block", existing?.name)

        section("Name")
        name = field("e.g. Social media", existing?.name ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

        section("Apps")
        // Copied into a new mutable set so edits here never change the set held by the loaded
        // block.
        apps = (existing?.apps ?: emptySet()).toMutableSet()
        appsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        target.addView(appsBox)
        appsButton = wideButton("Choose apps", style = Style.TONAL) { chooseApps() }
        card {
            // Switching on adds websites for every app already chosen, not only new ones.
            // Switching off removes nothing already added to the websites box.
            autoSites = switchRow(
                "Also block their websites",
                "Adds each app's website (Instagram → instagram.com) to the list below",
                true
            ) { on -> if (on) addSitesFor(apps) }
        }
        // Stays hidden until addSitesFor actually appends something.
        autoNote = hint("").apply {
            setTextColor(Palette.ACCENT)
            visibility = View.GONE
        }

        section("Websites")
        // A stored block's sites are shown sorted, one per line, which is the format addSitesFor
        // and save split on.
        sites = field(
            "One per line, e.g. youtube.com",
            existing?.sites?.sorted()?.joinToString("\n") ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        ).apply { minLines = 2; isSingleLine = false; gravity = Gravity.TOP or Gravity.START }
        hint("Subdomains are blocked too. Websites are blocked in Chrome (LBR8's only browser).")

        // Needs both appsBox and appsButton to exist, because it rebuilds the first and relabels
        // the second.
        showApps()

        section("When")
        hint("Blocked during these times. A window can run past midnight (e.g. 22:00–07:00). Same start and end = 24 hours.")
        // The stored windows replace any current content; a new block starts with none.
        windows.clear()
        windows.addAll(existing?.windows.orEmpty())
        windowBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        target.addView(windowBox)
        wideButton("+  Add time window", style = Style.TONAL) { addWindow() }
        showWindows()

        section("Daily limits (optional)")
        hint("Counts use of the block's apps (all together). Once used up, the apps and websites are blocked until midnight. Needs LBR8 to have Usage data access.")
        // Numeric field. A blank value is saved as null, which means no limit.
        limitMin = labelled("Minutes per day", existing?.dailyLimitMinutes?.toString() ?: "", "No limit")
        target.addView(TextView(this).apply {
            text = "Different minutes on some days (blank = same as above, 0 = no use that day)"
            textSize = 13f
            setTextColor(Palette.SOFT)
            setPadding(dp(4), dp(8), dp(4), dp(6))
        })
        // Seven equal-weight columns, each a day letter above a number field.
        target.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val letters = listOf("M", "T", "W", "T", "F", "S", "S")
            for (i in letters.indices) {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(TextView(context).apply {
                        text = letters[i]; textSize = 12f; setTextColor(Palette.MUTED); gravity = Gravity.CENTER
                    })
                    // One-based day number, so the field at position 0 reads the Monday (key 1)
                    // entry.
                    val day = i + 1
                    dayFields[i] = EditText(context).apply {
                        inputType = InputType.TYPE_CLASS_NUMBER
                        gravity = Gravity.CENTER
                        textSize = 15f
                        background = rounded(Palette.CARD, 12)
                        setTextColor(Palette.TEXT)
                        setHintTextColor(Palette.MUTED)
                        hint = "–"
                        setPadding(0, dp(12), 0, dp(12))
                        // Left empty when the stored block has no override for that day, so its
                        // hint "–" shows.
                        setText(existing?.dayLimitMinutes?.get(day)?.toString() ?: "")
                    }
                    addView(dayFields[i], LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dp(4) })
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Only columns after the first get a left margin, so the gaps fall between
                    // columns.
                    if (i > 0) leftMargin = dp(5)
                })
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(8) })
        limitOpens = labelled("Opens per day", existing?.dailyLimitOpens?.toString() ?: "", "No limit")

        section("Usable hours (optional)")
        // Stored times replace the 14:00–16:00 defaults only when the block has them.
        existing?.useFromMin?.let { useFrom = it }
        existing?.useToMin?.let { useTo = it }
        // Created before the switch so the switch's callback can show or hide it.
        val useRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), 0, dp(12), dp(12))
        }
        card {
            useHours = switchRow(
                "Only usable between set hours",
                "The apps and websites are blocked outside these hours, every day",
                existing?.hasUseHours == true,
            ) { on -> useRow.visibility = if (on) View.VISIBLE else View.GONE }
            useFromBtn = timeButton { pickTime("Usable from", useFrom) { useFrom = it; showUseHours() } }
            useToBtn = timeButton { pickTime("Usable until", useTo) { useTo = it; showUseHours() } }
            useRow.addView(useFromBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            useRow.addView(useToBtn, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(8) })
            target.addView(useRow)
        }
        // Sets the starting visibility from the switch's current state, so a stored block with
        // usable hours opens with its time buttons showing.
        useRow.visibility = if (useHours.isChecked) View.VISIBLE else View.GONE
        showUseHours()

        section("Unlocking")
        hint("What you must do to lift this block for a while (ignored if strict).")
        // New blocks start with a 10-minute wait, no typing challenge (0) and 15 unlock minutes.
        wait = labelled(
            "Wait first (minutes, 0 = none)",
            (existing?.waitMinutes ?: 10).toString(),
        )
        textLen = labelled(
            "Then type random characters (0 = none)",
            (existing?.textLength ?: 0).toString(),
        )
        lengthGroup = MaterialButtonToggleGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = true
        }
        // Adds the new segment to lengthGroup and returns it, so its generated id can be kept.
        fun segment(label: String): MaterialButton = MaterialButton(
            this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            text = label
            isAllCaps = false
            id = View.generateViewId()
            setTextColor(Palette.TEXT)
            lengthGroup.addView(this, LinearLayout.LayoutParams(0, dp(52), 1f))
        }
        fixedId = segment("Fixed length").id
        variableId = segment("Choose each time").id
        target.addView(lengthGroup, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(4); bottomMargin = dp(8) })
        // Only a stored VARIABLE selects the second segment; new blocks start on Fixed length.
        lengthGroup.check(if (existing?.unlockLength == UnlockLength.VARIABLE) variableId else fixedId)
        unlockMin = labelled(
            "Unlock minutes (fixed length, or the most you can choose)",
            (existing?.unlockMinutes ?: 15).toString(),
        )

        section("Strict mode")
        card {
            strict = switchRow(
                "Strict",
                "While this block is on it can't be unlocked, loosened or deleted. It only ends at its scheduled time.",
                existing?.strict == true,
            )
        }

        section("")
        // Passes the loaded block so save can reuse its id and compare its strict setting.
        wideButton(if (existing == null) "Create block" else "Save changes") { save(existing) }
        wideButton("Cancel", style = Style.TONAL) { finish() }
    }

    /**
     * Builds the button without adding it; the caller places it in useRow with its own layout
     * params.
     */
    private fun timeButton(onClick: () -> Unit) = MaterialButton(this).apply {
        isAllCaps = false
        textSize = 15f
        cornerRadius = dp(14)
        insetTop = 0
        insetBottom = 0
        minHeight = dp(48)
        backgroundTintList = ColorStateList.valueOf(Palette.CARD2)
        setTextColor(Palette.TEXT)
        setOnClickListener { onClick() }
    }

    /**
     * Adds the field to target as a side effect, so the order of calls fixes the order on screen.
     */
    private fun field(hint: String, value: String, inputType: Int) = EditText(this).apply {
        this.hint = hint
        setText(value)
        this.inputType = inputType
        styleField(this)
        target.addView(this)
    }

    /**
     * Adds a small label above a numeric field. The value is text, so blank stays blank.
     */
    private fun labelled(label: String, value: String, hintText: String = ""): EditText {
        target.addView(TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(Palette.SOFT)
            setPadding(dp(4), dp(8), dp(4), dp(6))
        })
        return field(hintText, value, InputType.TYPE_CLASS_NUMBER)
    }

    /**
     * Called after each time pick and once during onCreate, so the button labels follow useFrom
     * and useTo.
     */
    internal fun showUseHours() {
        useFromBtn.text = "From  ${BlockRules.hhmm(useFrom)}"
        useToBtn.text = "Until  ${BlockRules.hhmm(useTo)}"
    }

    /**
     * One offered app. alwaysBlocked is true when AllowlistStore does not allow the package.
     */
    internal data class Choice(val pkg: String, val label: String, val alwaysBlocked: Boolean)

    /**
     * The sheet offers only installed apps that have a launch intent and that BlockEngine.canBlock
     * accepts, sorted by lower-cased label so case does not split the order.
     */
    private fun chooseApps() {
        val pm = packageManager
        val allow = AllowlistStore(this)
        val choices = pm.getInstalledApplications(0)
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .filter { BlockEngine.canBlock(this, it.packageName) }
            .map { Choice(it.packageName, pm.getApplicationLabel(it).toString(), !allow.isAllowed(it.packageName)) }
            .sortedBy { it.label.lowercase() }
        /**
         * Starts ticked with the current apps that are also offered. Apps outside the offer are
         * kept apart and survive Done.
         */
        val chosen = choices.map { it.pkg }.filter { it in apps }.toMutableSet()
        // The rows currently listed; narrowed by the search box.
        var shown = choices
        /**
         * Kept because inside the adapter object, this refers to the adapter, not the activity.
         */
        val screen = this

        val dialog = BottomSheetDialog(this)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Rounded at the top corners only; see topRoundedSheet.
            background = topRoundedSheet(Palette.CARD, dp(24).toFloat())
            setPadding(dp(8), dp(10), dp(8), dp(12))
        }
        // Grab handle.
        panel.addView(View(this).apply {
            background = rounded(Palette.LINE, 9)
        }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(12)
        })
        panel.addView(TextView(this).apply {
            text = "Apps in this block"
            textSize = 19f
            setTextColor(Palette.TEXT)
            setTypeface(null, Typeface.BOLD)
            setPadding(dp(12), 0, dp(12), dp(10))
        })
        val search = EditText(this).apply {
            hint = "Search apps"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            background = rounded(Palette.CARD2, 14)
            setTextColor(Palette.TEXT)
            setHintTextColor(Palette.MUTED)
            textSize = 16f
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        panel.addView(search, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(8); rightMargin = dp(8); bottomMargin = dp(6)
        })
        val done = MaterialButton(this).apply {
            isAllCaps = false
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            cornerRadius = dp(16)
            insetTop = 0; insetBottom = 0
            minHeight = dp(54)
            backgroundTintList = ColorStateList.valueOf(Palette.ACCENT)
            setTextColor(Palette.ON_ACCENT)
        }
        /**
         * Reads shown on every call, so reassigning shown and calling notifyDataSetChanged
         * switches the list. Each getView builds a fresh row and ignores convertView.
         */
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = shown.size
            override fun getItem(position: Int): Any = shown[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val choice = shown[position]
                val row = LinearLayout(screen).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                }
                row.addView(ImageView(screen).apply {
                    setImageDrawable(iconOf(choice.pkg))
                }, LinearLayout.LayoutParams(dp(36), dp(36)))
                row.addView(TextView(screen).apply {
                    text = choice.label
                    textSize = 16f
                    setTextColor(Palette.TEXT)
                    setPadding(dp(14), 0, dp(8), 0)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(CheckBox(screen).apply {
                    isChecked = choice.pkg in chosen
                    // Display only: the row's item click does the toggling, so the box must not
                    // take the touch itself.
                    isClickable = false
                    isFocusable = false
                })
                return row
            }
        }
        val formList = ListView(this).apply {
            this.adapter = adapter
            divider = null
            isVerticalScrollBarEnabled = false
            setOnItemClickListener { _, _, position, _ ->
                val pkg = shown[position].pkg
                // add returns false when the package is already ticked, which turns the tap into a
                // removal.
                if (!chosen.add(pkg)) chosen.remove(pkg)
                adapter.notifyDataSetChanged()
                updateDone(done, chosen)
            }
        }
        // A fixed height: most of the screen.
        val listHeight = (resources.displayMetrics.heightPixels * 0.55).toInt()
        panel.addView(formList, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight))
        panel.addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(8); rightMargin = dp(8); topMargin = dp(8)
        })
        /**
         * Sets the count label once before any tap.
         */
        updateDone(done, chosen)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimmed, so a query of only spaces restores the full list. Matching is a
                // case-insensitive substring of the label. Ticks live in chosen, so they survive
                // searching.
                val query = s?.toString().orEmpty().trim()
                shown = if (query.isEmpty()) choices
                else choices.filter { it.label.contains(query, ignoreCase = true) }
                adapter.notifyDataSetChanged()
            }
        })

        // Apps not offered in the sheet stay as they were; the offered ones become what is ticked.
        done.setOnClickListener {
            // Example: apps {a, x}, offered {a, b}, ticked {b}. x was not offered and stays, a is
            // dropped, b is added: {x, b}. Websites are then added only for b, the app that is
            // new.
            val picked = choices.map { it.pkg }.toSet()
            val before = apps.toSet()
            apps = (apps.filter { it !in picked } + chosen).toMutableSet()
            showApps()
            if (autoSites.isChecked) addSitesFor(apps - before)
            dialog.dismiss()
        }

        dialog.setContentView(panel)
        (panel.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
        val behaviour = dialog.behavior
        /**
         * Opens fully at once, and skipCollapsed makes a drag-down dismiss the sheet rather than
         * stop half-way.
         */
        behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        behaviour.skipCollapsed = true
        dialog.show()
    }

    private fun updateDone(button: MaterialButton, chosen: Set<String>) {
        button.text = "Done · ${chosen.size} selected"
    }

    /**
     * GradientDrawable takes four corner pairs in the order top-left, top-right, bottom-right,
     * bottom-left, so only the two top corners get the radius.
     */
    private fun topRoundedSheet(color: Int, radius: Float) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }

    /**
     * For each picked app that has a known website, add it to the websites box.
     * The box stays an ordinary editable list that is only saved with the rest of the form.
     */
    internal fun addSitesFor(pkgs: Collection<String>) {
        // Splits on newlines, commas and spaces, so "a.com, b.com" yields two entries, the same
        // way save parses the box.
        val existing = sites.text.toString().split('\n', ',', ' ')
            .map { it.trim() }.filter { it.isNotEmpty() }
        val domains = existing.mapNotNull { BlockRules.normaliseDomain(it) }.toSet()
        // distinct removes a site suggested by more than one app. Suggestions are checked only
        // against what is already typed, not against each other.
        val suggested = pkgs.flatMap { AppSites.sitesFor(it) }
            .mapNotNull { BlockRules.normaliseDomain(it) }
            // Already covered by something typed: don't duplicate it, and don't add a
            // subdomain when its parent is already there (blocking "docs.google.com"
            // when "google.com" is listed adds nothing).
            .filterNot { s -> domains.any { d -> s == d || s.endsWith(".$d") } }
            .distinct()
        // Nothing new to add, so the box and the note stay untouched.
        if (suggested.isEmpty()) return

        // Rewrites the box one entry per line. Typed entries keep their original text, while
        // suggestions go in normalised.
        sites.setText((existing + suggested).joinToString("\n"))
        autoNote.text = "Added automatically: ${suggested.joinToString(", ")}. " +
            "Check them below; you can remove any before saving."
        autoNote.visibility = View.VISIBLE
    }

    /**
     * Clears and rebuilds the chips on every change. An app whose info cannot be loaded, for
     * example after an uninstall, shows its package name instead of a label.
     */
    private fun showApps() {
        appsBox.removeAllViews()
        val pm = packageManager
        val labelled = apps.map { pkg ->
            pkg to runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault(pkg)
        }.sortedBy { it.second.lowercase() }

        if (labelled.isEmpty()) {
            appsBox.addView(TextView(this).apply {
                text = "No apps yet."
                textSize = 14f
                setTextColor(Palette.MUTED)
                setPadding(dp(4), dp(2), dp(4), dp(2))
            })
        } else {
            val group = ChipGroup(this).apply { chipSpacingHorizontal = dp(6) }
            for ((pkg, label) in labelled) {
                group.addView(Chip(this).apply {
                    text = label
                    chipIcon = iconOf(pkg)
                    isChipIconVisible = chipIcon != null
                    chipIconSize = dp(22).toFloat()
                    isCloseIconVisible = true
                    setChipBackgroundColor(ColorStateList.valueOf(Palette.CARD2))
                    setTextColor(Palette.TEXT)
                    closeIconTint = ColorStateList.valueOf(Palette.MUTED)
                    chipStrokeWidth = 0f
                    // Removing an app leaves any websites added for it in the box.
                    setOnCloseIconClickListener {
                        apps.remove(pkg)
                        showApps()
                    }
                })
            }
            appsBox.addView(group)
        }
        // The count shows how many packages the block holds, including any not listed in the
        // sheet.
        appsButton.text = if (apps.isEmpty()) "Choose apps" else "Choose apps (${apps.size})"
    }

    private fun addWindow() {
        val names = arrayOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        // Monday to Friday start ticked.
        val checked = BooleanArray(7) { it < 5 }
        MaterialAlertDialogBuilder(this)
            .setTitle("Which days? (the day it starts)")
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Next") { _, _ ->
                val days = (1..7).filter { checked[it - 1] }.toSet()
                // Keeps the dialog's flow from going on to the time pickers with no day.
                if (days.isEmpty()) { toast("Pick at least one day."); return@setPositiveButton }
                // Starts at 9:00 (540) and ends at 17:00 (1020) by default. The window is added
                // only after both times are set, so cancelling a picker adds nothing. Start and
                // end are stored as picked, with no ordering check.
                pickTime("Starts at", 9 * 60) { start ->
                    pickTime("Ends at", 17 * 60) { end ->
                        windows.add(TimeWindow(days, start, end))
                        showWindows()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Converts the picked time to minutes after midnight, for example 22:30 → 1350. The initial
     * value is split back the same way (1350 → 22 and 30), in 24-hour mode.
     */
    internal fun pickTime(title: String, initial: Int, done: (Int) -> Unit) {
        TimePickerDialog(this, { _, h, m -> done(h * 60 + m) },
            initial / 60, initial % 60, true).apply { setTitle(title) }.show()
    }

    /**
     * Shows a plain note when there are no windows. Otherwise it builds one card with a deletable
     * row per window.
     */
    internal fun showWindows() {
        windowBox.removeAllViews()
        if (windows.isEmpty()) {
            windowBox.addView(TextView(this).apply {
                text = "No time windows."
                textSize = 14f
                setTextColor(Palette.MUTED)
                setPadding(dp(4), dp(2), dp(4), dp(4))
            })
            return
        }
        // card and row add to target, so target points at windowBox while the rows are built. It
        // is restored afterwards so later additions go to the outer form.
        val outer = target
        target = windowBox
        card {
            // Loops over a snapshot. Each delete removes by index and rebuilds at once, so the
            // captured indexes always match the current list.
            windows.toList().forEachIndexed { index, window ->
                row(
                    title = timeRange(window),
                    subtitle = dayLetters(window),
                    action = { windows.removeAt(index); showWindows() },
                )
            }
        }
        target = outer
    }

    private fun timeRange(w: TimeWindow): String {
        // Zero-padded hours and minutes, for example 1350 → "22:30" and 65 → "01:05".
        fun t(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
        // Equal start and end means the whole day, as the section hint says.
        return if (w.startMin == w.endMin) "All day"
        else "${t(w.startMin)} – ${t(w.endMin)}"
    }

    private fun dayLetters(w: TimeWindow): String {
        val letters = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        // Compares whole sets, so only exactly {1..5} reads "Weekdays". A set such as {1, 3}
        // prints as "Mon Wed".
        return when (w.days) {
            (1..7).toSet() -> "Every day"
            (1..5).toSet() -> "Weekdays"
            setOf(6, 7) -> "Weekends"
            else -> w.days.sorted().joinToString(" ") { letters[it - 1] }
        }
    }

    /**
     * Checks run in order: day limits, then websites, then BlockRules.problems, then the strict
     * confirmation. Any failure shows a message and leaves the form open.
     */
    private fun save(old: Block?) {
        val domains = sites.text.toString().split('\n', ',', ' ')
            .map { it.trim() }.filter { it.isNotEmpty() }
        // Any non-blank day entry that is not a whole number, such as "1.5", stops the save.
        if (dayFields.any { it!!.text.isNotBlank() && it.text.toString().trim().toIntOrNull() == null }) {
            message("Day limits must be whole minutes (or blank)."); return
        }
        // Blank days are skipped, so the map holds only days that were filled. For example, 0
        // typed under Saturday gives {6=0}.
        val dayLimits = dayFields.withIndex().mapNotNull { (i, f) ->
            f!!.text.toString().trim().toIntOrNull()?.let { (i + 1) to it }
        }.toMap()
        // Catch typos before they become a block that silently does nothing.
        val bad = domains.filter { BlockRules.normaliseDomain(it) == null }
        // Every entry in the box must normalise; one bad entry blocks the whole save.
        if (bad.isNotEmpty()) {
            message("These don't look like websites: ${bad.joinToString()}")
            return
        }

        // A blank daily limit becomes null, and a blank wait, text length or unlock minutes
        // becomes 0. Sites are stored normalised, and duplicates fall away in the set.
        val block = Block(
            id = old?.id ?: store.newId(),
            name = name.text.toString().trim(),
            apps = apps.toSet(),
            sites = domains.mapNotNull { BlockRules.normaliseDomain(it) }.toSet(),
            windows = windows.toList(),
            dailyLimitMinutes = limitMin.text.toString().trim().toIntOrNull(),
            dailyLimitOpens = limitOpens.text.toString().trim().toIntOrNull(),
            dayLimitMinutes = dayLimits,
            useFromMin = if (useHours.isChecked) useFrom else null,
            useToMin = if (useHours.isChecked) useTo else null,
            waitMinutes = wait.text.toString().trim().toIntOrNull() ?: 0,
            textLength = textLen.text.toString().trim().toIntOrNull() ?: 0,
            unlockLength = if (lengthGroup.checkedButtonId == variableId) UnlockLength.VARIABLE else UnlockLength.FIXED,
            unlockMinutes = unlockMin.text.toString().trim().toIntOrNull() ?: 0,
            strict = strict.isChecked,
        )

        // Takes one message per problem from BlockRules and shows them one per line.
        val problems = BlockRules.problems(block)
        if (problems.isNotEmpty()) {
            message(problems.joinToString("\n"))
            return
        }

        // Asks only when strict is being turned on: a new strict block, or an edit of a block that
        // was not strict. Saving a block that was already strict goes straight to commit.
        if (block.strict && (old == null || !old.strict)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Turn on strict mode?")
                .setMessage(
                    "While ${block.name} is on, you won't be able to unlock it, loosen it or delete " +
                    "it. It only ends at its scheduled time" +
                    (if (block.hasLimits) " (midnight, once a daily limit is used up)" else "") +
                    ". Turning strict off later counts as loosening."
                )
                .setPositiveButton("Yes, strict") { _, _ -> commit(block) }
                .setNegativeButton("Go back", null)
                .show()
        } else {
            commit(block)
        }
    }

    /**
     * Refused keeps the screen open with the reason. Applied and Delayed close it once the user
     * answers the follow-up dialog or toast.
     */
    private fun commit(b: Block) {
        when (val outcome = BlockEngine.save(this, b)) {
            is BlockEngine.Outcome.Refused -> message(outcome.why)
            is BlockEngine.Outcome.Applied -> {
                toast(if (outcome.cancelledPending)
                    "Saved. Applied now (the waiting change was cancelled)."
                else "Saved. Applied now.")
                // Daily limits need usage access; point the user to it when it is missing.
                if (BlockStore(this).blocks().any { it.hasLimits } &&
                    !BlockEngine.hasUsageAccess(this)
                ) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("One more step")
                        .setMessage(
                            "Daily limits need LBR8 to have \"Usage data access\". Until then, " +
                            "a limit counts as used up. Find LBR8 in the list and switch it on."
                        )
                        .setPositiveButton("Open settings") { _, _ ->
                            BlockActivity.openUsageAccess(this)
                            // Finishes after launching settings, so returning does not land back
                            // on the form.
                            finish()
                        }
                        .setNegativeButton("Later") { _, _ -> finish() }
                        .show()
                } else {
                    finish()
                }
            }
            is BlockEngine.Outcome.Delayed -> {
                // Shows when the loosening change applies, using clock(dueAt), and how long the
                // delay is, using BLOCK_LOOSEN_DELAY_MS converted to minutes.
                MaterialAlertDialogBuilder(this)
                    .setTitle("This change waits")
                    .setMessage(
                        "It loosens the block (${outcome.why.joinToString("; ")}), so it applies at " +
                        "${clock(outcome.dueAt)} (${BlockActivity.hm(Config.BLOCK_LOOSEN_DELAY_MS / 60000)}). " +
                        "Until then the current rules stay. You can cancel it on the block's page.\n\n" +
                        "Tip: changes that only make it stricter apply at once — save those separately."
                    )
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
            }
        }
    }

    /**
     * Returns the shown dialog. Callers show it and then return, so the form keeps what was typed.
     */
    private fun message(text: String): AlertDialog =
        MaterialAlertDialogBuilder(this).setMessage(text).setPositiveButton("OK", null).show()
}
