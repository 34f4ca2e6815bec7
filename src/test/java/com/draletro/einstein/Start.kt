package com.draletro.einstein

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the game as the phone does and saves a picture of its main screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val main = Host.launch()
        val file = Host.snapshot(main.window.decorView, "main-screen.png")
        println("Main screen: ${file.absolutePath}")
        assertTrue(file.length() > 0)
    }
}
