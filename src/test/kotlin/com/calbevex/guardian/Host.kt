package com.calbevex.guardian

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app's host, as Robolectric stands in for a provisioned device. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val ntpPort: Int get() = System.getProperty("lbr8.ntp")!!.substringAfter(':').toInt()

    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /** `adb shell dpm set-device-owner …`, then Android's onEnabled, as provisioning runs it. */
    fun provision() {
        workManager()
        val admin = ComponentName(app, GuardianAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        GuardianAdminReceiver().onEnabled(app, Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
    }

    /** Lets the screens' background threads finish and their posts run. */
    fun settle() {
        repeat(5) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.isShown }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    fun click(root: View, text: String) {
        checkNotNull(find(root, text)) { "no \"$text\" on screen: ${texts(root)}" }.performClick()
        settle()
    }
}

/** Installs a launchable app with [label], as the launcher would list it. */
fun installApp(pkg: String, label: String) {
    val pm = shadowOf(Host.app.packageManager)
    val info = android.content.pm.PackageInfo().apply {
        packageName = pkg
        applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label; name = label
        }
    }
    pm.installPackage(info)
    pm.addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
        android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; applicationInfo = info.applicationInfo
            }
        })
}

fun dpm(): DevicePolicyManager = Host.app.getSystemService(DevicePolicyManager::class.java)
val admin: ComponentName get() = ComponentName(Host.app, GuardianAdminReceiver::class.java)
fun suspended(pkg: String) = dpm().isPackageSuspended(admin, pkg)

/** Presses the latest dialog's button labelled [label]. */
fun pressDialog(label: String) {
    val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    listOf(android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE)
        .map { d.getButton(it) }.first { it.text.toString() == label }.performClick()
    Host.settle()
}
