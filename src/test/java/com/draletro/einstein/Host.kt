package com.draletro.einstein

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the phone does for the game under Robolectric: start screens, follow intents, draw. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** MainActivity, started from the manifest's launcher intent. */
    fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(MainActivity::class.java, intent)
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** The screen that [from] started last, which must be [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        return start(cls, next)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Draws a window's views into target/NAME and returns the file. */
    fun snapshot(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("einstein.out", "target"), name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
