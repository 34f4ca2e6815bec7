/*
 * Checks the game's rules under Robolectric, with each test using boards made fresh through
 * BoardFactory after it is set up with the app. Elimination boards hold 0/1 possibility flags per
 * cell, indexed board[y][x]; comparison boards hold entries that cycle through 0, 1 and 2. Both
 * kinds record moves with addUndoEvent, so undo, redo and replay can rebuild them. HintSolver
 * counts solutions from a grid or a set of hints, BoardSerializer round-trips whole boards, and
 * History stores, ranks and deletes games by boardId.
 */
package com.draletro.einstein

import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.board.BoardListener
import com.draletro.einstein.board.ComparisonBoard
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.data.BoardSerializer
import com.draletro.einstein.data.History
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.hint.HintSolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the game's jobs rest on: boards, undo, the hint solver, saved boards and history. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Runs before every test, so BoardFactory is set up with the app before any board is made.
     */
    @Before
    fun items() = BoardFactory.initialize(Host.app)

    /**
     * Builds a size by size board of the given type and starts a new game whose hints come from
     * method; deducible is passed negated to newGame.
     */
    private fun game(type: String, method: String = "Zebra", deducible: Boolean = false, size: Int = 4): Board =
        BoardFactory.newBoard(size, size, "Zebra", type).also { BoardFactory.newGame(it, method, !deducible) }

    /**
     * Copies row y into lists of lists so that assertEquals compares contents, since IntArray
     * compares by identity.
     */
    private fun row(board: EliminationBoard, y: Int) = board.board[y].map { it.toList() }

    @Test
    fun eliminationSetClearsTheRowAndAnEmptyCellIsAContradiction() {
        val board = BoardFactory.newBoard(3, 3, "Flowix", "Sherlock") as EliminationBoard
        board.reset()
        // Setting possibility 1 in cell (0, 0) leaves only that flag in the cell and clears flag 1
        // from the other two cells of row 0.
        board.set(0, 0, 1)
        assertEquals(listOf(listOf(0, 1, 0), listOf(1, 0, 1), listOf(1, 0, 1)), row(board, 0))
        // Two possibilities gone leaves one, which the cleanup sets and clears from the row.
        board.unset(1, 1, 0)
        board.unset(1, 1, 1)
        assertEquals(listOf(listOf(1, 1, 0), listOf(0, 0, 1), listOf(1, 1, 0)), row(board, 1))
        var contradiction = false
        board.addListener(object : BoardListener {
            override fun handleBoardChange(x: Int, y: Int, possibility: Int, value: Int) {}
            override fun handleContradiction(contradiction0: Boolean) { contradiction = contradiction || contradiction0 }
            override fun handleSolution(solved: Boolean) {}
        })
        // Removing the last possibility of cell (1, 1) leaves it empty, and the listener above
        // must then have seen a true report.
        board.unset(1, 1, 2)
        assertTrue(contradiction)
        assertFalse(board.isSolved())
    }

    @Test
    fun comparisonCellsCycleAndTheBoardSolvesItsOwnPuzzle() {
        val board = game("Paper and Pencil", deducible = true) as ComparisonBoard
        board.reset()
        // Each set on the same entry steps board[0][1][1] through 0, 1 and 2, then back to 0.
        board.set(1, 1, 0)
        assertEquals(1, board.board[0][1][1])
        board.set(1, 1, 0)
        assertEquals(2, board.board[0][1][1])
        assertEquals(listOf(1, 2, 1, 1), board.board[0][1].toList())
        assertEquals(1, board.board[0][0][1])
        board.set(1, 1, 0)
        assertEquals(0, board.board[0][1][1])

        board.reset()
        board.solve()
        assertTrue(board.isSolved() && board.validateHints())
        // A solver made from the hints alone also keeps the ordered row in place.
        assertEquals(1, HintSolver(board.hints).solve().size)

        // Item 1 of group 1 is item 2 of group 2 (pair 2) and not item 0 of group 0 (pair 1), so
        // item 2 of group 2 is not item 0 of group 0 either (pair 0).
        val three = BoardFactory.newBoard(3, 3, "Zebra", "Paper and Pencil") as ComparisonBoard
        three.set(2, 1, 2)
        three.set(2, 1, 2)
        three.set(1, 0, 1)
        // The three moves above are the only input, so the 1 expected at board[0][0][2] comes from
        // solve alone.
        three.solve()
        assertEquals(1, three.board[0][0][2])
    }

    @Test
    fun undoReplaysTheRestRedoReappliesAndRemoveUndoMovesACellsChanges() {
        val board = BoardFactory.newBoard(3, 3, "Flowix", "Sherlock") as EliminationBoard
        board.reset()
        // Moves are applied first and then recorded with addUndoEvent; the last argument is 0 for
        // the unset and 1 for the set.
        board.unset(0, 0, 0)
        board.addUndoEvent("unset", 0, 0, 0, 0)
        board.set(2, 1, 2)
        board.addUndoEvent("set", 2, 1, 2, 1)
        val after = row(board, 1)
        // Undo drops the set, so cell (2, 1) regains all three possibilities while the earlier
        // unset at (0, 0) stays, and undoCount counts the one undone move.
        board.undo()
        assertEquals(listOf(1, 1, 1), board.board[1][2].toList())
        assertEquals(0, board.board[0][0][0])
        assertEquals(1, board.undoCount)
        board.redo()
        assertEquals(after, row(board, 1))
        assertEquals(0, board.undoCount)
        // Removing the event at cell (0, 0) and replaying restores its possibility 0 and leaves
        // only the set on the stack.
        board.removeUndo(0, 0, 0)
        board.replay()
        assertEquals(1, board.board[0][0][0])
        assertEquals(1, board.getUndoStack().size)
    }

    @Test
    fun theHintSolverFindsOneSolutionOnlyWithEnoughHints() {
        for (type in listOf("Sherlock", "Paper and Pencil")) {
            val board = game(type, "Flowix")
            // Here the solver takes the grid, and its hints are assigned afterwards, unlike the
            // constructor from hints alone used in the test above.
            val solver = HintSolver(board.grid)
            solver.hints = board.hints.toMutableList()
            assertTrue(solver.hasCoverage())
            assertEquals(1, solver.solve().size)
            // One hint that can go more than one way; the ordered row's items are fixed in place.
            solver.hints = board.hints.filter { h -> h.possibilities.size > 1 && h.items.none { it.group == board.grid.orderedGroup } }.take(1).toMutableList()
            assertFalse(solver.hasCoverage())
            assertTrue(solver.solve().size > 1)
        }
    }

    @Test
    fun aSerializedBoardComesBackWithItsGridHintsAndMoves() {
        for (type in listOf("Sherlock", "Paper and Pencil")) {
            val board = game(type, "Red Baron")
            // A disabled hint and two recorded moves give the round trip enabled flags and an undo
            // stack that it must keep.
            board.hints[0].enabled = false
            board.set(0, 0, 0)
            board.addUndoEvent("set", 0, 0, 0, 1)
            board.set(1, 1, 0)
            board.addUndoEvent("set", 1, 1, 0, 1)
            val serial = BoardSerializer.serialize(board)
            val copy = BoardSerializer.deserialize(serial)
            assertEquals(board.javaClass, copy.javaClass)
            // Serializing the copy must give the same string, so a round trip neither loses nor
            // reorders anything.
            assertEquals(serial, BoardSerializer.serialize(copy))
            assertEquals(HintMethod.RedBaronPuzzle, copy.hintMethod)
            assertEquals(board.grid.groups.map { g -> g.items.map { it.name } }, copy.grid.groups.map { g -> g.items.map { it.name } })
            assertEquals(board.hints.map { it.toString() }, copy.hints.map { it.toString() })
            assertFalse(copy.hints[0].enabled)
            assertEquals(listOf("set", "set"), copy.getUndoStack().map { it.action })
            if (board is EliminationBoard) assertEquals(board.board.map { r -> r.map { it.toList() } }, (copy as EliminationBoard).board.map { r -> r.map { it.toList() } })
            if (board is ComparisonBoard) assertEquals(board.board.map { r -> r.map { it.toList() } }, (copy as ComparisonBoard).board.map { r -> r.map { it.toList() } })
        }
    }

    @Test
    fun historySavesLoadsAndRanksGames() {
        val history = History(Host.app)
        // A game left unfinished sets no time to beat.
        val left = game("Sherlock")
        // Times are set by hand so the ranks follow: 10 is the first finished time and earns
        // Amazing!, then 20 is slower and earns Superb!.
        left.time = 5
        history.saveGame(left)
        val fast = game("Sherlock")
        fast.time = 10
        fast.solveBoard()
        assertTrue(history.completeGame(fast).startsWith("Amazing!"))
        val slow = game("Sherlock")
        slow.time = 20
        slow.solveBoard()
        assertTrue(history.completeGame(slow).startsWith("Superb!"))
        history.delete(left.boardId.toInt())
        val unfinished = game("Sherlock")
        unfinished.set(0, 0, 0)
        unfinished.addUndoEvent("set", 0, 0, 0, 1)
        unfinished.mistakeCount = 2
        history.saveGame(unfinished)
        // Saving the same board twice must keep its boardId, and loadGame must then return that
        // game with its mistakes and moves intact.
        val id = unfinished.boardId
        history.saveGame(unfinished)
        assertEquals(id, unfinished.boardId)
        val loaded = history.loadGame()!!
        assertEquals(id, loaded.boardId)
        assertEquals(2, loaded.mistakeCount)
        assertEquals(BoardSerializer.serialize(unfinished), BoardSerializer.serialize(loaded))
        // completeGame on an unsolved board answers Keep trying! and leaves the save in place, as
        // hasSaveGame shows.
        assertTrue(history.completeGame(unfinished).startsWith("Keep trying!"))
        assertTrue(history.hasSaveGame())

        history.delete(id.toInt())
        assertFalse(history.hasSaveGame())
        history.close()
    }

    @Test
    fun statsCountWinsAmongAllFinishedGames() {
        val history = History(Host.app)
        val won = game("Sherlock")
        won.solveBoard()
        history.completeGame(won)
        val lost = game("Sherlock") as EliminationBoard
        lost.solveBoard()
        // Turn the solved board wrong: the first row's items move one column on.
        val first = (0 until 4).map { x -> lost.board[0][x].indexOf(1) }
        lost.notificationsEnabled = false
        for (x in 0 until 4) lost.board[0][x] = IntArray(4) { if (it == first[(x + 1) % 4]) 1 else 0 }
        // Every cell still holds exactly one flag, so isSolved holds while validateHints fails.
        assertTrue(lost.isSolved() && !lost.validateHints())
        assertTrue(history.completeGame(lost).startsWith("That wasn't quite right."))
        val stats = history.stats()
        assertTrue(stats.contains("1 wins/2 games played"))
        assertTrue(history.history().contains("\u2620"))
        history.close()
    }
}
