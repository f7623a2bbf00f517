/*
 * Brings in a new build of this same app through a timed handoff. stage copies a picked APK into
 * one private file, checks it, asks UpdateClassifier how long to wait and records the deadline in
 * AllowlistStore. installIfDue is then called repeatedly with a trusted clock. Once the deadline
 * passes it re-checks the same file and hands it to a PackageInstaller session. cancel and
 * onUpdated clear that file. The staged file and the store's update record must stay in step, and
 * each exit path either clears the file or leaves it alone on purpose.
 */
package com.calbevex.guardian

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.security.MessageDigest

/**
 * Update path.
 *
 * Takes a picked APK, verifies it against the running app (package + signing-cert digest, and it
 * must be newer), stages it and starts the update countdown, then installs it via a
 * PackageInstaller session once the countdown has elapsed.
 */
object Updater {

    private const val TAG = "LBR8.Update"
    const val ACTION_STATUS = "com.calbevex.guardian.UPDATE_STATUS"   // stable install-commit callback action

    /**
     * There is one fixed staging path, so staging again overwrites any earlier APK. The folder is
     * created on every call, so callers need no setup.
     */
    private fun stagedFile(ctx: Context): File = File(File(ctx.filesDir, "update").apply { mkdirs() },
        "staged.apk")

    /** Result of staging an update. */
    sealed class Result {
        // deadline is in trusted epoch milliseconds. safe records whether the classifier chose the
        // short wait, and reason is its summary.
        data class Staged(val versionLabel: String, val deadline: Long, val safe: Boolean, val reason: String) : Result()
        data class Rejected(val reason: String) : Result()
    }

    /** Copy the picked APK URI into our staging area, verify it, and start the countdown. */
    fun stage(ctx: Context, uri: Uri): Result {
        val dest = stagedFile(ctx)
        try {
            // A null stream from the resolver gives Rejected without deleting anything. An
            // exception part-way through the copy removes the partial file before rejecting.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { input.copyTo(it) }
            } ?: return Result.Rejected("Couldn't open that file.")
        } catch (t: Throwable) {
            dest.delete()
            return Result.Rejected("Couldn't read that file: ${t.message}")
        }

        // verify returns null on success and a user-facing reason otherwise. Any reason discards
        // the staged copy.
        verify(ctx, dest)?.let { reason ->
            dest.delete()
            SelfLog.add(ctx, "Update REJECTED: $reason")
            return Result.Rejected(reason)
        }

        // The classifier decides the wait from the APK itself.
        val decision = try {
            UpdateClassifier.classify(ctx, dest)
        } catch (r: UpdateClassifier.Refused) {
            dest.delete()
            SelfLog.add(ctx, "Update REJECTED: ${r.reason}")
            return Result.Rejected(r.reason)
        }
        // The !! relies on verify having already parsed this same file, so archiveInfo cannot
        // return null here.
        val info = archiveInfo(ctx, dest)!!
        val label = "${info.versionName} (build ${info.longVersionCode})"
        // For example, a delayMs of 3_600_000 puts the deadline one hour after the current
        // trusted time, the clock that installIfDue compares it against. Without trusted time the
        // device clock could set it in the past, so the file is discarded and staging refused.
        val now = TrustedTime.now() ?: run {
            dest.delete()
            return Result.Rejected(TrustedTime.UNAVAILABLE)
        }
        val deadline = now + decision.delayMs
        AllowlistStore(ctx).setUpdate(deadline, label, decision.safe, decision.summary)
        SelfLog.add(ctx, "Update staged: $label — ${if (decision.safe) "SAFE" else "FULL"} wait, " +
            "because ${decision.summary}")
        Log.i(TAG, "staged $label tier=${if (decision.safe) "SAFE" else "FULL"} " +
            "delayMs=${decision.delayMs} why=${decision.summary}")
        return Result.Staged(label, deadline, decision.safe, decision.summary)
    }

    /** User cancelled a pending update — drop the staged APK and clear the signal. */
    fun cancel(ctx: Context) {
        stagedFile(ctx).delete()
        AllowlistStore(ctx).cancelUpdate()
        SelfLog.add(ctx, "Update cancelled")
    }

    /**
     * When the countdown has elapsed at the given trusted time, re-verify the staged APK and install
     * it via the PackageInstaller. Re-verifies so a tampered staged file is rejected even at install time.
     */
    fun installIfDue(ctx: Context, trustedNow: Long) {
        val store = AllowlistStore(ctx)
        val deadline = store.updateDeadline()
        // A deadline of 0 means nothing is pending. With deadline 5000 and trustedNow 4999, the
        // method returns and the update stays pending until a later call.
        if (deadline == 0L || trustedNow < deadline) return

        val dest = stagedFile(ctx)
        // A missing file becomes a rejection reason, so it follows the same discard-and-log path
        // as a failed check.
        val verdict = if (!dest.exists()) "staged file missing" else verify(ctx, dest)
        val wasSafe = store.updateSafe()
        // The pending record is cleared before any outcome is known. A rejected or failed install
        // therefore is not retried, and the user has to stage again.
        store.cancelUpdate()   // consume the signal either way

        verdict?.let {
            dest.delete()
            SelfLog.add(ctx, "Update NOT installed: $it")
            return
        }
        // Re-classify at install: a SAFE update must still qualify, otherwise it is dropped (fail-closed).
        if (wasSafe) {
            // Any exception, including Refused, counts as no longer safe. Only a fresh
            // classification with safe set to true lets a short-wait update go ahead.
            val stillSafe = runCatching { UpdateClassifier.classify(ctx, dest) }
                .getOrNull()?.safe == true
            if (!stillSafe) {
                dest.delete()
                SelfLog.add(ctx, "Update NOT installed: no longer qualifies for the short wait")
                return
            }
        }
        runCatching { install(ctx, dest) }.onSuccess {
            SelfLog.add(ctx, "Update installing…")
        }.onFailure { t ->
            Log.e(TAG, "install failed", t)
            SelfLog.add(ctx, "Update install FAILED: ${t.message}")
        }
    }

    // ── internals ───────────────────────────────────────────────────────────

    /** Package must match ours, signing digest must match ours, and the build must be newer. */
    private fun verify(ctx: Context, apk: File): String? {
        val pm = ctx.packageManager
        val info = archiveInfo(ctx, apk) ?: return "That isn't a valid app file."
        if (info.packageName != ctx.packageName) {
            return "That's a different app (${info.packageName}), not LBR8."
        }
        val ours = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val ourDigests = certDigests(ours)
        val theirs = certDigests(info)
        // Either side being empty rejects the file, so two empty digest sets never count as a
        // match. Sets are compared exactly, so an extra or missing signer also fails.
        if (theirs.isEmpty() || ourDigests.isEmpty() || theirs != ourDigests) {
            return "It isn't signed with your LBR8 key."
        }
        // An equal build number is rejected too. For example, build 12 against an installed build
        // 12 fails, and only 13 or higher passes.
        if (info.longVersionCode <= ours.longVersionCode) {
            return "It isn't newer (build ${info.longVersionCode} vs installed ${ours.longVersionCode})."
        }
        return null
    }

    private fun archiveInfo(ctx: Context, apk: File): PackageInfo? {
        val pm = ctx.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return null
        // getPackageArchiveInfo yields a bare ApplicationInfo — point its paths at the file.
        val ai = info.applicationInfo
        // The paths are set on the returned info so that later reads from the same PackageInfo
        // resolve against the staged file.
        if (ai != null) { ai.sourceDir = apk.path; ai.publicSourceDir = apk.path }
        return info
    }

    /** SHA-256 digests of the signing cert; rotation-aware, key-identity based. */
    private fun certDigests(info: PackageInfo): Set<String> {
        // With several signers, every current signer is hashed. Otherwise only the last entry of
        // the certificate history is kept, so a single-signer APK is compared by one digest.
        val arr = info.signingInfo?.let {
            if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
        } ?: emptyArray()
        // One MessageDigest is reused, because digest() resets it after each hash. Each digest is
        // rendered as lowercase hex before going into the set.
        val sha = MessageDigest.getInstance("SHA-256")
        val multipleSigners = info.signingInfo?.hasMultipleSigners() == true
        return (if (multipleSigners) arr.toList() else arr.toList().takeLast(1)).map { sig ->
            sha.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /** Push the verified APK into a PackageInstaller install session. */
    private fun install(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        // Install without user action where the platform allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session stays open only inside use. Bytes are written and fsynced before commit, so
        // the installer sees the whole file; a failed write abandons the session and its storage.
        val sessionId = pi.createSession(params)
        pi.openSession(sessionId).use { session ->
            try {
                apk.inputStream().use { input ->
                    session.openWrite("lbr8.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
            } catch (t: Throwable) {
                session.abandon()
                throw t
            }
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE allows the installer to add its status extras before
            // UpdateStatusReceiver gets the broadcast.
            val cb = PendingIntent.getBroadcast(
                ctx, sessionId,
                Intent(ctx, UpdateStatusReceiver::class.java).setAction(ACTION_STATUS),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            Log.i(TAG, "committing update session $sessionId")
            session.commit(cb.intentSender)
        }
    }

    /** Called when a new build installs successfully — drop the staged APK. */
    fun onUpdated(ctx: Context) {
        // Only the staged APK is removed here. The store's update record was already cleared in
        // installIfDue.
        stagedFile(ctx).delete()
    }
}
