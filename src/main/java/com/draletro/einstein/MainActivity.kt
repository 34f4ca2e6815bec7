/*
 * Serves as the home screen, routing to new-game setup, a saved game, print setup, and a menu of
 * HTML pages shown in WebViewer. On every creation and resume it rereads the save-game state from
 * History to show or hide the continue button. It also applies the background image and its
 * transform from the default shared preferences. Each History use opens a handler, reads from it
 * and closes it before the result goes into an Intent.
 */
package com.draletro.einstein

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.data.History

class MainActivity : AppCompatActivity() {
    /**
     * Holds the menu handed to onCreateOptionsMenu; it is null until the system has built the
     * options menu.
     */
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val newGameButton = findViewById<Button>(R.id.newGameButton2)
        newGameButton.setOnClickListener {
            // Written to the global Settings object before setup opens, so anything that reads
            // allowUnsolvable afterwards sees true.
            Settings.allowUnsolvable = true
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        val continueButton = findViewById<Button>(R.id.continueButton)
        continueButton.setOnClickListener {
            val gameScreen = Intent(this, GameActivity::class.java)
            // Only this marker key and value go into the Intent; the saved game itself is not
            // attached here.
            gameScreen.putExtra("continue", "continue")
            startActivity(gameScreen)
        }
        val printButton = findViewById<Button>(R.id.printButton)
        printButton.setOnClickListener {
            val printScreen = Intent(this, PrintActivity::class.java)
            startActivity(printScreen)
        }
        checkComponentVisibility()
        BoardFactory.initialize(this)
    }

    private fun checkComponentVisibility() {
        // Have to update visibility of continue button any time we return to this screen so new games won't show up.
        val continueButton = findViewById<Button>(R.id.continueButton)
        val historyHandler = History(this)
        // The button shows only when History reports a saved game; INVISIBLE keeps its layout
        // space, so the other buttons do not shift.
        if (historyHandler.hasSaveGame()) {
            continueButton.visibility = View.VISIBLE
        } else {
            continueButton.visibility = View.INVISIBLE
        }
        historyHandler.close()

        // Change the background.
        val background = findViewById<ImageView>(R.id.imageView)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to "Game Board" when the preference was never set; a stored value matching none
        // of the four cases leaves the layout's image in place.
        val whichBackground = prefs.getString("main_background", "Game Board")
        if (null != whichBackground) {
            when(whichBackground) {
                "Game Board" -> background.setImageResource(R.drawable.game_board)
                "Daisies" -> background.setImageResource(R.drawable.daisies)
                "Blue Gingham and Cherries" -> background.setImageResource(R.drawable.cherries)
                "Android Default" -> background.setImageResource(R.drawable.ic_launcher_background)
            }
        }
        // When flattened, Game Board or Android Default turn 45 degrees and any other choice 90,
        // with no tilt and doubled scale, so Daisies ends at rotation 90, scale 2. Otherwise every
        // background gets the same -6 degree turn, 23 degree tilt about X and 1.8 scale.
        if (prefs.getBoolean("flatten_background", false)) {
            if ((whichBackground == "Android Default") || (whichBackground == "Game Board")) {
                background.rotation = 45f
            } else  {
                background.rotation = 90f
            }
            // Both branches set every transform value, so toggling the preference fully replaces
            // the previous look on resume.
            background.rotationX = 0f
            background.rotationY = 0f
            background.scaleX = 2f
            background.scaleY = 2f
        } else {
            background.rotation = -6f
            background.rotationX = 23f
            background.rotationY = 0f
            background.scaleX = 1.8f
            background.scaleY = 1.8f
        }
    }

    override fun onResume() {
        super.onResume()
        // The check repeats here because returning from a game or from settings can change both
        // the save state and the preferences.
        checkComponentVisibility()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.show_history -> {
                val historyHandler = History(this)
                // History and stats are built as HTML strings and sent as "content", while help
                // and legal pages go as "url" into the app's assets; WebViewer picks its mode from
                // which key is present.
                val reviewHistory = historyHandler.history()
                historyHandler.close()
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("content", reviewHistory)
                    startActivity(newViewer)
                }
            }
            R.id.how_to_play -> {
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("url", "file:///android_asset/help.html")
                    startActivity(newViewer)
                }
            }
            R.id.using_this_app -> {
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("url", "file:///android_asset/using.html")
                    startActivity(newViewer)
                }
            }
            R.id.settings -> {
                startActivity(Intent(this, GlobalSettingsActivity::class.java))
            }
            R.id.game_stats -> {
                val historyHandler = History(this)
                val stats = historyHandler.stats()
                historyHandler.close()
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("content", stats)
                    startActivity(newViewer)
                }
            }
            R.id.privacy -> {
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("url", "file:///android_asset/PRIVACY")
                    startActivity(newViewer)
                }
            }
            R.id.license -> {
                Intent(this, WebViewer::class.java).let { newViewer ->
                    newViewer.putExtra("url", "file:///android_asset/LICENSE")
                    startActivity(newViewer)
                }
            }
            R.id.rate_app -> {
                // The same ACTION_VIEW Intent is reused. startActivity throws when no installed
                // app handles the URI scheme, which moves on to the next store URI and finally to
                // a toast with the error message.
                val intent = Intent(Intent.ACTION_VIEW)
                // First attempt to launch the Amazon App Store
                try {
                    val storeUri = Uri.parse("amzn://apps/android?asin=YOUR_APP_ASIN")
                    intent.data = storeUri
                    startActivity(intent)
                } catch (ex: Exception) {
                    // If unable to launch the Amazon App Store, attempt the Play Store
                    try {
                        val storeUri = Uri.parse("market://details?id=" + packageName)
                        intent.data = storeUri
                        startActivity(intent)
                    } catch (ex2: Exception) {
                        Toast.makeText(this, "Unable to rate the app at this time: " + ex2.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> Toast.makeText(
                applicationContext,
                item.title,
                Toast.LENGTH_SHORT
            ).show()
        }
        // Returns true for every item, including unknown ones that only toast their title, so no
        // item reaches the superclass handler.
        return true
    }
}
