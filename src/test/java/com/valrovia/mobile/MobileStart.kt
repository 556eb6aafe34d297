package com.valrovia.mobile

import com.valrovia.testing.AppStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The mobile app's start (README): not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MobileStart {
    @Test
    fun start() = AppStart.run("mobile-start.png")
}
