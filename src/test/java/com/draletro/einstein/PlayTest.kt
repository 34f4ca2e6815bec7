/*
 * Plays games through the screens and menus: cell dialogs on elimination boards, tapped tiles on
 * comparison boards, hint toggling, menu actions, finishing with a right or wrong board, saving
 * and restoring, and the banner. solution() asks HintSolver for the board's single solution and
 * fills each row's unhinted slot, giving a full grid that assignSolution can place in one call.
 * touch() sends only an ACTION_DOWN, which the tile views act on as the asserts show.
 */
package com.draletro.einstein

import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draletro.einstein.board.Board
import com.draletro.einstein.board.ComparisonBoard
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.data.BoardSerializer
import com.draletro.einstein.data.History
import com.draletro.einstein.hint.HintSolver
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayTest {
    /**
     * Runs before every test, since the winning game plays sounds.
     */
    @Before
    fun mediaInfo() {
        // The phone knows how long a clip is; the MediaPlayer shadow has to be told.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    private fun panel(game: GameActivity) = (game.findViewById<ViewGroup>(R.id.scrollView)).getChildAt(0) as ViewGroup

    private fun touch(view: View, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        Host.idle()
    }

    /** The one solution of the board's hints, with each row's unhinted item filled in. */
    private fun solution(board: Board): Array<IntArray> {
        val solver = HintSolver(board.grid)
        solver.hints = board.hints.toMutableList()
        // single() fails unless the hints allow exactly one solution.
        val solution = solver.solve().single()
        for (row in solution) {
            // Unhinted slots hold negative values; the missing item is the first index not in the
            // row, so [2, -1, 0] becomes [2, 1, 0].
            val missing = row.indices.firstOrNull { it !in row }
            for (slot in row.indices) if (row[slot] < 0) row[slot] = missing!!
        }
        return solution
    }

    @Test
    fun eliminationCellOpensItsItemsAndAsksBeforeResettingASetCell() {
        val game = Host.newGame("board_type" to "Sherlock", "rows" to 3, "columns" to 4)
        val board = Host.board(game) as EliminationBoard
        // View id 1000 is the cell at group 0, item 0, and ids from 2000 on are the item buttons
        // inside its dialog.
        val cell = game.findViewById<CellView>(1000)
        Host.click(game, 1000)
        // The cell dialog is a CellFragment, and single() requires exactly one open.
        val dialog = game.supportFragmentManager.fragments.filterIsInstance<CellFragment>().single().dialog!!
        val first = dialog.findViewById<View>(2000)
        first.performClick()
        assertEquals(0, board.board[0][0][0])
        assertEquals("unset", board.getUndoStack()[0].action)
        // A first tap on item 0 removes it, records "unset" and dims the button to alpha 0.1; a
        // second tap restores it as "assign".
        assertEquals(0.1f, first.alpha)
        first.performClick()
        assertEquals(1, board.board[0][0][0])
        assertEquals("assign", board.getUndoStack()[0].action)
        // A long click on item 1 sets the cell to that item alone, [0, 1, 0, 0], and removes item
        // 1 from cell (0, 1), recorded as "set".
        dialog.findViewById<View>(2001).performLongClick()
        assertEquals(listOf(0, 1, 0, 0), board.board[0][0].toList())
        assertEquals(0, board.board[0][1][1])
        assertEquals("set", board.getUndoStack()[0].action)
        dialog.dismiss()
        Host.idle()

        // Tapping a cell that is already set asks before resetting; confirming restores all four
        // items and gives item 1 back to cell (0, 1).
        cell.performClick()
        Host.idle()
        assertEquals("Reset Cell?", Host.title(Host.dialog()))
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(1, 1, 1, 1), board.board[0][0].toList())
        assertEquals(1, board.board[0][1][1])
    }

    @Test
    fun comparisonTilesCycleAndSmallCellsOpenEnlarged() {
        var game = Host.newGame("board_type" to "Paper and Pencil", "rows" to 3, "columns" to 4)
        var board = Host.board(game) as ComparisonBoard
        val selector = game.findViewById<LabeledCellView>(1011)
        // Tapping tile 1011 cycles board[0][0][0] from 0 to 1 to 2 and back to 0; the value 2 also
        // sets board[0][0][1] to 1, and both change back to 0 together.
        touch(selector, 5f, 5f)
        assertEquals(1, board.board[0][0][0])
        touch(selector, 5f, 5f)
        assertEquals(2, board.board[0][0][0])
        assertEquals(1, board.board[0][0][1])
        assertEquals(2, board.getUndoStack().size)
        touch(selector, 5f, 5f)
        assertEquals(0, board.board[0][0][0])
        assertEquals(0, board.board[0][0][1])
        // On a comparison board, cell 1000 shows the description again.
        Host.click(game, 1000)
        assertEquals(board.overview, Host.message(Host.dialog()))

        // With use_dialog on a 5 by 5 board a tap opens an enlarged copy in a LabeledCellFragment
        // instead of changing the value, and tapping tile 2011 there does the change.
        game = Host.newGame("board_type" to "Paper and Pencil", "rows" to 5, "columns" to 5, "use_dialog" to true)
        board = Host.board(game) as ComparisonBoard
        touch(game.findViewById(1011), 5f, 5f)
        assertEquals(0, board.board[0][0][0])
        val enlarged = game.supportFragmentManager.fragments.filterIsInstance<LabeledCellFragment>().single()
        val tile = enlarged.dialog!!.findViewById<LabeledCellView>(2011)
        touch(tile, 5f, 5f)
        assertEquals(1, board.board[0][0][0])
    }

    @Test
    fun hintsDimWhenTapped() {
        var game = Host.newGame("board_type" to "Sherlock")
        val icon = panel(game).getChildAt(0) as HintView
        val hint = Host.board(game).hints[0]
        icon.performClick()
        assertFalse(hint.enabled)
        icon.performClick()
        assertTrue(hint.enabled)

        // With hint_text set, hints are numbered TextViews starting "1. ", and dimming sets alpha
        // 0.1.
        game = Host.newGame("board_type" to "Sherlock", "hint_text" to true)
        val text = panel(game).getChildAt(0) as TextView
        assertTrue(text.text.startsWith("1. "))
        text.performClick()
        assertFalse(Host.board(game).hints[0].enabled)
        assertEquals(0.1f, text.alpha)
    }

    @Test
    fun gameMenuUndoesRedoesResetsSharesAndSolves() {
        val game = Host.newGame("board_type" to "Sherlock")
        val board = Host.board(game) as EliminationBoard
        val menu = shadowOf(game)
        // The move is made on the board directly, so its undo entry is added by hand for the menu
        // to act on.
        board.unset(0, 0, 0)
        board.addUndoEvent("unset", 0, 0, 0, 0)
        menu.clickMenuItem(R.id.undo)
        assertEquals(1, board.board[0][0][0])
        menu.clickMenuItem(R.id.redo)
        assertEquals(0, board.board[0][0][0])
        menu.clickMenuItem(R.id.reset)
        assertEquals(1, board.board[0][0][0])
        // Reset restores the cell and empties the undo stack.
        assertTrue(board.getUndoStack().isEmpty())

        menu.clickMenuItem(R.id.share_board)
        val share = menu.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text contains the URL-encoded serialize(board, false) form, the same form
        // PagesTest opens from a link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(
            "http://puzzles.example/Einstein?" + URLEncoder.encode(BoardSerializer.serialize(board, false), "utf-8")))
        menu.clickMenuItem(R.id.submit_bug)
        val report = menu.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/html", report.type)
        menu.clickMenuItem(R.id.help)
        assertEquals("file:///android_asset/help.html", menu.nextStartedActivity.getStringExtra("url"))
        menu.clickMenuItem(R.id.show_tiles)
        assertTrue(menu.nextStartedActivity.getStringExtra("content")!!.contains("Game Tiles"))

        menu.clickMenuItem(R.id.show_solution)
        assertTrue(board.isSolved() && board.validateHints())
        // Earlier menu items' intents were all taken from the queue, so null shows that showing
        // the solution started nothing.
        assertNull(menu.nextStartedActivity)
        val hints = board.hints.toList()
        // An undone move from the old game leaves a redo entry before New Game.
        board.addUndoEvent("unset", 0, 0, 0, 0)
        menu.clickMenuItem(R.id.undo)
        menu.clickMenuItem(R.id.new_game)
        // New Game rebuilds the same board object, so it is no longer solved and its hints differ.
        assertFalse(board.isSolved())
        assertTrue(hints != board.hints.toList())
        // The old game's undone move is not redone on the new one.
        menu.clickMenuItem(R.id.redo)
        assertEquals(1, board.board[0][0][0])
    }

    @Test
    fun aFullCorrectBoardWinsAndGoesHomeThroughTheInterstitial() {
        val game = Host.newGame("board_type" to "Sherlock", "showAds" to true, "play_sounds" to true)
        val board = Host.board(game)
        // Filling the whole board with the right solution ends the game; idle() lets the win
        // handling start the next screen.
        board.assignSolution(solution(board))
        Host.idle()
        val congratulations = Host.follow(game, CongratulationsActivity::class.java)
        assertTrue(congratulations.findViewById<TextView>(R.id.messageTextView).text.startsWith("Amazing!"))
        // A won game is no longer saved in History.
        assertFalse(History(game).hasSaveGame())
        Host.click(congratulations, R.id.continueButton)
        assertEquals(MainActivity::class.java.name, shadowOf(congratulations).nextStartedActivity.component?.className)
    }

    @Test
    fun aFullWrongBoardOffersContinueOrTheLossScreen() {
        val game = Host.newGame("board_type" to "Sherlock", "showAds" to false)
        val board = Host.board(game)
        val wrong = solution(board)
        // Rotates row 0 left by one, so [a, b, c, d] becomes [b, c, d, a]: every item moves, so
        // the board is full but wrong.
        wrong[0] = IntArray(wrong[0].size) { wrong[0][(it + 1) % wrong[0].size] }
        // An undo entry made before filling shows that the positive button empties the undo stack
        // as well as clearing the board.
        board.addUndoEvent("set", 0, 0, 0, 1)
        board.assignSolution(wrong)
        Host.idle()
        assertEquals("Contradiction!", Host.title(Host.dialog()))
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE)
        assertFalse(board.isSolved())
        assertTrue(board.getUndoStack().isEmpty())

        board.assignSolution(wrong)
        Host.idle()
        // The negative button leads to the loss screen instead.
        Host.press(Host.dialog(), DialogInterface.BUTTON_NEGATIVE)
        val loss = Host.follow(game, CongratulationsActivity::class.java)
        assertEquals("You didn't win.", loss.findViewById<TextView>(R.id.congratulationsTextView).text)
        Host.click(loss, R.id.congratulationsImage)
        assertEquals(MainActivity::class.java.name, shadowOf(loss).nextStartedActivity.component?.className)
    }

    @Test
    fun leavingSavesAndContinueOrRecreationBringsTheGameBack() {
        val controller = Host.newGameController("board_type" to "Paper and Pencil")
        val board = Host.board(controller.get()) as ComparisonBoard
        // The toggle and the undo entry give the board a state and undo stack to check after the
        // restore.
        board.toggle(board.grid.height - 1, 0, 0, 0)
        board.addUndoEvent("set", 0, 0, 0, 1)
        val saved = BoardSerializer.serialize(board)
        // Recreating the activity must bring back the same serialized board.
        controller.recreate()
        Host.idle()
        assertEquals(saved, BoardSerializer.serialize(Host.board(controller.get())))
        // Pausing and stopping saves the game, so the main screen then shows Continue.
        controller.pause().stop()

        val main = Host.launch()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.continueButton).visibility)
        Host.click(main, R.id.continueButton)
        val again = Host.board(Host.follow(main, GameActivity::class.java)) as ComparisonBoard
        assertEquals(saved, BoardSerializer.serialize(again))
        // The toggled value is still 1 after going through the saved game and Continue.
        assertEquals(1, again.board[0][0][0])
    }

    @Test
    fun bannerLoadsPausesAndResumesAndHidesWithAdsOff() {
        val controller = Host.newGameController("showAds" to true)
        val banner = controller.get().findViewById<AdView>(R.id.adView)
        // With showAds set, the banner gets loaded, and it pauses and resumes with the activity.
        assertEquals("Ad", banner.text)
        controller.pause()
        assertTrue(banner.isPaused)
        controller.resume()
        assertFalse(banner.isPaused)
        val game = Host.newGame("showAds" to false)
        // With showAds off, the banner is GONE.
        assertEquals(View.GONE, game.findViewById<View>(R.id.adView).visibility)
    }
}
