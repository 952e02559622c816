/*
 * A single test that opens the app through AppTest.startApp, prints the texts on screen and
 * renders the window's decor view into a PNG file.
 */
package com.mirivia.app720

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README, "Start the app"): runs the backend stand-in, launches SplashActivity and lets the app
 * fetch its content and open AppActivity, then prints what the screen shows and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {
    @Test
    fun start() {
        val app = startApp()
        println("The app shows:")
        app.shownTexts().forEach { println("  $it") }
        val root = app.window.decorView
        // The bitmap takes the decor view's size, which the qualifiers set from 411 by 891 dp.
        // Native graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The system property "screenshot" can override the path. Missing parent folders are
        // created first.
        val file = File(System.getProperty("screenshot", "target/screenshot.png"))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
