package com.calbevex.guardian

import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ntp.SntpServer

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.settle() }
    private fun screen(a: MainActivity) = Host.texts(a.window.decorView)

    @Test
    fun dashboardShowsOwnerAndTeardownStates() {
        Host.workManager()
        var s = screen(open())
        assertTrue(s.contains("Not protecting yet"))
        assertFalse(s.contains("SCHEDULED BLOCKS"))

        Host.provision()
        s = screen(open())
        assertTrue(s.containsAll(listOf("Protection is on", "apps blocked", "24h", "48h")))

        AllowlistStore(Host.app).setTeardown(System.currentTimeMillis() + 3_600_000)
        assertTrue(screen(open()).contains("Teardown in progress"))
    }

    @Test
    fun allowAnAppWaitsThenCheckerGrantsIt() {
        installApp("com.example.game", "Game")
        Host.provision()
        assertTrue(suspended("com.example.game"))
        val a = open()
        SntpServer(Host.ntpPort, Host.CLOCK_SET_BACK_MS).use {
            Host.click(a.window.decorView, "Allow")
            pressDialog("Start the wait")
            Checker.run(Host.app)
        }
        assertFalse(AllowlistStore(Host.app).isAllowed("com.example.game"))
        assertTrue(screen(a).contains("WAITING"))
        assertTrue(AllowlistStore(Host.app).pendingPromotions().containsKey("com.example.game"))

        Host.click(a.window.decorView, "Cancel")
        assertTrue(AllowlistStore(Host.app).pendingPromotions().isEmpty())
        assertFalse(screen(a).contains("WAITING"))

        AllowlistStore(Host.app).requestPromotion("com.example.game", System.currentTimeMillis() - 1)
        SntpServer(Host.ntpPort).use { Checker.run(Host.app) }
        assertTrue(AllowlistStore(Host.app).isAllowed("com.example.game"))
        assertFalse(suspended("com.example.game"))
    }

    @Test
    fun teardownCountsDownCancelsAndFiresWhenDue() {
        Host.provision()
        val a = open()
        SntpServer(Host.ntpPort, Host.CLOCK_SET_BACK_MS).use {
            Host.click(a.window.decorView, "Request full teardown (48h)")
            pressDialog("Start countdown")
            Checker.run(Host.app)
        }
        assertTrue(AllowlistStore(Host.app).baselineApplied())
        assertTrue(screen(a).containsAll(listOf("Teardown in progress", "Full teardown")))
        Host.click(a.window.decorView, "Cancel")
        assertEquals(0L, AllowlistStore(Host.app).teardownDeadline())

        AllowlistStore(Host.app).setTeardown(System.currentTimeMillis() - 1)
        SntpServer(Host.ntpPort).use { Checker.run(Host.app) }
        // Robolectric's DevicePolicyManager keeps no record of clearDeviceOwnerApp; the rest shows.
        assertTrue(SelfLog.read(Host.app).contains("TEARDOWN executed"))
        assertFalse(AllowlistStore(Host.app).baselineApplied())
        val um = Host.app.getSystemService(UserManager::class.java)
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertFalse(dpm().isUninstallBlocked(admin, "com.android.chrome"))
        assertTrue(dpm().getApplicationRestrictions(admin, "com.android.chrome").isEmpty)
    }

    @Test
    fun fullLockdownIsAddedAndKeptByReapply() {
        Host.provision()
        val a = open()
        Host.click(a.window.decorView, "Apply full lockdown (safe-boot + factory-reset)")
        pressDialog("Lock it down")
        val um = Host.app.getSystemService(UserManager::class.java)
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        PolicyManager(Host.app).reapplyRestrictions()
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
    }

    @Test
    fun selfLogShowsAndHides() {
        Host.provision()
        val a = open()
        Host.click(a.window.decorView, "Show self-log")
        assertTrue(screen(a).any { it.contains("Baseline applied (traps=false)") })
        Host.click(a.window.decorView, "Hide self-log")
        assertFalse(screen(a).any { it.contains("Baseline applied") })
    }
}
