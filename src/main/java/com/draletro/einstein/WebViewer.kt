/*
 * Displays either an asset page named by the "url" extra or an HTML string from the "content"
 * extra, and exposes itself to page scripts as the "Android" object. Scripts in those pages call
 * back to reload the history with a filter, delete a history row after confirmation, or open a
 * stored game in GameActivity. With neither extra present the view stays empty. The hardware back
 * key first steps back through the view's own page history.
 */
package com.draletro.einstein

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.draletro.einstein.data.History

class WebViewer : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_viewer)
        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val helpFile: String? = intent.extras?.getString("url")
        val webView: WebView = findViewById(R.id.webViewer)
        // "url" wins when both extras are present. "content" is loaded against the asset base URL,
        // so relative links and scripts in generated HTML resolve to files in the app's assets.
        if (null == helpFile) {
            val content: String? = intent.extras?.getString("content")
            if (null != content) {
                webView.settings.javaScriptEnabled = true
                webView.addJavascriptInterface(this, "Android")
                webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "UTF-8",null)
            }
        } else {
            webView.loadUrl(helpFile)
            webView.settings.javaScriptEnabled = true
            webView.addJavascriptInterface(this, "Android")
        }
    }

    /**
     * Bridge methods are called off the main thread, which is why the WebView reload is posted
     * with runOnUiThread. A null width or height passes through as null, and the filtered HTML
     * comes from History.
     */
    @JavascriptInterface
    fun filterHistory(width: String?, height: String?, method: String?) {
        val historyHandler = History(this)
        runOnUiThread {
            val scrollHistory: WebView = this.findViewById(R.id.webViewer)
            scrollHistory.loadDataWithBaseURL("file:///android_asset/", historyHandler.history(width?.toInt(), height?.toInt(), method), "text/html", "UTF-8",null)
        }
        historyHandler.close()
    }

    @JavascriptInterface
    fun deleteHistory(rowId: Int) {
        // The dialog is built on the UI thread, and the row is deleted only on Delete. The page is
        // then rebuilt from the full, unfiltered history, so any active filter is dropped.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Confirm Delete")
                .setMessage("Are you sure you want to delete this puzzle?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Delete") { dialog, whichButton ->
                    val historyHandler = History(this)
                    historyHandler.delete(rowId)
                    Toast.makeText(this, "Puzzle Deleted.", Toast.LENGTH_SHORT).show()
                    val scrollHistory: WebView = this.findViewById(R.id.webViewer)
                    scrollHistory.loadDataWithBaseURL("file:///android_asset/", historyHandler.history(), "text/html", "UTF-8",null)
                    historyHandler.close()
                }
                .setNegativeButton("Cancel", null).show()
        }
    }

    @JavascriptInterface
    fun loadGame(serializedBoard: String) {
        val gameScreen = Intent(this, GameActivity::class.java)
        // GameActivity deserializes the board it receives under "gameId".
        gameScreen.putExtra("gameId", serializedBoard)
        startActivity(gameScreen)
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

    // Handle back button events in the web view correctly. No need for back button otherwise.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val webView: WebView = findViewById(R.id.webViewer)
        // Only the key-down event for Back is consumed, returning true whether the view navigated
        // back or the activity finished; every other key goes to the superclass.
        if ((event!=null) && (event.action == KeyEvent.ACTION_DOWN)) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
