/*
 * Tests of the pages reached from the main menu and of outside entry points: opening a shared
 * board link, the history and stats pages in WebViewer, the help assets and back-key handling, the
 * global settings screen, and rating the app. board() always initializes BoardFactory before
 * building and starting a board, and menuPage() clicks a main-menu item and follows the WebViewer
 * it starts. History is filled before a page opens because the page arrives as the "content" extra
 * of the starting intent.
 */
package com.draletro.einstein

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Html
import android.view.KeyEvent
import android.webkit.WebView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.data.BoardSerializer
import com.draletro.einstein.data.History
import com.draletro.einstein.item.ItemFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PagesTest {
    /**
     * rows and columns go straight to BoardFactory.newBoard with the Zebra item set, and method is
     * the generation method passed to newGame.
     */
    private fun board(rows: Int, columns: Int, method: String, type: String = "Sherlock"): Board {
        BoardFactory.initialize(Host.app)
        return BoardFactory.newBoard(rows, columns, "Zebra", type).also { BoardFactory.newGame(it, method) }
    }

    /**
     * The WebView shadow records what was last loaded, by URL or as data with a base URL.
     */
    private fun page(viewer: WebViewer) = shadowOf(viewer.findViewById<WebView>(R.id.webViewer))

    private fun menuPage(item: Int): WebViewer {
        val main = Host.launch()
        shadowOf(main).clickMenuItem(item)
        return Host.follow(main, WebViewer::class.java)
    }

    @Test
    fun aSharedLinkOpensItsBoardInAFreshProcess() {
        val shared = board(4, 4, "Sherlock", "Paper and Pencil")
        // The false argument gives the form used in links; the test compares the same form after
        // loading.
        val serial = BoardSerializer.serialize(shared, false)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://puzzles.example/Einstein?" + URLEncoder.encode(serial, "utf-8")))
        // The manifest has to route a VIEW intent of this shape to GameActivity, or
        // resolveActivity returns null and the !! fails.
        assertEquals(GameActivity::class.java.name, Host.app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        // A fresh process has loaded no item groups: only MainActivity would have.
        ReflectionHelpers.getField<ItemFactory>(BoardFactory, "itemFactory").destroy()
        // setClassName makes the intent explicit for Robolectric while keeping the link's data.
        val game = Host.start(GameActivity::class.java, link.setClassName(Host.app, GameActivity::class.java.name))
        assertFalse(game.isFinishing)
        assertEquals(serial, BoardSerializer.serialize(Host.board(game), false))
    }

    @Test
    fun historyPageFiltersDeletesAndLoadsGames() {
        val history = History(Host.app)
        val small = board(3, 4, "Zebra")
        val large = board(4, 4, "Sherlock")
        history.saveGame(small)
        history.saveGame(large)
        history.close()
        val viewer = menuPage(R.id.show_history)
        val all = viewer.intent.getStringExtra("content")!!
        // board(3, 4, ...) is listed as 4x3 and board(4, 4, ...) as 4x4, each with its method name
        // and board type.
        assertTrue(all.contains("4x3 ZebraPuzzle Sherlock") && all.contains("4x4 SherlockPuzzle Sherlock"))
        // One loadGame call per saved game, so exactly two.
        assertEquals(2, Regex("Android\\.loadGame\\(").findAll(all).count())

        // "4", "3" and "ZebraPuzzle" keep only the 4x3 entry, and the page is reloaded as data,
        // not from the intent extra.
        viewer.filterHistory("4", "3", "ZebraPuzzle")
        val filtered = page(viewer).lastLoadDataWithBaseURL.data
        assertTrue(filtered.contains("4x3 ZebraPuzzle Sherlock") && !filtered.contains("4x4 SherlockPuzzle Sherlock"))

        // The delete asks for confirmation, so idle() has to run before the dialog can be found.
        viewer.deleteHistory(small.boardId.toInt())
        Host.idle()
        assertEquals("Confirm Delete", Host.title(Host.dialog()))
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE)
        // After confirming, the reloaded page no longer lists the deleted game.
        assertFalse(page(viewer).lastLoadDataWithBaseURL.data.contains("4x3 ZebraPuzzle Sherlock"))

        // The entry's link, decoded as the WebView would: attribute entities, then the
        // javascript: URL's percent escapes, then the script string's escapes.
        val link = Regex("Android\\.loadGame\\('([^']*)'\\)").find(page(viewer).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        val script = Uri.decode(Html.fromHtml(link, Html.FROM_HTML_MODE_LEGACY).toString())
        viewer.loadGame(Regex("\\\\(?:u([0-9a-fA-F]{4})|(.))").replace(script) { it.groupValues[2].ifEmpty { it.groupValues[1].toInt(16).toChar().toString() } })
        // The one-argument serialize form is compared, so the whole saved game, not just the link
        // form, must survive the round trip.
        val serial = BoardSerializer.serialize(large)
        assertEquals(serial, BoardSerializer.serialize(Host.board(Host.follow(viewer, GameActivity::class.java))))
    }

    @Test
    fun statsPageSaysWhenThereIsNoHistoryAndOtherwiseCountsWins() {
        // Before any game has been recorded, the stats page shows its empty-history message.
        assertTrue(menuPage(R.id.game_stats).intent.getStringExtra("content")!!.contains("No history found."))
        val won = board(3, 4, "Zebra")
        won.solveBoard()
        // completeGame on a solved board records one game played and one win.
        History(Host.app).apply { completeGame(won) }.close()
        val stats = menuPage(R.id.game_stats).intent.getStringExtra("content")!!
        assertTrue(stats.contains("<h2>4x3 ZebraPuzzle</h2>") && stats.contains("1 wins/1 games played"))
    }

    @Test
    fun helpPagesOpenAndBackStepsThroughPageHistoryThenCloses() {
        // Each of the four menu items must open its file under the asset URL.
        for ((item, page) in listOf(R.id.how_to_play to "help.html", R.id.using_this_app to "using.html",
                R.id.privacy to "PRIVACY", R.id.license to "LICENSE")) {
            assertEquals("file:///android_asset/$page", page(menuPage(item)).lastLoadedUrl)
            // Opening the asset throws if the file is not packaged, so each page's file is checked
            // to exist.
            Host.app.assets.open(page).close()
        }
        val viewer = menuPage(R.id.how_to_play)
        val web = viewer.findViewById<WebView>(R.id.webViewer)
        // As a tapped link would, the page history gets a second page.
        shadowOf(web).pushEntryToHistory("file:///android_asset/help.html")
        shadowOf(web).pushEntryToHistory("file:///android_asset/using.html")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With a page to go back to, the back key calls goBack on the WebView instead of closing
        // the screen.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(viewer.isFinishing)
        // With no earlier page left, the same key finishes the activity.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun globalSettingsSendFeedbackAndClearHistory() {
        History(Host.app).apply { saveGame(board(3, 4, "Zebra")) }.close()
        val main = Host.launch()
        shadowOf(main).clickMenuItem(R.id.settings)
        val settings = Host.follow(main, GlobalSettingsActivity::class.java)
        val screen = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Each of these seven keys must be on the settings screen, or findPreference returns null.
        for (key in listOf("main_background", "flatten_background", "item_backgrounds", "hint_text", "play_sounds", "showAds", "use_dialog")) {
            assertNotNull(key, screen.findPreference<Preference>(key))
        }
        screen.findPreference<Preference>("feedback")!!.performClick()
        // The started intent carries the real ACTION_SEND in EXTRA_INTENT, as a chooser does.
        val feedback = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, feedback.action)

        screen.findPreference<Preference>("clear_history")!!.performClick()
        Host.idle()
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("History cleared.", ShadowToast.getTextOfLatestToast())
        // A fresh History shows that clearing removed the game saved at the start.
        assertFalse(History(Host.app).hasSaveGame())
    }

    @Test
    fun rateAppOpensAStoreOrSaysItCannot() {
        // With checkActivities(true) an intent that resolves to nothing makes startActivity throw,
        // so the first tap gets the failure toast.
        shadowOf(Host.app).checkActivities(true)
        val main = Host.launch()
        shadowOf(main).clickMenuItem(R.id.rate_app)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to rate the app at this time"))

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draletro.einstein"))
        // Registering a store activity for the market intent lets the second tap start it.
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        shadowOf(main).clickMenuItem(R.id.rate_app)
        assertEquals(market.data, shadowOf(main).nextStartedActivity.data)
    }
}
