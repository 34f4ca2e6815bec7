/*
 * Shows the global preferences screen, with an up button that finishes the activity. The nested
 * fragment loads the preference XML and attaches click handlers to two entries by key. One entry
 * sends a feedback email through a chooser. The other opens a confirmation dialog whose OK button
 * runs ClearHistoryClickListener to empty the History store. If either key is absent from the XML,
 * findPreference returns null and that handler is not attached.
 */
package com.draletro.einstein

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.draletro.einstein.data.History

class GlobalSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.global_settings_activity)
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores the existing one and replacing it would rebuild it needlessly.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings, GlobalSettingsFragment()).commit()
        }
        title = "Global Settings"
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The home id is the action bar's up arrow, which onCreate enables; every other item goes
        // to the default handling.
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    class GlobalSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.global_preferences, rootKey)

            val fbPref: Preference? = findPreference("feedback")
            if (fbPref != null) {
                fbPref.setOnPreferenceClickListener {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/html"
                    // EXTRA_EMAIL takes an array of recipient addresses rather than a single
                    // string.
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@feedback.example"))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Einstein's Logic - feedback")
                    intent.putExtra(Intent.EXTRA_TEXT, "Let me know what you think.")
                    startActivity(Intent.createChooser(intent, "Send Feedback"))
                    true
                }
            }

            val historyClearPref: Preference? = findPreference("clear_history")
            if (historyClearPref != null) {
                historyClearPref.setOnPreferenceClickListener {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Clear History?")
                        .setMessage("Are you sure you want to clear your history?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, ClearHistoryClickListener(requireContext()))
                        .setNegativeButton(android.R.string.cancel, null).show()
                    // Returning true marks the click as handled.
                    true
                }
            }

        }
    }

    /**
     * Runs only when OK is pressed in the confirmation dialog, using the context captured when the
     * dialog was built.
     */
    class ClearHistoryClickListener(context: Context) : DialogInterface.OnClickListener {

        private val context: Context = context

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // A new History instance is opened for this single clear and closed right after it.
            val db = History(context)
            db.clearHistory()
            db.close()
            Toast.makeText(context, "History cleared.", Toast.LENGTH_SHORT).show()
        }

    }


}
