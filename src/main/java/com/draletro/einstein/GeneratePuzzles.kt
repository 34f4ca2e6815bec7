/*
 * Builds a puzzle PDF and hands it to a share chooser, then closes. onCreate reads page count,
 * puzzle count and booklet flag from the launching intent and passes them to generate. generate
 * adds the grid size and generation method from default shared preferences, writes the file with
 * BoardPDF, and shares it from the app's files directory. Any exception on the onCreate path shows
 * its message in a toast and finishes the activity.
 */
package com.draletro.einstein

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.text.BoardPDF
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GeneratePuzzles : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_puzzles)

        try {
            // The !! makes a launch with no extras throw into the catch below, while a missing key
            // just reads as 0 or false.
            val pageCount = intent.extras!!.getInt("pageCount")
            val puzzleCount = intent.extras!!.getInt("puzzleCount")
            val bookletStyle = intent.extras!!.getBoolean("bookletStyle")
            generate(puzzleCount, pageCount, bookletStyle)

        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    private fun generate(puzzleCount: Int, pageCount: Int, bookletStyle: Boolean) {
        // Load the user defaults
        val sharedPref: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        // Sizes are stored as strings, so a non-numeric value throws NumberFormatException; with
        // nothing stored the grid is 3 rows by 4 columns.
        val rows: Int = sharedPref.getString("rows", "3")!!.toInt()
        val cols: Int = sharedPref.getString("columns", "4")!!.toInt()
        val generationMethod: String? = sharedPref.getString("generation_method", "Zebra")

        // runBlocking waits for the launched coroutine, so generate returns only after the PDF is
        // written and the chooser started.
        runBlocking { // this: CoroutineScope
            launch { // launch a new coroutine and continue
                val appContext = this@GeneratePuzzles.applicationContext
                // Any other name, including null, falls back to the Zebra method.
                val method: HintMethod = when (generationMethod) {
                    "Equal Only" -> HintMethod.EqualOnlyPuzzle
                    "Sherlock" -> HintMethod.SherlockPuzzle
                    "Red Baron" -> HintMethod.RedBaronPuzzle
                    "Flowix" -> HintMethod.FlowixPuzzle
                    else -> HintMethod.ZebraPuzzle
                }
                val fileName = BoardPDF.write(appContext, puzzleCount, pageCount, "Letter", rows, cols, method, bookletStyle)
                // The path is built under filesDir because the FileProvider URI below must point
                // at the file BoardPDF wrote there.
                val filePath = applicationContext.filesDir.absolutePath + "/" + fileName

                val fileUri = FileProvider.getUriForFile(
                    applicationContext,
                    "com.draletro.einstein.fileprovider",
                    File(filePath),
                    fileName
                )

                val share = Intent(Intent.ACTION_SEND)
                share.type = "application/pdf"
                share.putExtra(Intent.EXTRA_STREAM, fileUri)
                // Without this flag the receiving app could not read the content URI.
                share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

                startActivity(Intent.createChooser(share, "Send PDF"))
                finish()
            }
        }
    }

}
