/*
 * Drives the real screens and receivers under Robolectric: the block editor, the block screen, the
 * dashboard's update flow, and the Updater path from staging to install. Each test starts with
 * Host.provision, which makes the app device owner. It then uses Host helpers to click by label,
 * read on-screen texts and let background work settle. Results are checked in BlockStore,
 * AllowlistStore, SelfLog and the device policy manager. Update tests get time from a local
 * SntpServer on Host.ntpPort: with none open, staging is refused, and an offset makes network time
 * run ahead of the device clock.
 */
package com.calbevex.guardian

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ntp.SntpServer
import java.io.File
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Finds an editor field by its hint text, searching every view under the window.
     */
    private fun edit(a: BlockEditActivity, hint: String): EditText =
        all(a.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }

    /**
     * Flattens a view tree depth-first, listing each parent before its children, so first and last
     * follow layout order.
     */
    private fun all(v: android.view.View): List<android.view.View> =
        listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun createBlockInEditorSuspendsItsAppsAndBlocksItsSites() {
        installApp("com.instagram.android", "Instagram")
        Host.provision()
        val a = Robolectric.buildActivity(BlockEditActivity::class.java).setup().get()
        // Saving with no name must show a dialog and store nothing, so validation runs before any
        // block is written.
        Host.click(a.window.decorView, "Create block")
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("Give the block a name.") })
        assertTrue(BlockStore(Host.app).blocks().isEmpty())
        ShadowDialog.getLatestDialog().dismiss()

        edit(a, "e.g. Social media").setText("Social")
        Host.click(a.window.decorView, "Choose apps")
        val sheet = ShadowDialog.getLatestDialog()
        val list = all(sheet.window!!.decorView).filterIsInstance<ListView>().first()
        // Ticking the first listed app, the one installed above, also fills the sites field with
        // instagram.com, as the next assertion checks.
        list.performItemClick(null, 0, 0)
        Host.click(sheet.window!!.decorView, "Done · 1 selected")
        assertTrue(edit(a, "One per line, e.g. youtube.com").text.toString().contains("instagram.com"))
        val t = LocalDateTime.now()
        // Adds a window that starts at the current minute and lasts an hour, on every day. The end
        // is taken mod 1440, so a start after 23:00 still gives an end inside the day. The window
        // goes straight into the activity's list, and showWindows redraws it.
        a.windows += TimeWindow((1..7).toSet(), t.hour * 60 + t.minute, (t.hour * 60 + t.minute + 60) % 1440)
        a.showWindows()
        all(a.window.decorView).filterIsInstance<EditText>().first { it.hint == "No limit" }.setText("30")
        // The last switch in the layout turns on strict mode. Saving a strict block then asks for
        // confirmation, answered with Yes, strict.
        all(a.window.decorView).filterIsInstance<MaterialSwitch>().last().isChecked = true
        Host.click(a.window.decorView, "Create block")
        pressDialog("Yes, strict")

        val b = BlockStore(Host.app).blocks().single()
        assertEquals("Social", b.name)
        assertEquals(setOf("instagram.com"), b.sites)
        assertTrue(b.strict && b.dailyLimitMinutes == 30)
        // The window is active now, so saving suspends the app at once and puts its site into
        // Chrome's URLBlocklist restriction.
        assertTrue(suspended("com.instagram.android"))
        assertTrue(dpm().getApplicationRestrictions(admin, "com.android.chrome")
            .getStringArray("URLBlocklist")!!.contains("instagram.com"))
    }

    @Test
    fun blockScreenShowsStatesAndTodaysUsage() {
        installApp("com.example.game", "Game")
        Host.provision()
        // Usage access must be allowed in app ops before the block screen can read
        // UsageStatsManager events.
        shadowOf(Host.app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), Host.app.packageName,
            android.app.AppOpsManager.MODE_ALLOWED)
        val now = System.currentTimeMillis()
        val usm = shadowOf(Host.app.getSystemService(UsageStatsManager::class.java))
        // The game is in front from 20 to 5 minutes ago, which is 15 minutes against a 60-minute
        // limit: 15 of 60 used, 45 left.
        usm.addEvent("com.example.game", now - 20 * 60_000, UsageEvents.Event.MOVE_TO_FOREGROUND)
        usm.addEvent("com.example.game", now - 5 * 60_000, UsageEvents.Event.MOVE_TO_BACKGROUND)
        val b = Block("b1", "Games", setOf("com.example.game"), emptySet(), emptyList(), 60, null,
            0, 0, UnlockLength.FIXED, 15, false)
        BlockStore(Host.app).putBlock(b)
        // Each call builds a fresh BlockActivity for id b1 and waits for its background loading,
        // so it reflects the block as stored at that moment.
        fun open() = Robolectric.buildActivity(BlockActivity::class.java,
            Intent().putExtra(BlockActivity.EXTRA_ID, "b1")).setup().get().also { Host.settle() }
        var s = Host.texts(open().window.decorView)
        assertTrue(s.containsAll(listOf("Off now", "15 of 60 min", "45 min left")))

        // Lowering the limit to 10 minutes puts the 15 already used over it, so the block is on
        // until midnight.
        BlockStore(Host.app).putBlock(b.copy(dailyLimitMinutes = 10))
        val a = open()
        s = Host.texts(a.window.decorView)
        assertTrue(s.containsAll(listOf("Blocking now", "Daily limit used up, until midnight", "Used up")))
        // Unlocking goes through a confirmation dialog, after which the screen reads Unlocked.
        Host.click(a.window.decorView, "Unlock…")
        pressDialog("Start")
        assertTrue(Host.texts(a.window.decorView).contains("Unlocked"))
    }

    @Test
    fun updateRejectsNonApkCancelsAndRecordsInstallerOutcomes() {
        Host.provision()
        // A file with an .apk name but text content is turned away with a plain message, before
        // any other check.
        val junk = File(Host.app.cacheDir, "junk.apk").apply { writeText("not an apk") }
        val r = Updater.stage(Host.app, Uri.fromFile(junk))
        assertEquals(Updater.Result.Rejected("That isn't a valid app file."), r)

        // Recording a pending update directly makes the dashboard show it with a Cancel button.
        // Cancelling resets the deadline to 0.
        AllowlistStore(Host.app).setUpdate(1, "2.0 (build 2)", true, "same program, same rules")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.settle() }
        assertTrue(Host.texts(a.window.decorView).contains("Update 2.0 (build 2)"))
        Host.click(a.window.decorView, "Cancel")
        assertEquals(0L, AllowlistStore(Host.app).updateDeadline())

        // A failure broadcast from the installer is logged together with its status message.
        val status = Intent(Updater.ACTION_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_VERSION_DOWNGRADE")
        UpdateStatusReceiver().onReceive(Host.app, status)
        assertTrue(SelfLog.read(Host.app).contains("Update install FAILED: INSTALL_FAILED_VERSION_DOWNGRADE"))
        // A pending-user-action status makes the receiver start the confirmation intent carried in
        // EXTRA_INTENT.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateStatusReceiver().onReceive(Host.app, Intent(Updater.ACTION_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(Host.app).nextStartedActivity.action)

        dpm().setPackagesSuspended(admin, arrayOf("com.example.none"), false)
        // After the app is replaced, the receiver logs the running version and deletes the staged
        // file.
        PackageReplacedReceiver().onReceive(Host.app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertTrue(SelfLog.read(Host.app).contains("Updated to 1.0 (build 1)"))
        assertFalse(File(Host.app.filesDir, "update/staged.apk").exists())
    }

    @Test
    fun updateOpenedOrPickedWaitsThenInstallsWhenDue() {
        Host.provision()
        installFromApk()
        // The server answers Host.CLOCK_SET_BACK_MS ahead, so the device clock looks set back
        // against network time.
        SntpServer(Host.ntpPort, Host.CLOCK_SET_BACK_MS).use {
            // Opening the dashboard with a VIEW intent for an APK stages it and reports the
            // outcome in a dialog.
            val a = Robolectric.buildActivity(MainActivity::class.java,
                Intent(Intent.ACTION_VIEW, Uri.fromFile(apk("same")))).setup().get()
            Host.settleUntil { ShadowDialog.getLatestDialog() != null }
            var d = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)
            assertTrue(d.contains("Update 2.0 (build 2) accepted"))
            // The dialog names the wait length and the classifier's reason.
            assertTrue(d.any { it.contains("(short wait)") && it.contains("Why: same program, same rules.") })
            pressDialog("OK")
            // Cancel on the dashboard drops the staged file as well as the deadline.
            Host.click(a.window.decorView, "Cancel")
            assertFalse(File(Host.app.filesDir, "update/staged.apk").exists())

            forgetStagedParse()
            Host.click(a.window.decorView, "Choose update file (.apk)")
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            val first = ShadowDialog.getLatestDialog()
            // The picker's result is delivered as though a file had been chosen. The policy in
            // that APK is weaker, so it gets the full wait and its weakening is listed.
            shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk("weaker"))))
            // Waits until a new dialog has replaced the first one, since staging finishes in the
            // background.
            Host.settleUntil { ShadowDialog.getLatestDialog() !== first }
            d = Host.texts(ShadowDialog.getLatestDialog().window!!.decorView)
            assertTrue(d.any { it.contains("(full wait)") && it.contains("Teardown delay shortened") })
            // The check runs while the deadline is still ahead, so nothing installs, as the log
            // assertion after the server closes confirms.
            Checker.run(Host.app)
        }
        assertFalse(SelfLog.read(Host.app).contains("Update installing…"))

        val store = AllowlistStore(Host.app)
        assertTrue(store.updateDeadline() > 0)
        // Moving the deadline into the past makes the next check due. A new server with no offset
        // supplies the time for it.
        store.setUpdate(System.currentTimeMillis() - 1, store.updateVersion(), false, store.updateReason())
        SntpServer(Host.ntpPort).use { Checker.run(Host.app) }
        assertTrue(SelfLog.read(Host.app).contains("Update installing…"))
        val installer = Host.app.packageManager.packageInstaller
        // The installer's answer, with the status extra that Robolectric's own success call leaves out.
        val session = org.robolectric.shadow.api.Shadow.extract<Any>(installer.openSession(installer.allSessions.single().sessionId))
        // Takes the session's status receiver by reflection and sends success by hand. The settle
        // that follows lets the app's receiver log it.
        org.robolectric.util.ReflectionHelpers.getField<android.content.IntentSender>(session, "statusReceiver")
            .sendIntent(Host.app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        Host.settle()
        assertTrue(SelfLog.read(Host.app).contains("Update installed"))
    }

    @Test
    fun updateClassifierAndVerifyOutcomesFromRealApks() {
        Host.provision()
        installFromApk()
        // stage clears the cached parse first, so each APK is read fresh. staged fails the test,
        // printing the result, unless the APK was staged.
        fun stage(name: String) = forgetStagedParse().let { Updater.stage(Host.app, Uri.fromFile(apk(name))) }
        fun staged(name: String) = stage(name).let { it as? Updater.Result.Staged ?: error("$name: $it") }
        // With no SntpServer running, staging is refused for lack of network time and leaves no
        // staged file.
        assertEquals(Updater.Result.Rejected("Couldn't get the time from the network. Try again when online."), stage("same"))
        assertFalse(File(Host.app.filesDir, "update/staged.apk").exists())
        SntpServer(Host.ntpPort).use {
            // Each APK's classification is checked by its reason text. Only the tightened one may
            // take the short wait.
            assertTrue(staged("tighter").let { it.safe && it.reason.startsWith("same program, rules only tightened (") })
            assertEquals("the program itself changed (assets/changed.txt)", staged("changed").reason)
            assertEquals("the app's parts/permissions changed (permissions)", staged("perms").reason)
            assertFalse(staged("weaker").safe)
            // A policy with a delay over 30 days is rejected outright rather than staged.
            assertTrue((stage("insane") as Updater.Result.Rejected).reason.contains("over 30 days"))
            assertEquals(Updater.Result.Rejected("That's a different app (com.example.other), not LBR8."), stage("otherapp"))
            assertEquals(Updater.Result.Rejected("It isn't newer (build 1 vs installed 1)."), stage("installed"))

            // A SEND intent with the APK as EXTRA_STREAM is handled too. Its rejection arrives as
            // a toast, not a dialog.
            val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apk("otherkey")))
            Robolectric.buildActivity(MainActivity::class.java, send).setup()
            Host.settleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Update rejected: It isn't signed with your LBR8 key.", ShadowToast.getTextOfLatestToast())

            // A screen closed while its file is checked shows no dialog; the update is staged all the same.
            Updater.cancel(Host.app)
            forgetStagedParse()
            // Creating and then destroying the screen closes it while the file is still being
            // checked. Waiting for the deadline shows that staging finished anyway.
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(apk("same")))).create().destroy()
            Host.settleUntil { AllowlistStore(Host.app).updateDeadline() > 0 }
            Host.settle()
        }
        // Checked after the server closes: no dialog was ever shown for the destroyed screen.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun shortWaitUpdateIsRecheckedAtInstall() {
        Host.provision()
        installFromApk()
        // Stages the same APK with network time, then swaps the staged file for one whose program
        // changed. The update is then marked due with the short wait.
        val s = SntpServer(Host.ntpPort).use { Updater.stage(Host.app, Uri.fromFile(apk("same"))) } as Updater.Result.Staged
        apk("changed").copyTo(File(Host.app.filesDir, "update/staged.apk"), overwrite = true)
        forgetStagedParse()
        AllowlistStore(Host.app).setUpdate(1, s.versionLabel, true, s.reason)
        // installIfDue reads the staged file again before installing, so the swapped file fails
        // the short-wait check and no installer session opens.
        Updater.installIfDue(Host.app, 2)
        assertTrue(SelfLog.read(Host.app).contains("Update NOT installed: no longer qualifies for the short wait"))
        assertTrue(Host.app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
