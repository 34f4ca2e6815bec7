/*
 * Runs one puzzle game screen: onCreate picks a board from a deep link, a reload extra, saved
 * instance state, the stored history game or fresh preferences, then builds the cell grid and the
 * hint panel for that board's type. The activity registers itself as the board's listener, so
 * handleSolution drives the win and contradiction flow that completes the history record and opens
 * the result screen. A one-second Timer, started in onResume and cancelled on pause or stop,
 * advances board.time on the UI thread. The board, history, completed flag and global Settings
 * values are shared by the lifecycle callbacks, menu actions and listener callbacks.
 */
package com.draletro.einstein

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.draletro.einstein.LabeledCellView.CellType
import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.board.BoardListener
import com.draletro.einstein.board.ComparisonBoard
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.data.BoardSerializer
import com.draletro.einstein.data.History
import com.draletro.einstein.hint.ZebraHint
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import kotlin.math.ceil

/**
 * Hosts one board, listens to its events, and keeps its history open only while in the foreground.
 * The history is saved and closed on pause or stop, and reopened on resume unless the game has
 * been completed.
 */
class GameActivity : AppCompatActivity(), BoardListener {
    /**
     * Assigned in onCreate, either to a loaded board or by readPreferences(true), before
     * showGameBoard and showHints read it.
     */
    private lateinit var board: Board
    /**
     * Generation method read from preferences; passed to BoardFactory.newGame both for the first
     * game and for the new_game menu action.
     */
    private var method: String? = null
    private var boardType: String? = null
    private var menu: Menu? = null
    /**
     * Replaced by startTimer on each resume, because a cancelled Timer cannot schedule tasks
     * again.
     */
    private var timer = Timer()
    /**
     * Opened at construction and set to null whenever it is saved and closed, so null means no
     * history writes happen until onResume or a new game reopens it.
     */
    private var history: History? = History(this)
    /** Set once the game is won or lost, so onResume leaves history closed until a new game. */
    private var completed = false
    /**
     * Holds the description dialog shown for a new board so dismissOpenDialogs can close it when
     * the activity leaves the foreground.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Collects every cell view in row-major order as the board grid is built.
     */
    private val cells: MutableList<View> = LinkedList()

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            println("GameActivity.onCreate")
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_game)
            // A shared link can start the game in a process where MainActivity never ran.
            BoardFactory.initialize(this)
            // Board sources are tried in a fixed priority: deep-link query, the "gameId" reload
            // extra, saved instance state, then the stored history game when the "continue" extra
            // equals "continue"; if none yields a board, a new one is generated from preferences.
            val bundle = this.intent.extras
            val continueSaved = bundle?.getString("continue")
            val deepLinkUri = this.intent.data
            val deepLinkQuery = deepLinkUri?.query
            val reloadQuery = bundle?.getString("gameId")
            val persistence = savedInstanceState?.getString("persist")
            var specifiedBoard = when {
                deepLinkQuery != null -> {
                    println("Loading from deep link.")
                    // The query is URL-decoded first, matching the URLEncoder.encode applied when
                    // the share link is built.
                    val boardParam = URLDecoder.decode(deepLinkQuery, "utf-8")
                    BoardSerializer.deserialize(boardParam)
                }
                reloadQuery != null -> {
                    println("Loading from reload link.")
                    BoardSerializer.deserialize(reloadQuery)
                }
                persistence != null -> {
                    println("Loading from persistence.")
                    val restoredBoard = BoardSerializer.deserialize(persistence)
                    // The board id is stored beside the serialized text in onSaveInstanceState and
                    // reapplied here.
                    restoredBoard.boardId = savedInstanceState!!.getLong("boardId")
                    restoredBoard
                }
                continueSaved == "continue" -> {
                    println("Loading from history.")
                    if (history == null) history = History(this)
                    history?.loadGame()
                }
                else -> null
            }
            if (specifiedBoard != null) {
                board = specifiedBoard
                board.addListener(this)
                // A loaded board still needs readPreferences(false) to load the display and sound
                // Settings, but no new board is generated.
                readPreferences(false)
            } else {
                readPreferences(true)
            }
            showGameBoard()
            showHints()
            val adView = findViewById<AdView>(R.id.adView)
            // Settings.showAds was just read by readPreferences; when false the ad view is hidden
            // with GONE instead of loaded.
            if( Settings.showAds ) {
                MobileAds.initialize(this) {
                    adView.loadAd(AdRequest.Builder().build())
                }
            } else {
                adView.visibility = View.GONE
            }
        } catch (ex: Exception) {
            // Any failure while loading, such as a bad serialized string or a non-numeric rows
            // preference, ends the activity instead of showing a partial screen.
            println(ex.message)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        println("GameActivity.onSaveInstanceState")
        // Read back by the persistence branch of onCreate when the activity is recreated.
        outState.putString("persist", BoardSerializer.serialize(board, true))
        outState.putLong("boardId", board.boardId)

        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        println("GameActivity.onPause")
        // onPause and onStop both save; the first to run closes the history and nulls it, so the
        // second skips the save.
        if (history != null) {
            history?.saveGame(board)
            history?.close()
            history = null
        }
        if( Settings.showAds ) {
            findViewById<AdView>(R.id.adView).pause()
        }
        dismissOpenDialogs()
        stopTimer()
        super.onPause()
    }

    override fun onResume() {
        println("GameActivity.onResume")
        if( Settings.showAds ) {
            findViewById<AdView>(R.id.adView).resume()
        }
        // A completed game is not reopened, so pausing after a win or loss writes nothing more to
        // history.
        if (history == null && !completed) history = History(this)
        startTimer()
        super.onResume()
    }

    override fun onStop() {
        println("GameActivity.onStop")
        if (history != null) {
            history?.saveGame(board)
            history?.close()
            history = null
        }
        dismissOpenDialogs()
        stopTimer()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.game_menu, menu)
        this.menu = menu
        return true
    }

    /**
     * Every branch returns true, so no item is passed on to the superclass handler; unknown items
     * only show their title in a toast.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.help -> {
            val intent = Intent(this, WebViewer::class.java)
            intent.putExtra("url", "file:///android_asset/help.html")
            startActivity(intent)
            true
        }
        R.id.new_game -> {
            // Generates a new puzzle into the existing board object, so the cell views stay bound
            // to it; only the hint panel is rebuilt.
            BoardFactory.newGame(board, method, Settings.allowUnsolvable)
            // A game started after the last one was completed is saved again.
            completed = false
            if (history == null) history = History(this)
            this.showHints()
            true
        }
        R.id.redo -> {
            board.redo()
            true
        }
        R.id.reset -> {
            // Clearing undo after reset means the reset itself cannot be undone.
            board.reset()
            board.clearUndo()
            true
        }
        R.id.share_board -> {
            // The board is serialized and URL-encoded into the link query, which onCreate's
            // deep-link branch decodes.
            val body = "How about a logic puzzle?  Try this one!\n" +
                        "http://puzzles.example/Einstein?" + URLEncoder.encode(BoardSerializer.serialize(board, false), "utf-8") + "\n"
            val theEmail = Intent(Intent.ACTION_SEND)
            theEmail.type = "text/plain"
            theEmail.putExtra(Intent.EXTRA_SUBJECT, "Einstein's Puzzle - Let's play!")
            theEmail.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(theEmail, "Send Link"))
            true
        }
        R.id.show_solution -> {
            // Raising preventUI makes handleSolution return early for any solution event raised
            // while solveBoard runs, so showing the solution does not count as a win.
            Settings.preventUI = true
            board.solveBoard()
            Settings.preventUI = false
            true
        }
        R.id.show_tiles -> {
            // History is null after a completed game, so the viewer then gets a null content
            // extra.
            val tilesHTML = history?.showTiles(board)
            val intent = Intent(this, WebViewer::class.java)
            intent.putExtra("content", tilesHTML)
            startActivity(intent)
            true
        }
        R.id.submit_bug -> {
            var body = "<p><a href=\"http://puzzles.example/Einstein?" + URLEncoder.encode(BoardSerializer.serialize(board), "utf-8") + "\">Load Game</a></p>\n"
            body += "<p>Please provide any additional information related to your problem.</p>"
            val theEmail = Intent(Intent.ACTION_SEND)
            theEmail.type = "text/html"
            theEmail.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@puzzles.example"))
            theEmail.putExtra(Intent.EXTRA_SUBJECT, "Einstein's Riddle - bug report")
            theEmail.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(theEmail, "Submit Bug"))
            true
        }
        R.id.undo -> {
            board.undo()
            true
        }
        else -> {
            Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun dismissOpenDialogs() {
        // dismissAllowingStateLoss is used because onStop can run after the instance state is
        // saved, when a plain dismiss would throw.
        alertDialog?.dismiss()
        alertDialog = null
        this.supportFragmentManager.fragments.forEach {
            if (it is DialogFragment) {
                println("Dismissing opened dialog.")
                it.dismissAllowingStateLoss()
            }
        }
    }

    private fun stopTimer() {
        timer.cancel()
    }

    private fun startTimer() {
        // The timer replaced here may never have been cancelled, like the one built with the field.
        timer.cancel()
        timer = Timer()
        // TimerTask runs on the Timer's background thread, so the increment is posted to the UI
        // thread; the first tick comes after one second, then every second.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                this@GameActivity.runOnUiThread {
                    this@GameActivity.timerTick()
                }
            }
        }, 1000, 1000)
    }

    private fun timerTick() {
        // Counts elapsed seconds only while resumed, since the timer is cancelled in onPause and
        // onStop.
        board.time++
    }

    private fun readPreferences(newGame: Boolean) {
        println("GameActivity.readPreferences($newGame)")
        val currentPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // These preferences are stored as strings, so rows and columns are parsed here; the
        // defaults give a 3 by 4 board.
        val rows = currentPrefs.getString("rows", "3")!!.toInt()
        val columns = currentPrefs.getString("columns", "4")!!.toInt()
        method = currentPrefs.getString("generation_method", "Zebra")
        val itemSet = currentPrefs.getString("item_set", "Flowix")
        boardType = currentPrefs.getString("board_type", "Sherlock")
        // These Settings values are process-wide and are read by the views and hint panel built
        // afterwards.
        Settings.colorStyle = currentPrefs.getString("item_backgrounds", "Dark")

        Settings.showTextHints = currentPrefs.getBoolean("hint_text", false)
        Settings.playSounds = currentPrefs.getBoolean("play_sounds", true)
        Settings.showAds = currentPrefs.getBoolean("showAds", true)
        Settings.useDialog = currentPrefs.getBoolean("use_dialog", true)
        if (newGame) {
            // The board is generated before being saved to history, so the stored game includes
            // the generated puzzle.
            board = BoardFactory.newBoard(rows, columns, itemSet!!, boardType!!)
            BoardFactory.newGame(board, method, Settings.allowUnsolvable)
            board.addListener(this@GameActivity)
            history?.saveGame(board)
            val dialog = AlertDialog.Builder(this)
                    .setTitle("Description")
                    .setMessage(board.overview)
                    .setPositiveButton(android.R.string.ok) { _, _ -> }.create()
            alertDialog = dialog
            dialog.show()
        }
    }

    private fun showGameBoard() {
        // Compares exact classes, so only an EliminationBoard itself takes the elimination layout;
        // every other board class is laid out and cast as a ComparisonBoard.
        if (board::class.java == EliminationBoard::class.java) {
            println("Loading an EliminationBoard")
            showEliminationBoard()
        } else {
            println("Loading a ComparisonBoard")
            showComparisonBoard()
        }
    }

    private fun showEliminationBoard() {
        val gameBoard = findViewById<ConstraintLayout>(R.id.gameBoard)

        // One CellView per grid position, placed by column and row against the last indices width
        // - 1 and height - 1.
        for (row in 0 until board.grid.height) {
            for (column in 0 until board.grid.width) {
                val view = CellView(this, board as EliminationBoard, row, column)
                cells.add(view)
                LayoutHelper.setConstraints(gameBoard, view, 1000, column, row, board.grid.width - 1, board.grid.height - 1)
            }
        }
    }

    private fun showComparisonBoard() {
        val gameBoard = findViewById<ConstraintLayout>(R.id.gameBoard)
        var selectorIndex = -1
        for (row in 0 until board.grid.height) {
            for (column in 0 until board.grid.height) {
                // Row 0 and column 0 hold labels, and the rest form a stair-step triangle: with
                // height 4, row 1 gets selectors in columns 1 to 3, row 2 in columns 1 and 2, row
                // 3 only in column 1, and the remaining cells are empty.
                val type: CellType = when {
                    row == 0 && column == 0 -> CellType.Fascinator
                    row == 0 -> CellType.VerticalLabel
                    column == 0 -> CellType.HorizontalLabel
                    column - 1 < board.grid.height - row -> {
                        // selectorIndex counts only selector cells in row-major order, giving 0 to
                        // 5 in that example; label and empty cells get the last assigned value, or
                        // -1 before the first selector.
                        ++selectorIndex
                        CellType.SelectorGrid

                    }
                    else -> CellType.EmptyCell
                }
                val view = LabeledCellView(this, board as ComparisonBoard, row, column, selectorIndex, type)
                cells.add(view)
                LayoutHelper.setConstraints(gameBoard, view, 1000, column, row, board.grid.height - 1, board.grid.height - 1)
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to its dimension resource and returns it in
     * pixels.
     */
    private fun actionBarHeight(): Int {
        val tv = TypedValue()
        theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
        return resources.getDimensionPixelSize(tv.resourceId)
    }

    private fun showHints() {
        // The current scroll view, from the layout or a previous call, is removed and replaced by
        // a new one with the same id and layout params, so calling this again after a new game
        // swaps the panel.
        val existingScrollView = this.findViewById<View>(R.id.scrollView)
        val parent = existingScrollView.parent as ViewGroup?
        parent?.removeView(existingScrollView)
        // Text hints go in a vertical list for an EliminationBoard when text hints are on, or for
        // a ComparisonBoard when they are off; every other case uses the horizontal grid of
        // HintView tiles.
        if (Settings.showTextHints && board::class.java == EliminationBoard::class.java
            || !Settings.showTextHints && board::class.java == ComparisonBoard::class.java) {
            val scroller = ScrollView(this)
            scroller.layoutParams = existingScrollView.layoutParams
            scroller.id = R.id.scrollView
            val hintBoard = ConstraintLayout(this)
            hintBoard.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
            scroller.addView(hintBoard)
            var idSuffix = 0
            for(hint in board.hints) {
                val view = TextView(this)
                view.textSize = 24F
                view.text = "${idSuffix + 1}. ${ZebraHint.getHintText(hint)}"
                view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
                // Ids are consecutive from 3000 so each view can be chained to id - 1 above and id
                // + 1 below; the first attaches to the parent top and the last to the parent
                // bottom.
                view.id = 3000 + idSuffix
                view.alpha = if(hint.enabled) 1F else .1F
                hintBoard.addView(view)
                ConstraintSet().run {
                    this.clone(hintBoard)
                    connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 4)
                    if (idSuffix == 0) {
                        connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
                    } else {
                        connect(view.id, ConstraintSet.TOP, view.id - 1, ConstraintSet.BOTTOM, 0)
                    }
                    if (idSuffix < board.hints.size - 1) {
                        connect(view.id, ConstraintSet.BOTTOM, view.id + 1, ConstraintSet.TOP, 0)
                    } else {
                        connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
                    }
                    applyTo(hintBoard)
                }
                // Tapping toggles the hint's enabled flag; disabled hints are dimmed to 0.1 alpha,
                // matching the initial alpha set above.
                view.setOnClickListener {
                    hint.enabled = !hint.enabled
                    if (hint.enabled)
                        it.alpha = 1F
                    else {
                        it.alpha = .1F
                    }
                }
                ++idSuffix
            }
            parent?.addView(scroller)
        }
        else {
            val scroller = HorizontalScrollView(this)
            scroller.layoutParams = existingScrollView.layoutParams
            scroller.id = R.id.scrollView
            val hintBoard = ConstraintLayout(this)
            hintBoard.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            hintBoard.setBackgroundColor(Settings.hintPanelBackground)
            scroller.addView(hintBoard)

            val screenWidth = resources.displayMetrics.widthPixels
            var screenHeight = resources.displayMetrics.heightPixels
            val margin = 50 // pixels kept free besides the action bar
            // In portrait the height left for hints is the screen height minus the screen width,
            // then less the action bar and the margin.
            screenHeight = (if(screenWidth > screenHeight) { // landscape mode
                screenHeight
            } else {
                screenHeight - screenWidth
            }) - actionBarHeight() - margin
            val preferredCellSize = resources.displayMetrics.scaledDensity * 48F
            // Worked example: portrait 1080 by 2000 with a 168-pixel action bar gives 2000 - 1080
            // - 168 - 50 = 702; at scaledDensity 3 the preferred size is 144, and 702 / 144 is
            // about 4.9, so cellSize is 144.
            val cellSize: Int = if (screenHeight / preferredCellSize >= 4F)
                preferredCellSize.toInt()
            else
                screenHeight / 3
            // With 702 and 144, hCells is 4 and hints fill hCells - 1 = 3 rows, so 10 hints need
            // wCells = ceil(10 / 3) = 4 columns.
            val hCells: Int = screenHeight / cellSize
            val wCells = ceil(board.hints.size.toDouble() / (hCells - 1) ).toInt()
            val halfMargin = (resources.displayMetrics.scaledDensity * 4F).toInt()
            var hintIndex = 0
            for (column in 0 until wCells) {
                // Columns fill top to bottom; once hints run out, the rest of the last column gets
                // placeholder views sized 3 * cellSize, such as the two placeholders under the
                // tenth hint in the example.
                if (hintIndex >= board.hints.size) break
                for (row in 0 until hCells - 1) {
                    if(hintIndex < board.hints.size) {
                        val hint = board.hints[hintIndex]
                        val view = HintView(this, hint)
                        LayoutHelper.setConstraints(hintBoard, view, 3000, column, row, wCells - 1, hCells - 2,
                                -2, 0, 32, 0, halfMargin, 0)
                    } else {
                        val placeHolder = View(this)
                        LayoutHelper.setConstraints(hintBoard, placeHolder, 3000, column, row, wCells - 1, hCells - 2,
                                3 * cellSize, 0, 32, 0, 32, 0)
                    }
                    hintIndex++

                }
            }
            parent?.addView(scroller)
        }
    }

    override fun handleContradiction(contradiction: Boolean) {
    }

    override fun handleSolution(solved: Boolean) {
        if (Settings.preventUI) return
        // A solved board closes history and marks the game completed before the result screen
        // opens, so onPause and onResume neither save nor reopen it.
        if (solved) {
            val message = history?.completeGame(board)
            val intent = Intent(this, CongratulationsActivity::class.java)
            history?.close()
            history = null
            completed = true
            intent.putExtra("success", "true")
            intent.putExtra("message", message)
            startActivity(intent)
        } else if (board.isSolved()) {
            val continueGame = { _: DialogInterface, _: Int ->
                board.reset()
                board.clearUndo()
            }
            val endGame = { _: DialogInterface, _:Int ->
                this@GameActivity.loseGame() }
            AlertDialog.Builder(this)
                    .setTitle("Contradiction!")
                    .setMessage("What would you like to do?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.continueMsg, continueGame)
                    .setNegativeButton(R.string.end_game, endGame).show()
        }
    }

    private fun loseGame() {
        // Follows the same steps as the win path in handleSolution but passes "false" as success
        // to the result screen.
        val message = history?.completeGame(board)
        history?.close()
        history = null
        completed = true
        val intent = Intent(this, CongratulationsActivity::class.java)
        intent.putExtra("success", "false")
        intent.putExtra("message", message)
        startActivity(intent)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun handleBoardChange(x: Int, y: Int, possibility: Int, value: Int) {
    }
}
