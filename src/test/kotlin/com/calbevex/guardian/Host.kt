package com.calbevex.guardian

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.annotation.ClassName
import org.robolectric.res.android.ApkAssetsCache
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

/** Test helpers: the app's host, as Robolectric stands in for a provisioned device. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val ntpPort: Int get() = System.getProperty("lbr8.ntp")!!.substringAfter(':').toInt()
    /** How far the network's time runs ahead of a device clock that was set back. */
    const val CLOCK_SET_BACK_MS = 365L * 24 * 3_600_000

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

    /** Settles until [done], for a background check slower than [settle] (up to a minute). */
    fun settleUntil(done: () -> Boolean) {
        repeat(120) { if (done()) return; settle() }
        check(done()) { "still waiting" }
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

/** An APK file made by src/test/make-apks.sh. */
fun apk(name: String): File = File("target/apks/$name.apk").absoluteFile

/** Makes the running app's package the build-1 installed.apk, with that file's signing certificate. */
fun installFromApk() {
    val path = apk("installed").path
    val pm = Host.app.packageManager
    shadowOf(pm).getInternalMutablePackageInfo(Host.app.packageName).signingInfo =
        pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
    Host.app.applicationInfo.sourceDir = path
}

/**
 * Robolectric keeps each APK it has parsed by path for the whole run, which Android doesn't; this
 * forgets the staged update's file so that a file staged anew at that path is read anew.
 */
fun forgetStagedParse() {
    ReflectionHelpers.getStaticField<HashMap<ApkAssetsCache.Key, Long>>(ApkAssetsCache::class.java, "cachedApkAssetsPtrs")
        .keys.removeIf { it.path().endsWith("update/staged.apk") }
}

/** Presses the latest dialog's button labelled [label]. */
fun pressDialog(label: String) {
    val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    listOf(android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE)
        .map { d.getButton(it) }.first { it.text.toString() == label }.performClick()
    Host.settle()
}

/**
 * Android reads an APK's signed content through a memory map built from a libcore-only
 * DirectByteBuffer constructor that a JVM hides; this reads the same bytes with a plain file
 * channel, so getPackageArchiveInfo checks real signatures under Robolectric.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApk {
    @RealObject private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        val fd: FileDescriptor = ReflectionHelpers.getField(real, "mFd")
        val start: Long = ReflectionHelpers.getField(real, "mFilePosition")
        val buf = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buf.hasRemaining()) if (channel.read(buf, start + offset + buf.position()) < 0) throw IOException("short read")
        ReflectionHelpers.callInstanceMethod<Any>(md, "consume", ClassParameter.from(ByteBuffer::class.java, buf.flip()))
    }
}

/**
 * Robolectric's own SigningInfo shadow drops the signing details that a package parse hands it;
 * this one leaves SigningInfo as Android writes it, so the certificates parsed from an APK stay.
 */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo
