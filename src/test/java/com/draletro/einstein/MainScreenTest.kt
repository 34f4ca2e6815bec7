/*
 * Robolectric tests of the main screen and of starting games from it. The first keeps one
 * MainActivity controller, saves a game through History and changes background preferences, then
 * pauses and resumes so the screen picks both up. The second starts a game through Host.newGame
 * and checks the board class, size, item set, hint method, cell views, description dialog and hint
 * panel against the preferences given. The third tries every board type with every generation
 * method.
 */
package com.draletro.einstein

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.board.ComparisonBoard
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.data.History
import com.draletro.einstein.hint.HintMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 360 by 640 dp xhdpi screen so layouts measure the same in every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    @Test
    fun continueShowsOnlyWithAnUnfinishedGameAndTheBackgroundFollowsSettings() {
        // build() rather than launch() keeps the controller for the later pause and resume.
        val controller = Host.build(MainActivity::class.java, Host.launchIntent)
        val main = controller.get()
        val continueButton = main.findViewById<View>(R.id.continueButton)
        val image = main.findViewById<ImageView>(R.id.imageView)
        // With no saved game the Continue button is INVISIBLE, not GONE, so it still takes its
        // place in the layout.
        assertEquals(View.INVISIBLE, continueButton.visibility)
        assertEquals(R.drawable.game_board, shadowOf(image.drawable).createdFromResId)
        assertEquals(-6f, image.rotation)

        val board = BoardFactory.newBoard(3, 4, "Flowix", "Sherlock")
        BoardFactory.newGame(board, "Zebra")
        // The History handle is closed right after saving, before the activity reads the saved
        // game.
        History(main).apply { saveGame(board) }.close()
        Host.prefs.edit().putString("main_background", "Daisies").putBoolean("flatten_background", true).commit()
        // Pausing and resuming makes the activity look again at the saved game and the background
        // preferences; no new activity is built.
        controller.pause().resume()
        assertEquals(View.VISIBLE, continueButton.visibility)
        assertEquals(R.drawable.daisies, shadowOf(image.drawable).createdFromResId)
        // With Daisies and flatten_background set the image is rotated 90 degrees, against -6 for
        // the default background.
        assertEquals(90f, image.rotation)
    }

    @Test
    fun newGameBuildsTheBoardThePreferencesAskFor() {
        // The Int values go through Host, which stores them as strings such as "4".
        val game = Host.newGame("rows" to 4, "columns" to 3, "item_set" to "Zebra",
            "generation_method" to "Flowix", "board_type" to "Sherlock")
        assertFalse(game.isFinishing)
        val board = Host.board(game)
        assertEquals(EliminationBoard::class.java, board.javaClass)
        assertEquals(4, board.grid.height)
        assertEquals(3, board.grid.width)
        assertEquals("Zebra", board.grid.itemSet)
        assertEquals(HintMethod.FlowixPuzzle, board.hintMethod)
        // 12 cell views, one for each of the 4 rows times 3 columns.
        assertEquals(12, game.findViewById<ViewGroup>(R.id.gameBoard).childCount)

        assertEquals("Description", Host.title(Host.dialog()))
        assertEquals(board.overview, Host.message(Host.dialog()))
        // The description counts the three columns in words, as "There are three people."
        assertTrue(board.overview!!.startsWith("There are three people."))

        // The hint panel is the scroll view's only direct child; filtering for HintView skips any
        // other views it holds.
        val panel = (game.findViewById<ViewGroup>(R.id.scrollView)).getChildAt(0) as ViewGroup
        val hintViews = (0 until panel.childCount).map { panel.getChildAt(it) }.filterIsInstance<HintView>()
        assertTrue(board.hints.isNotEmpty())
        assertEquals(board.hints.size, hintViews.size)
    }

    @Test
    fun everyBoardTypeAndGenerationMethodGivesABoard() {
        // As from the main screen's New Game, which lets the hint solver build the puzzles.
        Host.click(Host.launch(), R.id.newGameButton2)
        // Two board types times five generation methods give ten games.
        for (type in listOf("Sherlock", "Paper and Pencil")) {
            for (method in listOf("Zebra", "Flowix", "Sherlock", "Red Baron", "Equal Only")) {
                Host.prefs.edit().putString("board_type", type).putString("generation_method", method).commit()
                // A bare explicit intent with no extras, so each game is built from the
                // preferences just committed.
                val game = Host.start(GameActivity::class.java, android.content.Intent(Host.app, GameActivity::class.java))
                assertFalse("$type $method", game.isFinishing)
                val board = Host.board(game)
                // "Sherlock" yields an EliminationBoard and "Paper and Pencil" a ComparisonBoard.
                assertEquals(if (type == "Sherlock") EliminationBoard::class.java else ComparisonBoard::class.java, board.javaClass)
                assertTrue("$type $method", board.hints.isNotEmpty())
            }
        }
    }
}
