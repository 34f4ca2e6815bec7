/*
 * Helpers that drive the game's screens under Robolectric: they write preferences, launch
 * MainActivity, follow each intent an activity started into a new ActivityController, click views
 * and dialog buttons, and draw a view to a PNG file. Every step that can post work ends with
 * idle(), so queued main-looper messages have run before the caller asserts. newGameController
 * shows the order a game needs: preferences committed first, then main screen, setup screen, game
 * screen, and finally the description dialog is dismissed.
 */
package com.draletro.einstein

import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.draletro.einstein.board.Board
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the phone does for the game under Robolectric: start screens, follow intents, draw. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The !! fails the test at once if the manifest declares no launcher activity for the package.
     */
    val launchIntent get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** MainActivity, started from the manifest's launcher intent. */
    fun launch(): MainActivity = start(MainActivity::class.java, launchIntent)

    /**
     * Reads the game's private field named "board" by reflection, so renaming that field breaks
     * every test that uses this at runtime.
     */
    fun board(game: GameActivity): Board = ReflectionHelpers.getField(game, "board")

    /** The dialog shown last. */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * If the title view is absent, ?.text yields null and toString() gives the string "null", so a
     * missing view shows up as a failed equality rather than an exception.
     */
    fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE; idle() afterwards lets
     * the click's posted work finish.
     */
    fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        idle()
    }

    /** Starts a game from MainActivity's New Game with these preferences. */
    fun newGame(vararg preferences: Pair<String, Any>): GameActivity = newGameController(*preferences).get()

    fun newGameController(vararg preferences: Pair<String, Any>): ActivityController<GameActivity> {
        val editor = prefs.edit()
        for ((key, value) in preferences) {
            // Booleans stay booleans and everything else becomes a string, so "rows" to 4 is
            // stored as putString("rows", "4").
            if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value.toString())
        }
        // commit() writes synchronously, so the screens started next read these values.
        editor.commit()
        val main = launch()
        click(main, R.id.newGameButton2)
        val setup = follow(main, SettingsActivity::class.java)
        click(setup, R.id.startButton)
        // A controller rather than the activity, so callers such as recreate and pause tests can
        // drive its lifecycle.
        val game = controller(setup, GameActivity::class.java)
        // Close the description.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        return game
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent): T = build(cls, intent).get()

    fun <T : Activity> build(cls: Class<T>, intent: android.content.Intent): ActivityController<T> {
        // setup() takes the activity through create, start and resume and makes it visible.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        idle()
        return controller
    }

    /** The screen that [from] started next, which must be [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T = controller(from, cls).get()

    fun <T : Activity> controller(from: Activity, cls: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the shadow's queue, so each started intent
        // can be followed only once.
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        return build(cls, next)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Draws a window's views into target/NAME and returns the file. */
    fun snapshot(view: View, name: String): File {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The output directory comes from the einstein.out system property, defaulting to target,
        // and must already exist for outputStream() to succeed.
        val file = File(System.getProperty("einstein.out", "target"), name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
