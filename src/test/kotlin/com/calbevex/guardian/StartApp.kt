/*
 * Runs MainActivity once with native graphics so its views really draw into a bitmap. The local
 * SntpServer stays open for the whole run, so the dashboard's time checks get an answer while it
 * settles and prints every text shown.
 */
package com.calbevex.guardian

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import ntp.SntpServer

/**
 * The README's start command: provisions the app as device owner under Robolectric (the host
 * here), opens the dashboard, prints what it shows and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        SntpServer(Host.ntpPort).use {
            Host.provision()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Host.settle()
            val root = activity.window.decorView
            Host.texts(root).forEach { println("  $it") }
            // The width is fixed at exactly 1080 px and the height is left unspecified. The root
            // therefore measures to its full content height, and the shot holds the whole page.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
            val shot = Bitmap.createBitmap(root.measuredWidth, root.measuredHeight, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            // The path is relative to the working directory, and the target directory must already
            // exist for the stream to open.
            File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/start-screen.png")
        }
    }
}
