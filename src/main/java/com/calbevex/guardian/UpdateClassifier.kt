/*
 * Decides whether an incoming APK is a safe update or needs the full waiting period, by comparing
 * it with the installed APK and the current policy. classify first loads and sanity-checks the
 * incoming policy, then collects reasons from three checks: per-entry SHA-256 hashes of program
 * files, a structural comparison of both manifests, and policy weakenings. Any reason at all makes
 * the update unsafe and uses the full-update delay. Only when none is found is it marked safe,
 * with the safe-update delay and a note on any tightenings.
 */
package com.calbevex.guardian

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Decides how much checking a new app version needs before it may install.
 *
 * The check compares what the new version is built from against the
 * installed one:
 *
 *   - program unchanged + rules unchanged/tightened → SAFE update (short wait)
 *   - program unchanged + rules weakened            → FULL (any weakening)
 *   - program changed + rules unchanged/tightened   → FULL (why it must wait)
 *   - program changed + rules weakened              → FULL (strictest: both)
 *   - new rules fail their sanity checks            → REFUSED
 *
 * "Program" means every file *except* the policy, the manifest and META-INF/.
 * The manifest is checked separately below structurally (never as raw bytes):
 * components, permissions, and the security-relevant application attributes
 * are compared.
 */
object UpdateClassifier {

    /** The outcome of classifying one incoming update. */
    data class Decision(val safe: Boolean, val delayMs: Long, val reasons: List<String>) {
        /**
         * Joins every reason with "; " into one line of text.
         */
        val summary: String get() = reasons.joinToString("; ")
    }

    /**
     * Thrown only when the incoming policy reports sanity problems. The message is those problems
     * joined with "; ".
     */
    class Refused(val reason: String) : Exception(reason)

    /**
     * Classify [incoming]. [Decision.safe] = neither the program, the manifest
     * nor the rules got weaker (safe-update delay); otherwise the full-update
     * delay applies. Throws [Refused] if the incoming policy reports sanity
     * problems.
     */
    fun classify(ctx: Context, incoming: File): Decision {
        val current = Policy.current
        /**
         * A missing or unreadable policy does not throw. It returns an unsafe decision with the
         * full delay and skips all other checks.
         */
        val newPolicy = Policy.fromApk(incoming)
            ?: return Decision(false, current.fullUpdateDelayMs,
                listOf("its rules file is missing or unreadable"))

        /**
         * Runs before any archive is opened, so a policy with sanity problems is refused without
         * hashing either APK.
         */
        newPolicy.sanityProblems().takeIf { it.isNotEmpty() }
            ?.let { throw Refused(it.joinToString("; ")) }

        val installed = File(ctx.applicationInfo.sourceDir)
        val reasons = mutableListOf<String>()

        // Did the program (code/resources/assets/natives, everything but the
        // policy + manifest) change?
        val programDiff = programDifferences(installed, incoming)
        if (programDiff.isNotEmpty())
            /**
             * Names at most three files. With five differences, for example, the first three
             * sorted names are shown, followed by ", …".
             */
            reasons += "the program itself changed (${programDiff.take(3).joinToString()}" +
                       if (programDiff.size > 3) ", …)" else ")"

        // Did the app's parts / declared surface / risky flags change?
        val shapeDiff = manifestDifferences(ctx, incoming)
        if (shapeDiff.isNotEmpty()) reasons += "the app's parts/permissions changed (${shapeDiff.take(3).joinToString()})"

        // Did the rules get weaker?
        reasons += current.weakeningsIn(newPolicy)

        /**
         * The first three checks only add reasons, so any single program change, manifest change
         * or weakening forces the full delay.
         */
        if (reasons.isNotEmpty()) return Decision(false, current.fullUpdateDelayMs, reasons)

        /**
         * Tightenings change only the wording of the reason. The safe delay applies whether or not
         * there are any.
         */
        val tight = current.tighteningsIn(newPolicy)
        val why = if (tight.isEmpty()) "same program, same rules"
                  else "same program, rules only tightened (${tight.joinToString()})"
        return Decision(true, current.safeUpdateDelayMs, listOf(why))
    }

    /** Policy, manifest and META-INF/ entries are excluded from "the program". */
    fun ignored(name: String): Boolean =
        name == Policy.ENTRY || name == "AndroidManifest.xml" || name.startsWith("META-INF/")

    /** Names of every program file that is new, removed, or content-changed. */
    fun programDifferences(a: File, b: File): List<String> {
        val ha = entryHashes(a)
        val hb = entryHashes(b)
        // Uses the union of names, so a file in only one archive compares a hash with null and is
        // listed as added or removed. Sorting keeps the order of the names stable.
        return (ha.keys + hb.keys).filter { ha[it] != hb[it] }.sorted()
    }

    /**
     * Reads and hashes every non-directory entry that is not ignored. The whole archive is read on
     * each call.
     */
    private fun entryHashes(apk: File): Map<String, String> =
        ZipFile(apk).use { zip ->
            zip.entries().asSequence()
                .filter { !it.isDirectory && !ignored(it.name) }
                .associate { it.name to zip.getInputStream(it).use { s -> sha256(s) } }
        }

    private fun sha256(s: InputStream): String {
        val d = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        // Reads until read returns -1. A zero-length read simply adds nothing to the digest.
        while (true) { val n = s.read(buf); if (n < 0) break; d.update(buf, 0, n) }
        // Produces 64 lowercase hex characters, two per digest byte.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * MATCH_DISABLED_COMPONENTS makes disabled components appear in the shape, so toggling enabled
     * state still counts as a change.
     */
    private const val FLAGS = PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or
        PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS or PackageManager.MATCH_DISABLED_COMPONENTS or
        PackageManager.GET_PERMISSIONS

    /** Notable structural differences in the manifest, compared structurally. */
    private fun manifestDifferences(ctx: Context, incoming: File): List<String> {
        val pm = ctx.packageManager
        val srcInstalled = ctx.applicationInfo.sourceDir
        val ipkg = pm.getPackageArchiveInfo(srcInstalled, FLAGS)
            ?: return listOf("installed manifest unreadable")
        val npkg = pm.getPackageArchiveInfo(incoming.path, FLAGS)
            ?: return listOf("manifest unreadable")
        // Points each ApplicationInfo at the archive it was parsed from.
        ipkg.applicationInfo?.apply { sourceDir = srcInstalled; publicSourceDir = srcInstalled }
        npkg.applicationInfo?.apply { sourceDir = incoming.path; publicSourceDir = incoming.path }

        val out = mutableListOf<String>()

        val oldShape = shape(ipkg); val newShape = shape(npkg)
        if (oldShape != newShape) {
            val added = newShape - oldShape
            val removed = oldShape - newShape
            // Only the alphabetically first differing line is named, cut before " exported". For
            // example, "service a.B exported=true …" becomes "service a.B".
            val first = (added + removed).sorted().firstOrNull()
            out += "components" + (first?.let { " (${it.substringBefore(" exported")})" } ?: "")
        }
        // A null permission list counts as empty. Because these are sets, order and duplicates do
        // not matter.
        val oldPerms = ipkg.requestedPermissions?.toSet() ?: emptySet()
        val newPerms = npkg.requestedPermissions?.toSet() ?: emptySet()
        if (oldPerms != newPerms) out += "permissions"

        val oa = ipkg.applicationInfo; val na = npkg.applicationInfo
        if (oa == null || na == null) out += "application info"
        else {
            // Only these three bits are compared, so other application flags may change without
            // being reported.
            val risky = ApplicationInfo.FLAG_DEBUGGABLE or ApplicationInfo.FLAG_ALLOW_BACKUP or ApplicationInfo.FLAG_TEST_ONLY
            if ((oa.flags and risky) != (na.flags and risky)) out += "debuggable/testOnly/backup flags"
            // A change to either the target or the minimum SDK level is reported.
            if (oa.targetSdkVersion != na.targetSdkVersion || oa.minSdkVersion != na.minSdkVersion) out += "SDK levels"
        }
        return out
    }

    /**
     * Builds one string per component, so any change in kind, name, exported, enabled or
     * permission details yields a different set.
     */
    private fun shape(p: PackageInfo): Set<String> {
        // One line per component: kind, name, exported/enabled state and its permission details.
        fun <T : ComponentInfo> c(what: String, infos: Array<out T>?, perm: (T) -> String?): List<String> =
            infos?.map {
                "$what ${it.name} exported=${it.exported} enabled=${it.enabled} perm=${perm(it)}"
            }.orEmpty()
        // Receivers are read as ActivityInfo, the same type as activities.
        return (c("activity", p.activities) { it.permission } +
            c("receiver", p.receivers) { it.permission } +
            c("service", p.services) {
                // The foreground service type is read only on API 29 and later. Below that both
                // sides record 0 and always match.
                "${it.permission} fgs=${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.foregroundServiceType else 0}"
            } +
            c("provider", p.providers) {
                // For providers, the read permission, write permission and authority are all part
                // of the compared line.
                "${it.readPermission}/${it.writePermission}/${it.authority}"
            }).toSet()
    }
}
