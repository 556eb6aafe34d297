package com.valrovia.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeMobileTest {
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun starts() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        println("LAUNCH " + launch)
        val a = Robolectric.buildActivity(MobileHomeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val t = texts(a.window.decorView)
        println("PKG " + a.packageName + " " + t)
        assertTrue(a.packageName == "com.valrovia.mobile")
    }
}
