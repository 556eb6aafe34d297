/*
 * Starts the app the way a launcher would. It asks the package manager for the launch intent,
 * builds that activity with Robolectric against StandIns.api and waits for the licence request. It
 * then prints every visible non-blank text and draws the window into a PNG under target in the
 * working directory.
 */
package com.valrovia.testing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Starts the app's launcher activity as Android would, against the API stand-in, and shows its screen. */
object AppStart {
    fun run(png: String) {
        val app = RuntimeEnvironment.getApplication()
        StandIns.useApi(app)
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch intent's class name is loaded by reflection; asSubclass throws
        // ClassCastException if that class is not an Activity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Waits for the registration and the licence check to come back.
        Screens.waitUntil { StandIns.api.received.any { it.path.endsWith("/v1/device/license") } }
        // A fixed 300 ms pause, followed by idle, gives work posted after the licence request time
        // to run before the screen is read.
        Thread.sleep(300)
        Screens.idle()
        println("== ${app.packageName} · ${activityClass.simpleName}")
        Screens.texts(activity).filter { it.isNotBlank() }.forEach { println(it) }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps the bitmap size valid, because createBitmap throws for a zero
        // width or height, which is what a window that was never laid out would report.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        File("target", png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window: target/$png")
    }
}
