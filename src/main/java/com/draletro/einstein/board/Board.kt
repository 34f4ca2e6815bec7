package com.draletro.einstein.board

import com.draletro.einstein.data.Position
import com.draletro.einstein.hint.Hint
import com.draletro.einstein.hint.HintFactory
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.hint.HintSolver
import com.draletro.einstein.item.Item
import com.draletro.einstein.item.ItemGrid

import java.util.LinkedList

/**
 * Subclasses hold the cell state, and this class drives it through the abstract reset, solve and
 * assign methods. The grid is sorted on construction, so every board starts with its groups and
 * items in sorted order.
 */
abstract class Board(val grid: ItemGrid) {

    var boardId: Long = 0
    var time: Int = 0
    var undoCount: Int = 0
    var resetCount: Int = 0
    var mistakeCount: Int = 0
    var overview: String? = null
    var hintMethod = HintMethod.ZebraPuzzle

    val hints: MutableList<Hint> = LinkedList()

    /**
     * Both stacks use push, which adds at the head. Index 0 is therefore the newest change and the
     * last index the oldest.
     */
    private val undoStack = LinkedList<BoardChange>()
    private val redoStack = LinkedList<BoardChange>()
    private val listeners = LinkedList<BoardListener>()

    var notificationsEnabled: Boolean = true

    init {
        // By default, sort the item groups & items
        grid.sort()
    }

    /**
     * Creates a new game with hints.
     */
    fun newGame(method: HintMethod, irrelevantHints: Boolean, allowUnsolvable: Boolean) {
        this.hintMethod = method
        // Generating hints calls reset and solve many times. Listeners are muted so those trial
        // states do not reach them or trigger the solved-board check in notify.
        notificationsEnabled = false
        grid.scramble()
        println(grid)
        if (allowUnsolvable) {
            // Generate a puzzle that may not be solved using deduction alone.
            // In other words, bifurcation may be required.
            println("Using HintSolver to generateHints()")
            val solver = HintSolver(grid)
            hints.clear()
            hints.addAll(solver.generateHints(method, irrelevantHints))
        } else {
            // Guarantee that the board is solvable using only deduction.
            // In other words, make sure there are enough hints.
            solvableBoard(method, irrelevantHints)
        }
        // Hints are generated after the grid is scrambled, and the grid is sorted again only
        // afterwards for display.
        grid.sort()
        println(grid)
        // Notifications are turned back on before reset, so any notifications that reset sends
        // reach listeners.
        notificationsEnabled = true
        reset()
        clearUndo()
        boardId = 0
        time = 0
        mistakeCount = 0
        undoCount = 0
        resetCount = 0
    }

    /**
     * Returns the group- and item-index of an item or null if the
     * item is not found.
     * @param item The item to find
     * @return The matrix position of the item
     */
    fun indexOf(item: Item) : Position? {
        // This throws if the item has no group, rather than returning null.
        val group = item.group!!
        val groupIndex = grid.indexOf(group)
        val itemIndex = grid.indexOf(item)
        if (itemIndex >= 0 && groupIndex >= 0) {
            // x is the item index and y is the group index, the same convention used by every x/y
            // parameter here.
            return Position(itemIndex, groupIndex)
        }
        return null
    }

    /**
     * Returns the undo stack.
     */
    fun getUndoStack(): List<BoardChange> {
        return undoStack
    }

    /**
     * Adds an undo event to the undo stack and clears the redo stack.
     * @param action The action that was performed (set, unset, etc.)
     * @param x The item index
     * @param y The item group index
     * @param possibility The possibility index
     * @param value The value of the position
     */
    fun addUndoEvent(action: String, x: Int, y: Int, possibility: Int, value: Int) {
        undoStack.push(BoardChange(action, x, y, possibility, value))
        // A new change makes the previously undone changes unreachable.
        redoStack.clear()
    }

    /**
     * Undoes the last change.
     */
    fun undo() {
        if (undoStack.size > 0) {
            // Undo never reverses a change directly. It drops the newest change and rebuilds the
            // board from the remaining history.
            val change = undoStack.pop()
            redoStack.push(change)
            replay()
            undoCount++
        }
    }

    /**
     * Redoes the last change.
     */
    fun redo() {
        if (redoStack.size > 0) {
            val change = redoStack.pop()
            undoStack.push(change)
            // Redo applies only this one change on top of the current board, with no full replay.
            performAction(change)
            // undoCount counts net undos, so a redo takes one back.
            undoCount--
        }
    }

    /**
     * Moves all changes of the given position and possibility from the
     * undo stack to the redo stack.
     * @param x The item index
     * @param y The item group index
     * @param possibility The possibility index
     */
    fun removeUndo(x: Int, y: Int, possibility: Int) {
        val found = LinkedList<BoardChange>()
        for (change in undoStack) {
            if (change.x == x && change.y == y && change.possibility == possibility) {
                // Pushing reverses the order. Found runs oldest to newest, so the newest match
                // ends on top of the redo stack. The board is not replayed here.
                found.push(change)
            }
        }
        for (change in found) {
            undoStack.remove(change)
            redoStack.push(change)
        }
    }

    /**
     * Clears the undo and redo stack.
     */
    fun clearUndo() {
        undoStack.clear()
        redoStack.clear()
    }

    /**
     * Resets the board and replays the undo stack, oldest change first.
     */
    fun replay() {
        reset()
        // Walks from the last index to index 0, so the oldest change is applied first.
        for (i in undoStack.indices.reversed()) {
            performAction(undoStack[i])
        }
    }

    /**
     * Performs the specified action.
     * @param change The action, item, and possibility.
     */
    private fun performAction(change: BoardChange) {
        // An unrecognised action string is ignored.
        when (change.action) {
            "assign" -> assign(change.x, change.y, change.possibility, change.value)
            "set" -> set(change.x, change.y, change.possibility)
            "unset" -> unset(change.x, change.y, change.possibility)
        }
    }

    /**
     * Solves the puzzle by trying all possibilities and allowing
     * only the ones that match the specified hints.
     */
    fun solveBoard() {
        println("Solving puzzle using HintSolver.")
        val solver = HintSolver(grid)
        solver.hints = hints
        var solutionCount = 0
        // Each solution replaces the previous one, so the board ends on the last solution found.
        // With no solutions, the board is left as it was.
        for (solution in solver.solve()) {
            solutionCount++
            println("Solution $solutionCount")
            showSolution(solution)
            reset()
            assignSolution(solution)
        }
    }

    /**
     * Creates a board that can be solved using deduction alone. The existing hints are cleared.
     */
    private fun solvableBoard(hintMethod: HintMethod, randomRemoval: Boolean) {
        val factory = HintFactory(grid)
        hints.clear()

        // Keep adding hints until the solver reports coverage of the grid.
        println("Covering enough items in the game grid with hints.")
        var covered = false
        // There is no iteration limit. A duplicate hint is skipped, but the loop still builds a
        // fresh solver for the unchanged list.
        while (!covered) {
            val hint = factory.randomHint(hintMethod)
            var match = false
            for (h in hints) {
                if (h == hint) {
                    match = true
                    break
                }
            }
            if (!match) {
                hints.add(hint)
            }
            val solver = HintSolver(grid)
            solver.hints = hints
            covered = solver.hasCoverage()
        }
        for (hint in hints) println(hint)

        // Continue adding hints until the puzzle is solved.
        println("Adding hints for unique solution.")
        reset()
        // solve propagates from the board's current state, so every check starts again from a
        // reset board.
        solve()
        while (!isSolved()) {
            val hint = factory.randomHint(hintMethod)
            var match = false
            for (h in hints) {
                if (h == hint) {
                    match = true
                    break
                }
            }
            if (!match) {
                hints.add(hint)
            }
            reset()
            solve()
        }

        // Remove hints that are not required.
        if (!randomRemoval) {
            println("Removing irrelevant hints.")
            removeIrrelevantHints()
        }

        // Sort hints by number of possibilities.
        hints.sortWith(Comparator { h1, h2 ->
            h1.possibilities.size.compareTo(h2.possibilities.size)
        })
        for (hint in hints) { println(hint) }
    }

    /**
     * Removes all hints that are not needed for coverage and a solved board.
     */
    private fun removeIrrelevantHints() {
        // Walking backwards keeps this safe. A required hint is re-added at the end, at an index
        // already visited, so no unvisited hint shifts position.
        for (i in hints.indices.reversed()) {
            val hint = hints.removeAt(i)
            reset()
            solve()
            val solver = HintSolver(grid)
            solver.hints = hints
            // A hint is dropped only if the rest still give both coverage and a fully solved
            // board. The board is left in the state from the last trial.
            if (solver.hasCoverage() && isSolved()) {
                println(hint.toString() + " (removed)")
            } else {
                hints.add(hint)
                println(hint.toString() + " (required)")
            }
        }
    }

    /**
     * Adds a listener to the board.
     * @param listener The listener
     */
    fun addListener(listener: BoardListener) {
        listeners.add(listener)
    }

    /**
     * Removes a listener from the board
     * @param listener
     */
    fun removeListener(listener: BoardListener) {
        listeners.remove(listener)
    }

    /**
     * Notifies all listeners when an item is assigned or changed.
     * @param x The item index
     * @param y The group index
     * @param possibility The possibility index
     * @param value The value of the possibility position
     */
    protected fun notify(x: Int, y: Int, possibility: Int, value: Int) {
        if (notificationsEnabled) {
            for (listener in listeners) {
                listener.handleBoardChange(x, y, possibility, value)
            }
            // isSolved only means every position is assigned, and validateHints checks
            // correctness. This runs after every notified change while the board is full, so
            // handleSolution can fire repeatedly, with false for a full but wrong board.
            if (isSolved()) {
                println("Board has all positions assigned.")
                val solved: Boolean = validateHints()
                println("Solution is correct = $solved")
                for (listener in listeners) {
                    listener.handleSolution(solved)
                }
            }
        }
    }

    /**
     * Notifies all listeners of the board's contradiction state.
     * @param contradiction The contradiction state for the board
     */
    protected fun notifyContradiction(contradiction: Boolean) {
        if (notificationsEnabled) {
            for (listener in listeners) {
                listener.handleContradiction(contradiction)
            }
        }
    }

    /**
     * Dumps an array of [group, item] solution indexes.
     * @param solution The [group, item] assignments.
     */
    protected fun showSolution(solution: Array<IntArray>) {
        var s = ""
        for (group in solution.indices) {
            val itemGroup = grid.groups[group]
            s += "[ "
            for (item in solution[group].indices) {
                // A negative index marks an unassigned position and prints as "?".
                if (solution[group][item] >= 0) {
                    s += itemGroup.items[solution[group][item]].symbol
                } else {
                    s += "?"
                }
                s += " "
            }
            s += "]\n"
        }
        println(s)
    }

    /**
     * Clears all possibility assignments and sets all cells to their
     * "unset" state.
     */
    abstract fun reset()

    /**
     * Propagates solution constraints to all affected cells.
     */
    abstract fun solve()

    /**
     * Determines whether all positions of the board are assigned.
     * @return True if the puzzle has been solved and false if the puzzle is still incomplete.
     */
    abstract fun isSolved(): Boolean

    /**
     * Assigns the specified possibility to a known value.
     * @param x The item index
     * @param y The item-group index
     * @param possibility The possibility index
     * @param value The value of the possibility position
     */
    abstract fun assign(x: Int, y: Int, possibility: Int, value: Int)

    /**
     * Marks a possibility as available for assignment.
     * @param x The item index
     * @param y The item-group index
     * @param possibility The possibility index
     */
    abstract fun set(x: Int, y: Int, possibility: Int)

    /**
     * Marks a possibility as non-assignable.
     * @param x The item index
     * @param y The item-group index
     * @param possibility The possibility index
     */
    abstract fun unset(x: Int, y: Int, possibility: Int)

    /**
     * Assigns a solved puzzle solution to the board.
     * @param solution The board solution
     */
    abstract fun assignSolution(solution: Array<IntArray>)

    /**
     * Determines whether a solved puzzle is complete and that all assigned items
     * align with the specified hints.
     * @return True when the puzzle is complete and the solution (item assignments) are correct.
     */
    abstract fun validateHints(): Boolean

}
