package com.valrovia.tv

import com.valrovia.testing.AppStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The TV app's start (README): not part of the test run. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvStart {
    @Test
    fun start() = AppStart.run("tv-start.png")
}
