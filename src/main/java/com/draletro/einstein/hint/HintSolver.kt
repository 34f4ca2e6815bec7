/*
 * Builds and checks clue sets for a grid logic puzzle: random hints are added until nearly every
 * row is covered and a backtracking search finds exactly one arrangement, after which hints that
 * are not needed can be dropped. Each group is a row and each item has a column index, both looked
 * up through maps built once at construction. The search keeps one layer of the grid per hint,
 * each starting as a copy of the one before, so undoing a hint means restoring cells from the
 * previous layer. solve() sorts the shared hint list in place, so callers see the hints reordered.
 */
package com.draletro.einstein.hint

import com.draletro.einstein.item.Item
import com.draletro.einstein.item.ItemGrid
import com.draletro.einstein.item.ItemGroup
import java.util.HashMap
import java.util.LinkedList

class HintSolver {

    /**
     * One layer per hint, each height by width; cell [y][slot] holds the index of the row-y item
     * placed at that slot, or -1 while unknown. Rebuilt on every solve().
     */
    private lateinit var solver: Array<Array<IntArray>>
    /**
     * Row of each group, in the order grid.groups lists them.
     */
    private var yIndex: MutableMap<ItemGroup, Int> = HashMap()
    /**
     * Position of each item within its own group; this is the value stored in solver cells.
     */
    private var xIndex: MutableMap<Item, Int> = HashMap()
    /**
     * Row of the ordered group, or -1 when the grid has none; that row starts fully known, with
     * slot x holding item x.
     */
    private var orderedIndex = -1

    lateinit var grid: ItemGrid
    lateinit var hints: MutableList<Hint>
    private var ordered: ItemGroup? = null

    /**
     * Starts with an empty hint list for generateHints to fill.
     */
    constructor(grid: ItemGrid) {
        this.grid = grid
        this.hints = LinkedList()
        initialize()
    }

    constructor(hints: MutableList<Hint>?) {
        // The grid is taken from the first item of the first hint, so that item must belong to a
        // group attached to a grid.
        require(hints != null && hints.size != 0 && hints[0].items[0].group?.grid != null) { "Parameter hints must have a value." }

        this.hints = hints
        this.grid = hints[0].items[0].group!!.grid!!
        initialize()
    }

    /**
     * Both constructors call this after grid is set, and every later xIndex or yIndex lookup
     * depends on it.
     */
    private fun initialize() {
        this.ordered = grid.orderedGroup
        this.orderedIndex = if (ordered == null) -1 else grid.indexOf(ordered!!)
        // Initialize index maps
        var y = 0
        for (group in grid.groups) {
            yIndex[group] = y++
            var x = 0
            for (item in group.items) {
                xIndex[item] = x++
            }
        }
    }

    fun generateHints(method: HintMethod, irrelevantHints: Boolean): List<Hint> {
        val factory = HintFactory(grid)

        println("Covering enough items in the game grid with hints.")
        // Phase one: keep adding random hints until hasCoverage() holds, which is far cheaper than
        // solving.
        var hasCoverage = false
        while (!hasCoverage) {
            // Generate random hint
            val hint = factory.randomHint(method)
            hints.add(hint)

            hasCoverage = hasCoverage()
        }

        println("Adding hints for unique solution.")
        // Solve until we're left with a unique solution
        var uniqueSolutionFound = solve().size == 1
        while (!uniqueSolutionFound) {
            val hint = factory.randomHint(method)
            hints.add(hint)

            uniqueSolutionFound = solve().size == 1
        }

        // Remove hints that don't matter anymore
        if (!irrelevantHints) removeIrrelevantHints()

        // Return the list of hints
        return hints
    }

    private fun removeIrrelevantHints() {
        println("Removing irrelevant hints.")
        // For each hint, test whether it is still needed
        for (i in hints.size - 1 downTo 0) {
            val copy = hints
            // Remove the hint to test
            hints = LinkedList()
            for ((index, hint) in copy.withIndex()) {
                if (index != i) {
                    hints.add(hint)
                }
            }

            // Is there still a unique solution?
            if (!hasCoverage() || solve().size != 1) {
                // Put the hint back
                hints = copy
            }
        }
    }

    /**
     * A row passes when at most one cell is unmarked, since its last item then follows by
     * elimination; the ordered row counts as fully marked.
     */
    fun hasCoverage(): Boolean {
        // Create a test grid
        val grid = Array(this.grid.height, { BooleanArray(this.grid.width) })
        val orderedGroup = this.grid.orderedGroup
        val orderedIndex = if (orderedGroup == null) -1 else this.grid.indexOf(orderedGroup)
        for (y in grid.indices) {
            for (x in grid[y].indices) {
                grid[y][x] = y == orderedIndex
            }
        }

        // Flip all hinted targets
        for (hint in hints) {
            for (item in hint.items) {
                val group = item.group
                if (group != null) {
                    val x = xIndex[item]!!
                    val y = yIndex[group]!!
                    grid[y][x] = true
                }
            }
        }

        // Scan for rows that are not covered
        for (y in grid.indices) {
            // Example: width 4 with 3 marked gives 3 < 3, false, so the row passes; with 2 marked,
            // 2 < 3 makes the whole check fail.
            var covered = 0
            for (x in grid[y].indices) {
                if (grid[y][x]) {
                    covered++
                }
            }
            // if only one entry is not covered, it must have a solution due to process of elimination
            if (covered < grid[y].size - 1) {
                // There is no solution yet, or the solution is not unique
                return false
            }
        }

        return true
    }

    /**
     * Every layer starts in the initial state, then hints with the fewest possibilities are placed
     * first so conflicts prune the search early.
     */
    fun solve(): List<Array<IntArray>> {
        // Initialize solver grids
        solver = Array(hints.size, { Array(grid.height, { IntArray(grid.width) }) })
        // Initialize everything to -1 unless there's an ordering
        for (i in solver.indices) {
            for (y in solver[i].indices) {
                for (x in solver[i][y].indices) {
                    solver[i][y][x] = if (ordered != null && y == orderedIndex) x else -1
                }
            }
        }

        // Sort the hints in order of fewest possibilities
        sortHints()

        // Recursively solve
        return recursiveSolve(0)
    }

    /**
     * Depth-first search over hint possibilities, where the hint's i-th item goes to slot
     * possibility[i]. Past the last hint the final layer is copied out as one solution, which may
     * still hold -1 in a row that hasCoverage allowed to be one item short.
     */
    private fun recursiveSolve(hintIndex: Int): List<Array<IntArray>> {
        // Solutions found from this hint on
        val copies: MutableList<Array<IntArray>> = LinkedList()
        if (hintIndex >= hints.size) {
            // Copied because the layer is overwritten as the search backtracks.
            copies.add(copyTarget(solver[hintIndex - 1]))
        } else {
            resetSolver(hintIndex)
            val hint = hints[hintIndex]
            // For every possibility of the hint
            for (p in 0 until hint.possibilities.size) {
                // Test the possibility
                var valid = true
                var i = 0
                val possibility = hint.possibilities[p]
                for (item in hint.items) {
                    val group = item.group
                    if (group != null) {
                        val x = xIndex[item]!!
                        val y = yIndex[group]!!

                        // Place x in solver where it belongs
                        val slot = possibility[i]
                        // Invalid if item x already sits in another slot of row y, or the slot
                        // holds a different item; the cell is written anyway, since the undo loop
                        // below restores it either way.
                        for (s in 0 until solver[hintIndex][y].size) {
                            // Valid if not clashing
                            if (s != slot && solver[hintIndex][y][s] == x) {
                                valid = false
                            }
                        }
                        // Valid if not ignoring a placement
                        if (solver[hintIndex][y][slot] != -1 && solver[hintIndex][y][slot] != x) {
                            valid = false
                        }
                        // Set it now.
                        solver[hintIndex][y][slot] = x
                    }
                    i++
                }

                // If valid, attempt to solve the next hint
                if (valid) {
                    // Deeper results are merged without duplicates, which arise when different
                    // possibilities lead to the same final layer.
                    val subCopies = recursiveSolve(hintIndex + 1)
                    for (copy in subCopies) {
                        if (!compare(copies, copy)) {
                            copies.add(copy)
                        }
                    }
                    // Exit now if more than one solution was found
                    if (copies.size > 1) {
                        // Two distinct solutions are enough for callers that only test for size 1.
                        return copies
                    }
                }

                // Undo placement
                i = 0
                // Only the slots this possibility touched are restored, from the previous layer
                // or, at the first hint, from the initial value.
                for (item in hint.items) {
                    val group = item.group
                    if (group != null) {
                        val y = yIndex[group]!!
                        // Restore the value held before this hint was applied
                        val slot = possibility[i]
                        if (hintIndex > 0) {
                            solver[hintIndex][y][slot] = solver[hintIndex - 1][y][slot]
                        } else {
                            solver[hintIndex][y][slot] = if (ordered != null && y == orderedIndex) slot else -1
                        }
                    }
                    i++
                }
            }

        }
        return copies
    }

    /**
     * Copies the previous layer into layer index, or writes the initial state for index 0.
     */
    private fun resetSolver(index: Int) {
        if (index > 0) {
            for (y in solver[index].indices) {
                for (x in solver[index][y].indices) {
                    solver[index][y][x] = solver[index - 1][y][x]
                }
            }
        } else {
            for (y in solver[index].indices) {
                for (x in solver[index][y].indices) {
                    solver[index][y][x] = if (ordered != null && y == orderedIndex) x else -1
                }
            }
        }
    }

    /**
     * Deep copy of a layer; a null source yields a grid-sized array filled with -1.
     */
    private fun copyTarget(source: Array<IntArray>?): Array<IntArray> {
        val height = source?.size ?: grid.height
        val width = source?.get(0)?.size ?: grid.width
        val target = Array(height, { IntArray(width) })

        for (y in 0 until height) {
            for (x in 0 until width) {
                if (source == null) {
                    target[y][x] = -1
                } else {
                    target[y][x] = source[y][x]
                }
            }
        }

        return target
    }

    /**
     * Prints a layer one row per line, with '?' for unknown cells.
     */
    private fun show(target: Array<IntArray>) {
        val s = StringBuilder()

        for (y in target.indices) {
            s.append("[ ")
            for (x in target[y].indices) {
                if (target[y][x] >= 0) {
                    s.append(target[y][x])
                } else {
                    s.append('?')
                }
                s.append(' ')
            }
            s.append("]\n")
        }

        println(s.toString())
    }

    /**
     * Cell-by-cell equality over targetA's shape; targetB must be at least as large.
     */
    private fun compare(
            targetA: Array<IntArray>,
            targetB: Array<IntArray>): Boolean {
        for (ty in targetA.indices) {
            for (x in targetA[ty].indices) {
                if (targetA[ty][x] != targetB[ty][x]) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * True when test equals any target in the list.
     */
    private fun compare(
            targets: List<Array<IntArray>>,
            test: Array<IntArray>): Boolean {
        for (target in targets) {
            if (compare(target, test)) {
                return true
            }
        }
        return false
    }

    private fun sortHints() {
        // Ascending by possibility count; sortWith on a MutableList is stable, so equal counts
        // keep their order.
        hints.sortWith(Comparator { h0, h1 -> h0.possibilities.size.compareTo(h1.possibilities.size) })
    }

}
