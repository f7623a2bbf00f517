/*
 * Keeps blocks and their runtime state in one private SharedPreferences file: JSON strings for
 * blocks, pending edits and unlocks, one plain string per block for the daily limit flag, and
 * string sets for applied apps, sites and active ids. There is no in-memory cache. Every read
 * parses the stored value again, and every write reads, changes and rewrites the whole value
 * through apply(). removeBlock links the parts by also dropping that block's unlock and limit
 * flag. toJson and fromJson define the one block encoding, used both by the stored list and by
 * pending edits.
 */
package com.calbevex.guardian

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Persistent storage of blocks + runtime state (unlocks, pending edits, hit flags). */
class BlockStore(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("lbr8_blocks", Context.MODE_PRIVATE)

    /**
     * Any parse failure, even in a single entry, returns an empty list rather than the blocks that
     * did parse.
     */
    fun blocks(): List<Block> = runCatching {
        val arr = JSONArray(prefs.getString(K_BLOCKS, "[]"))
        (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    fun block(id: String): Block? = blocks().firstOrNull { it.id == id }

    /**
     * Drops any block with the same id and appends the given one, so an updated block always moves
     * to the end of the list.
     */
    fun putBlock(b: Block) {
        val others = blocks().filter { it.id != b.id }
        prefs.edit().putString(K_BLOCKS, JSONArray(others.map { toJson(it) } + toJson(b)).toString()).apply()
    }

    fun removeBlock(id: String) {
        val remaining = blocks().filter { it.id != id }
        prefs.edit().putString(K_BLOCKS, JSONArray(remaining.map { toJson(it) }).toString()).apply()
        // These two cleanups each commit their own separate edit after the list is rewritten.
        clearUnlock(id)
        setLimitHitDay(id, null)
    }

    /**
     * Takes the first 8 characters of a random UUID string, which are 8 hex digits.
     */
    fun newId(): String = UUID.randomUUID().toString().take(8)

    // --- Pending edits, keyed by block id ---
    data class PendingEdit(val dueAt: Long, val block: Block?, val why: String)

    fun pendingEdits(): Map<String, PendingEdit> = runCatching {
        val obj = JSONObject(prefs.getString(K_PENDING, "{}"))
        obj.keys().asSequence().associateWith { id ->
            val o = obj.getJSONObject(id)
            // A missing "block" key gives a null block, a missing "why" gives an empty string, and
            // a missing dueAt throws, which empties the whole map.
            PendingEdit(
                dueAt = o.getLong("dueAt"),
                block = o.optJSONObject("block")?.let { fromJson(it) },
                why = o.optString("why"),
            )
        }
    }.getOrElse { emptyMap() }

    /** Set (or clear, when null) the pending edit for a block. */
    fun setPendingEdit(id: String, e: PendingEdit?) {
        // If the stored value cannot be parsed, the write starts from an empty object, so other
        // blocks' pending edits are lost.
        val obj = runCatching { JSONObject(prefs.getString(K_PENDING, "{}")) }.getOrElse { JSONObject() }
        if (e == null) obj.remove(id)
        else obj.put(id, JSONObject().put("dueAt", e.dueAt).put("why", e.why).apply {
            // A null block is written by leaving the key out, which pendingEdits reads back as
            // null.
            e.block?.let { put("block", toJson(it)) }
        })
        prefs.edit().putString(K_PENDING, obj.toString()).apply()
    }

    // --- Runtime unlock state ---
    data class Unlock(
        val readyAt: Long, val lengthMin: Int, val needsText: Boolean,
        val pauseFrom: Long, val pauseUntil: Long,
    )

    fun unlock(id: String): Unlock? = runCatching {
        /**
         * runCatching is inline, so this return exits unlock itself with null when the id has no
         * entry. A missing field throws instead and also ends in null.
         */
        val o = JSONObject(prefs.getString(K_UNLOCK, "{}")).optJSONObject(id) ?: return null
        Unlock(o.getLong("readyAt"), o.getInt("len"), o.getBoolean("text"),
            o.getLong("from"), o.getLong("until"))
    }.getOrElse { null }

    fun setUnlock(id: String, u: Unlock) {
        // Same fallback as setPendingEdit: an unparsable stored value is replaced, losing other
        // blocks' unlocks.
        val obj = runCatching { JSONObject(prefs.getString(K_UNLOCK, "{}")) }.getOrElse { JSONObject() }
        obj.put(id, JSONObject()
            .put("readyAt", u.readyAt).put("len", u.lengthMin).put("text", u.needsText)
            .put("from", u.pauseFrom).put("until", u.pauseUntil))
        prefs.edit().putString(K_UNLOCK, obj.toString()).apply()
    }

    fun clearUnlock(id: String) {
        val obj = runCatching { JSONObject(prefs.getString(K_UNLOCK, "{}")) }.getOrElse { JSONObject() }
        // Writes only when an entry existed, so clearing an absent id commits nothing.
        if (obj.has(id)) { obj.remove(id); prefs.edit().putString(K_UNLOCK, obj.toString()).apply() }
    }

    // --- Daily limit reached-flag (per day) ---
    fun limitHitDay(id: String): String? = prefs.getString(K_HIT + id, null)
    /**
     * Each block has its own key, "hit_" plus its id. A null day removes the key instead of
     * storing null.
     */
    fun setLimitHitDay(id: String, day: String?) {
        prefs.edit().apply { if (day == null) remove(K_HIT + id) else putString(K_HIT + id, day) }.apply()
    }

    // --- Applied apps and sites ---
    fun appliedApps(): Set<String> = prefs.getStringSet(K_APPS, emptySet()) ?: emptySet()
    fun appliedSites(): Set<String> = prefs.getStringSet(K_SITES, emptySet()) ?: emptySet()
    /** Set both in one edit. */
    fun setApplied(apps: Set<String>, sites: Set<String>) =
        prefs.edit().putStringSet(K_APPS, apps).putStringSet(K_SITES, sites).apply()

    // --- Active block ids ---
    fun activeIds(): Set<String> = prefs.getStringSet(K_ACTIVE, emptySet()) ?: emptySet()
    fun setActiveIds(s: Set<String>) { prefs.edit().putStringSet(K_ACTIVE, s).apply() }

    companion object {
        private const val K_BLOCKS = "blocks"
        private const val K_UNLOCK = "unlock"
        private const val K_PENDING = "pending"
        private const val K_HIT = "hit_"
        private const val K_APPS = "applied_apps"
        private const val K_SITES = "applied_sites"
        private const val K_ACTIVE = "active_ids"

        /**
         * Lists and day sets are sorted, so equal blocks encode to the same JSON. Null limits and
         * null use times are stored as -1, and dayLimits keys are the day numbers as strings.
         */
        fun toJson(b: Block) = JSONObject()
            .put("id", b.id).put("name", b.name)
            .put("apps", JSONArray(b.apps.sorted()))
            .put("sites", JSONArray(b.sites.sorted()))
            .put("windows", JSONArray(b.windows.map {
                JSONObject().put("days", JSONArray(it.days.sorted())).put("start", it.startMin).put("end", it.endMin)
            }))
            .put("limitMin", b.dailyLimitMinutes ?: -1)
            .put("limitOpens", b.dailyLimitOpens ?: -1)
            .put("wait", b.waitMinutes).put("text", b.textLength)
            .put("lenMode", b.unlockLength.name).put("len", b.unlockMinutes)
            .put("strict", b.strict)
            .put("dayLimits", JSONObject().apply { b.dayLimitMinutes.forEach { (d, m) -> put(d.toString(), m) } })
            .put("useFrom", b.useFromMin ?: -1)
            .put("useTo", b.useToMin ?: -1)

        /**
         * Required keys that are missing throw JSONException, and an unknown lenMode name throws
         * from valueOf. Callers such as blocks() catch both.
         */
        fun fromJson(o: JSONObject): Block {
            fun strs(key: String): Set<String> {
                val a = o.getJSONArray(key); return (0 until a.length()).map { a.getString(it) }.toSet()
            }
            val winsArr = o.getJSONArray("windows")
            val windows = (0 until winsArr.length()).map {
                val w = winsArr.getJSONObject(it)
                val days = w.getJSONArray("days")
                TimeWindow((0 until days.length()).map { d -> days.getInt(d) }.toSet(), w.getInt("start"), w.getInt("end"))
            }
            return Block(
                id = o.getString("id"), name = o.getString("name"),
                apps = strs("apps"), sites = strs("sites"), windows = windows,
                dailyLimitMinutes = o.getInt("limitMin").takeIf { it > 0 },
                dailyLimitOpens = o.getInt("limitOpens").takeIf { it > 0 },
                waitMinutes = o.getInt("wait"), textLength = o.getInt("text"),
                unlockLength = UnlockLength.valueOf(o.getString("lenMode")),
                unlockMinutes = o.getInt("len"), strict = o.getBoolean("strict"),
                dayLimitMinutes = o.optJSONObject("dayLimits")?.let { dl ->
                    dl.keys().asSequence().associate { it.toInt() to dl.getInt(it) }
                } ?: emptyMap(),
                useFromMin = o.optInt("useFrom", -1).takeIf { it >= 0 },
                useToMin = o.optInt("useTo", -1).takeIf { it >= 0 },
            )
        }
    }
}
