/*
 * Shows the preference screen and a start button that serves two flows. With a "generate" extra it
 * relays the print options to GeneratePuzzles; otherwise it opens GameActivity for a new game. The
 * mode is read once from the launching Intent and decides the title, the button text and the click
 * target.
 */
package com.draletro.einstein

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

class SettingsActivity : AppCompatActivity() {
    var doGenerate: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.settings, SettingsFragment())
                    .commit()
        }
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        doGenerate = intent.extras?.getString("generate")
        // These are null when the Intent has no extras, as when launched from MainActivity; with
        // extras present but a key missing, getInt gives 0 and getBoolean gives false.
        val pageCount: Int? = intent.extras?.getInt("pageCount")
        val puzzleCount: Int? = intent.extras?.getInt("puzzleCount")
        val bookletStyle: Boolean? = intent.extras?.getBoolean("bookletStyle")
        title = if (doGenerate != null) {
            "Printable Puzzle Setup"
        } else {
            "New Game Setup"
        }
        val startButton = findViewById<Button>(R.id.startButton)
        if (doGenerate != null) {
            startButton.text = "Generate Puzzles"
        }
        startButton.setOnClickListener {
            if (doGenerate != null) {
                val puzzleGenerator = Intent(this, GeneratePuzzles::class.java)
                // The values are forwarded as read, with no defaults applied.
                puzzleGenerator.putExtra("pageCount", pageCount)
                puzzleGenerator.putExtra("puzzleCount", puzzleCount)
                puzzleGenerator.putExtra("bookletStyle", bookletStyle)
                startActivity(puzzleGenerator)
            } else {
                val gameScreen = Intent(this, GameActivity::class.java)
                startActivity(gameScreen)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            (activity as SettingsActivity).doGenerate
        }
    }
}
