/*
 * Collects print options and forwards them to SettingsActivity in generate mode, which later
 * passes pageCount, puzzleCount and bookletStyle on to GeneratePuzzles.
 */
package com.draletro.einstein

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

class PrintActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val generateButton = findViewById<Button>(R.id.generateButton)
        generateButton.setOnClickListener {
            val pageCountTextView = findViewById<TextView>(R.id.pageCountTextView)
            val rg = findViewById<RadioGroup>(R.id.radioGroup)
            // Stays 0 when neither of the two radio buttons is checked, and that 0 is sent as is.
            var puzzleCount = 0
            when(rg.checkedRadioButtonId) {
                R.id.puzzles1Button -> puzzleCount = 1
                R.id.puzzles2Button -> puzzleCount = 2
            }
            val bookletStyle = findViewById<SwitchCompat>(R.id.bookletStyleSwitch)
            val setupScreen = Intent(this, SettingsActivity::class.java)
            // The "generate" key switches SettingsActivity into print mode; its value is not
            // inspected. Page count goes through toIntOrNull, so "12" sends 12, while text such as
            // "abc" also ends the tap before startActivity.
            setupScreen.putExtra("generate", "yes")
            // An empty field or a number too large for an Int leaves the tap without effect.
            setupScreen.putExtra("pageCount", pageCountTextView.text.toString().toIntOrNull() ?: return@setOnClickListener)
            setupScreen.putExtra("puzzleCount", puzzleCount)
            setupScreen.putExtra("bookletStyle", bookletStyle.isChecked)
            startActivity(setupScreen)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The action-bar Up arrow just finishes, returning to whichever screen opened this one.
        if (id == android.R.id.home) {
            finish()
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }
}
