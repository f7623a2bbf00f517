package com.calbevex.guardian

import android.content.Intent
import android.os.Looper
import android.os.UserManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ntp.SntpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.LocalDateTime
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EnforcementTest {
    private val um get() = Host.app.getSystemService(UserManager::class.java)

    /** A block on now (its window began this minute) for [apps]. */
    private fun onNow(id: String, apps: Set<String>, sites: Set<String> = emptySet(), strict: Boolean = false): Block {
        val t = LocalDateTime.now()
        val start = t.hour * 60 + t.minute
        return Block(id, "Focus $id", apps, sites, listOf(TimeWindow((1..7).toSet(), start, (start + 120) % 1440)),
            null, null, 0, 0, UnlockLength.FIXED, 15, strict)
    }

    private fun allow(vararg pkgs: String) {
        pkgs.forEach { AllowlistStore(Host.app).requestPromotion(it, 0) }
        AllowlistStore(Host.app).grantDue(1)
        PolicyManager(Host.app).reconcileSuspensions()
    }

    @Test
    fun adminReceiverAppliesBaselineWhenOwnerElseArmsTwoRetries() {
        Host.workManager()
        GuardianAdminReceiver().onEnabled(Host.app, Intent())
        val wm = WorkManager.getInstance(Host.app)
        val once = wm.getWorkInfosByTag(CheckWorker::class.java.name).get()
        assertEquals(3, once.size)  // the periodic check and the two one-shot retries
        assertFalse(AllowlistStore(Host.app).baselineApplied())

        Host.provision()
        assertTrue(AllowlistStore(Host.app).baselineApplied())
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertEquals(WatchService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)
    }

    @Test
    fun escapeTearsDownAtOnceAndIgnoresOtherActions() {
        Host.provision()
        AllowlistStore(Host.app).setTeardown(System.currentTimeMillis() + 10_000_000)
        EscapeReceiver().onReceive(Host.app, Intent("something.else"))
        assertTrue(AllowlistStore(Host.app).baselineApplied())
        EscapeReceiver().onReceive(Host.app, Intent(EscapeReceiver.ACTION))
        assertEquals(0L, AllowlistStore(Host.app).teardownDeadline())
        assertFalse(AllowlistStore(Host.app).baselineApplied())
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
    }

    @Test
    fun checkWorkerAppliesMissingBaselineReconcilesAndFailsClosedWithoutTime() {
        installApp("com.example.game", "Game")
        Host.provision()
        AllowlistStore(Host.app).setBaselineApplied(false)
        dpm().setPackagesSuspended(admin, arrayOf("com.example.game"), false)
        AllowlistStore(Host.app).requestPromotion("com.example.chat", System.currentTimeMillis() - 1)
        AllowlistStore(Host.app).setTeardown(System.currentTimeMillis() - 1)
        val worker = androidx.work.testing.TestWorkerBuilder.from(Host.app, CheckWorker::class.java,
            java.util.concurrent.Executors.newSingleThreadExecutor()).build()
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)  // no stand-in: no time
        assertTrue(AllowlistStore(Host.app).baselineApplied())
        assertTrue(suspended("com.example.game"))
        assertTrue(AllowlistStore(Host.app).pendingPromotions().containsKey("com.example.chat"))
        assertTrue(AllowlistStore(Host.app).teardownDeadline() > 0)
        DatagramSocket(Host.ntpPort, InetAddress.getLoopbackAddress()).use { s ->
            // An unsynchronized server (leap indicator 3) whose reply holds no time is no source.
            thread {
                val p = DatagramPacket(ByteArray(48), 48)
                s.receive(p)
                s.send(DatagramPacket(byteArrayOf(0xE4.toByte()) + ByteArray(47), 48, p.socketAddress))
            }
            assertNull(TrustedTime.now())
        }
        SntpServer(Host.ntpPort).use {
            val t = TrustedTime.now()!!
            assertTrue(Math.abs(t - System.currentTimeMillis()) < 5_000)
            worker.doWork()
        }
        assertTrue(AllowlistStore(Host.app).isAllowed("com.example.chat"))
        assertEquals(0L, AllowlistStore(Host.app).teardownDeadline())
        assertTrue(SelfLog.read(Host.app).contains("TEARDOWN executed"))
    }

    @Test
    fun watchServiceTicksBlocksAndStops() {
        installApp("com.example.game", "Game")
        Host.provision()
        allow("com.example.game")
        assertFalse(suspended("com.example.game"))
        BlockStore(Host.app).putBlock(onNow("b1", setOf("com.example.game")))
        val service = Robolectric.buildService(WatchService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(suspended("com.example.game"))
        assertEquals(setOf("b1"), BlockStore(Host.app).activeIds())

        BlockStore(Host.app).removeBlock("b1")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(WatchService.PERIOD_MS))
        assertFalse(suspended("com.example.game"))

        WatchService.stop(Host.app)
        assertEquals(WatchService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        service.destroy()
        BlockStore(Host.app).putBlock(onNow("b2", setOf("com.example.game")))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2 * WatchService.PERIOD_MS))
        assertFalse(suspended("com.example.game"))
    }

    @Test
    fun blockEngineTightensAtOnceLoosensLaterAndUnlocks() {
        installApp("com.example.game", "Game")
        installApp("com.example.video", "Video")
        Host.provision()
        allow("com.example.game", "com.example.video")
        assertFalse(suspended("com.example.video"))
        val b = onNow("b1", setOf("com.example.game"), setOf("youtube.com"))
        assertEquals(BlockEngine.Outcome.Applied(false), BlockEngine.save(Host.app, b))
        val chrome = dpm().getApplicationRestrictions(admin, "com.android.chrome")
        assertTrue(chrome.getStringArray("URLBlocklist")!!.contains("youtube.com"))

        // Tightening: one more app, at once.
        BlockEngine.save(Host.app, b.copy(apps = b.apps + "com.example.video"))
        assertTrue(suspended("com.example.video"))
        // Loosening: waits, then applies when due.
        val store = BlockStore(Host.app)
        val out = BlockEngine.save(Host.app, store.block("b1")!!.copy(sites = emptySet())) as BlockEngine.Outcome.Delayed
        assertEquals(listOf("site(s) removed: youtube.com"), out.why)
        assertEquals(setOf("youtube.com"), store.block("b1")!!.sites)
        store.setPendingEdit("b1", store.pendingEdits()["b1"]!!.copy(dueAt = 0))
        BlockEngine.tick(Host.app)
        assertEquals(emptySet<String>(), store.block("b1")!!.sites)
        assertTrue(suspended("com.example.video"))

        // Unlock with a typing challenge.
        BlockEngine.save(Host.app, store.block("b1")!!.copy(textLength = 10))
        assertNull(BlockEngine.requestUnlock(Host.app, "b1", 15))
        assertTrue(suspended("com.example.game"))
        BlockEngine.completeText(Host.app, "b1")
        assertFalse(suspended("com.example.game"))
        BlockEngine.cancelUnlock(Host.app, "b1")
        assertTrue(suspended("com.example.game"))

        // Delete waits; cancel; then due.
        assertTrue(BlockEngine.requestDelete(Host.app, "b1") is BlockEngine.Outcome.Delayed)
        BlockEngine.cancelPending(Host.app, "b1")
        assertTrue(store.pendingEdits().isEmpty())
        BlockEngine.requestDelete(Host.app, "b1")
        store.setPendingEdit("b1", store.pendingEdits()["b1"]!!.copy(dueAt = 0))
        BlockEngine.tick(Host.app)
        assertNull(store.block("b1"))
        assertFalse(suspended("com.example.game"))
    }

    @Test
    fun strictBlockRefusesUnlockLooseningAndDelete() {
        installApp("com.example.game", "Game")
        Host.provision()
        val b = onNow("s1", setOf("com.example.game"), strict = true)
        BlockEngine.save(Host.app, b)
        assertTrue(BlockEngine.requestUnlock(Host.app, "s1", 5)!!.contains("strict"))
        assertTrue(BlockEngine.save(Host.app, b.copy(strict = false)) is BlockEngine.Outcome.Refused)
        assertTrue(BlockEngine.requestDelete(Host.app, "s1") is BlockEngine.Outcome.Refused)
        assertTrue(suspended("com.example.game"))
    }

    @Test
    fun promotionsKeepTheEarliestDeadlineAndAreGrantedFromIt() {
        val s = AllowlistStore(Host.app)
        s.requestPromotion("com.example.a", 500)
        s.requestPromotion("com.example.a", 900)
        assertEquals(mapOf("com.example.a" to 500L), s.pendingPromotions())
        assertEquals(emptyList<String>(), s.grantDue(499))
        assertEquals(listOf("com.example.a"), s.grantDue(500))
        assertTrue(s.isAllowed("com.example.a") && s.pendingPromotions().isEmpty())
        s.removeAllowed("com.example.a")
        assertFalse(s.isAllowed("com.example.a"))
    }

    @Test
    fun denylistOverridesTheCoreAllowlistAndRefusesPromotions() {
        // The shipped denylist is empty; the process's policy is swapped for one with entries.
        val lazy = org.robolectric.util.ReflectionHelpers.getStaticField<Lazy<Policy>>(Policy::class.java, "current\$delegate")
        val shipped = lazy.value
        val core = shipped.coreAllowlist.first()
        org.robolectric.util.ReflectionHelpers.setField(lazy, "_value", shipped.copy(permanentDenylist = setOf(core, "com.example.bad")))
        try {
            val s = AllowlistStore(Host.app)
            assertFalse(s.isAllowed(core))
            assertFalse(s.requestPromotion("com.example.bad", 0))
            assertTrue(s.pendingPromotions().isEmpty())
        } finally {
            org.robolectric.util.ReflectionHelpers.setField(lazy, "_value", shipped)
        }
    }
}
