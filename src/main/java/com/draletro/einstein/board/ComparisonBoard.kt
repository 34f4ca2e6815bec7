/*
 * Tracks a logic-grid puzzle as one square matrix per pair of item groups, with each cell open,
 * excluded or confirmed, and derives cells from hints. zIndex maps a pair number to its two group
 * indices, while yIndex and xIndex turn group and item names into indices. buildIndex fills all
 * three from init, before any lookup can run. Changes are reported through notify, mostly via set,
 * which also excludes the rest of a row and column when a cell becomes confirmed. solve seeds
 * cells from the hints, then repeats two propagation passes until neither changes a cell;
 * validateHints and assignSolution read a solution array indexed by group and answer column.
 */
package com.draletro.einstein.board

import com.draletro.einstein.data.Position
import com.draletro.einstein.hint.HintSolver
import com.draletro.einstein.hint.HintType
import com.draletro.einstein.item.ItemGrid

/**
 * Each matrix is grid.width by grid.width, so row and column loops can share one index range,
 * which set and isSolved rely on.
 */
class ComparisonBoard(grid: ItemGrid) : Board(grid) {

    /**
     * Maps a group name to its index in the order grid.sort leaves the groups; that index is one
     * half of a pair.
     */
    private val yIndex = HashMap<String, Int>()
    /**
     * Maps an item name to its place within its own group; the key is the name alone, so
     * same-named items in different groups share the entry written last.
     */
    private val xIndex = HashMap<String, Int>()

    // one position per pair of group rows
    private val zIndex: Array<Position> =
        Array((0 until (grid.height - 1)).sumBy { (grid.height - 1) - it }) { Position() }

    // cell states: 0 = open, 1 = excluded, 2 = confirmed
    val board = Array(zIndex.size) { Array(grid.width) { IntArray(grid.width) } }

    /**
     * zIndex starts filled with default Positions and both maps start empty, so buildIndex must
     * run before any other call.
     */
    init {
        buildIndex()
    }

    /**
     * cx and cy are group indices naming the pair, tx and ty are item indices; a pair not stored
     * in that order, or any index off the board, gives -1, which lets callers try both orders.
     */
    fun getValue(cx: Int, cy: Int, tx: Int, ty: Int): Int {
        val z = getPossibility(cx, cy)

        if (z in board.indices && ty in board[z].indices && tx in board[z][ty].indices) {
            return board[z][ty][tx]
        }

        return -1
    }

    /**
     * Hands the item coordinates and the pair number to set; an unknown pair gives -1, which set's
     * range check ignores.
     */
    fun toggle(cx: Int, cy: Int, tx: Int, ty: Int) {
        set(tx, ty, getPossibility(cx, cy))
    }

    /**
     * Writes a state without the row and column exclusion that set performs, and notifies only
     * when the value really changes.
     */
    override fun assign(x: Int, y: Int, possibility: Int, value: Int) {
        if (possibility in board.indices && y in board[possibility].indices && x in board[possibility][y].indices)
            if (board[possibility][y][x] != value) {
                board[possibility][y][x] = value
                notify(x, y, possibility, value)
            }
    }

    override fun set(x: Int, y: Int, possibility: Int) {
        if (possibility in board.indices && y in board[possibility].indices && x in board[possibility][y].indices) {
            when {
                // The increment happens before the test, so a cell that was 2 becomes 3 and wraps
                // to 0; a cell that was 0 becomes 1 with no further action.
                ++board[possibility][y][x] > 2 -> board[possibility][y][x] = 0

                // A newly confirmed cell excludes every other cell in its column and its row,
                // since each item pairs with exactly one item of the other group.
                board[possibility][y][x] == 2 ->
                    for (i in board[possibility].indices) {
                        if (i != y && board[possibility][i][x] != 1) {
                            board[possibility][i][x] = 1
                            notify(x, i, possibility, 1)
                        }
                        if (i != x && board[possibility][y][i] != 1) {
                            board[possibility][y][i] = 1
                            notify(i, y, possibility, 1)
                        }
                    }
            }

            // The cell itself is reported last, after any exclusions it caused.
            notify(x, y, possibility, board[possibility][y][x])
        }
    }

    override fun unset(x: Int, y: Int, possibility: Int) {
        if (possibility in board.indices && y in board[possibility].indices && x in board[possibility][y].indices) {
            board[possibility][y][x] = 0
            notify(x, y, possibility, 0)
        }
    }

    /**
     * Solved means no open cell and exactly one confirmed cell in each row and each column of
     * every pair; row y and column y are counted in the same pass.
     */
    override fun isSolved(): Boolean {
        for (z in board.indices)
            for (y in board[z].indices) {
                var countX = 0
                var countY = 0
                for (x in board[z][y].indices) {
                    if (board[z][y][x] == 0) return false
                    if (board[z][y][x] == 2) countX++
                    if (board[z][x][y] == 2) countY++
                }
                if (countX != 1 || countY != 1) return false
            }

        return true
    }

    /**
     * Succeeds only when the hints have exactly one solution and the board confirms every pairing
     * that solution implies; other cells are not inspected.
     */
    override fun validateHints(): Boolean {
        val hintSolver = HintSolver(grid)
        hintSolver.hints = hints

        val solutions = hintSolver.solve()
        if (solutions.size == 1) {
            for (y in solutions[0].indices) {
                // x starts at y, but getPossibility(y, y) is -1, so equal groups are skipped.
                for (x in y..(solutions[0].size - 1)) {
                    val z = getPossibility(x, y)
                    if (z >= 0) {
                        for (t in solutions[0][y].indices) {
                            // Column t of the solution names one item per group, so the items of
                            // groups x and y in that column must be confirmed together; negative
                            // entries are skipped.
                            val cx = solutions[0][x][t]
                            val cy = solutions[0][y][t]

                            if (cx >= 0 && cy >= 0)
                                if (board[z][cy][cx] != 2) return false
                        }
                    }
                }
            }
        } else {
            return false
        }

        return true
    }

    override fun reset() {
        board.forEachIndexed { z, pair ->
            pair.forEachIndexed { y, row ->
                row.forEachIndexed { x, _ ->
                    board[z][y][x] = 0
                    notify(x, y, z, 0)
                }
            }
        }
    }

    /**
     * If the solution cannot be completed the board is left untouched; otherwise each pairing
     * found in a solution column is driven to confirmed.
     */
    override fun assignSolution(solution: Array<IntArray>) {
        if (fillMissingItems(solution)) {
            showSolution(solution)
            for (y in solution.indices) {
                for (x in (solution.size - 1) downTo y) {
                    val z = getPossibility(x, y)
                    if (z >= 0) {
                        for (t in solution[y].indices) {
                            val cx = solution[x][t]
                            val cy = solution[y][t]

                            if (cx >= 0 && cy >= 0)
                                // set cycles the state, so this calls it twice from open, once
                                // from excluded, and not at all for a confirmed cell.
                                while (board[z][cy][cx] < 2) {
                                    set(cx, cy, z)
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills negative entries of each row with values unused in that row; returns false when a row
     * with a gap holds a repeated value.
     */
    private fun fillMissingItems(solution: Array<IntArray>): Boolean {
        val k = grid.width
        val j = IntArray(k)

        for (r in solution.indices) {
            for (s in solution[r].indices) {
                if (solution[r][s] < 0) {
                    // Counts are rebuilt for each gap, so values filled earlier in the row count
                    // as used.
                    j.fill(0)
                    for (e in solution[r].indices) {
                        val solutionRE = solution[r][e]
                        if (solutionRE >= 0) {
                            j[solutionRE]++
                        }
                    }
                    // Every unused value is written in turn, so the slot keeps the largest; for
                    // row [0, -1, -1] and width 3, slot 1 gets 2, then slot 2 sees counts [1, 0,
                    // 1] and gets 1.
                    for (f in 0 until k) {
                        val jF = j[f]
                        if (jF > 1)
                            return false
                        if (jF == 0) {
                            println("Filling $s $r with $f")
                            solution[r][s] = f
                        }
                    }
                }
            }
        }

        return true
    }

    /**
     * Every counted change fills an open cell and nothing here reopens one, so the rounds end once
     * no cell can be derived.
     */
    private fun cleanupBoard() {
        var change = 1
        while (change > 0) {
            change = 0
            change += solveOpenPositions()
            change += copyRelatedPositions()
        }
    }

    override fun solve() {
        solveFirstPass()
        cleanupBoard()
    }

    private fun solveFirstPass() {
        hints.forEach {
            // AtHint entries add nothing here.
            if (it.hintType != HintType.AtHint) {
                if (it.hintType == HintType.OrHint) {
                    // Every hint item needs a group, and both names must be indexed, or the !!
                    // operators throw NullPointerException.
                    val cy = yIndex[it.items[1].group!!.name]!!
                    val cx = xIndex[it.items[1].name]!!
                    val ty = yIndex[it.items[2].group!!.name]!!
                    val tx = xIndex[it.items[2].name]!!

                    // Both orders are tried because only one matches a stored pair; the other
                    // reads -1, so neither test fires.
                    if (getValue(ty, cy, tx, cx) == 0) toggle(ty, cy, tx, cx)
                    if (getValue(cy, ty, cx, tx) == 0) toggle(cy, ty, cx, tx)
                } else if (it.hintType == HintType.OfTheHint) {
                    val cy0 = yIndex[it.items[0].group!!.name]!!
                    val cx0 = xIndex[it.items[0].name]!!
                    val ty0 = yIndex[it.items[1].group!!.name]!!
                    val tx0 = xIndex[it.items[1].name]!!

                    if (getValue(cy0, ty0, cx0, tx0) == 0) toggle(cy0, ty0, cx0, tx0)
                    if (getValue(ty0, cy0, tx0, cx0) == 0) toggle(ty0, cy0, tx0, cx0)

                    val cy1 = yIndex[it.items[2].group!!.name]!!
                    val cx1 = xIndex[it.items[2].name]!!
                    val ty1 = yIndex[it.items[3].group!!.name]!!
                    val tx1 = xIndex[it.items[3].name]!!

                    if (getValue(ty1, cy1, tx1, cx1) == 0) toggle(ty1, cy1, tx1, cx1)
                    if (getValue(cy1, ty1, cx1, tx1) == 0) toggle(cy1, ty1, cx1, tx1)
                } else {
                    // Every two items of the hint first become excluded if still open.
                    for (i in 0 until it.items.size - 1) {
                        val cy = yIndex[it.items[i].group!!.name]!!
                        val cx = xIndex[it.items[i].name]!!

                        for (j in i + 1 until it.items.size) {
                            val ty = yIndex[it.items[j].group!!.name]!!
                            val tx = xIndex[it.items[j].name]!!

                            if (getValue(ty, cy, tx, cx) == 0) toggle(ty, cy, tx, cx)
                            if (getValue(cy, ty, cx, tx) == 0) toggle(cy, ty, cx, tx)

                            // A non-negated EqualHint toggles the pair once more, from excluded to
                            // confirmed, which through set excludes its row and column; a pair
                            // excluded earlier is confirmed here too.
                            if (it.hintType == HintType.EqualHint) {
                                if (!it.not) {
                                    if (getValue(ty, cy, tx, cx) == 1) toggle(ty, cy, tx, cx)
                                    if (getValue(cy, ty, cx, tx) == 1) toggle(cy, ty, cx, tx)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirms an open cell when it is the last open cell of its row or column; row [1, 0, 1]
     * gives countX 1, and the two set calls take the cell from 0 through 1 to 2.
     */
    private fun solveOpenPositions(): Int {
        var change = 0
        for (z in board.indices)
            for (y in board[z].indices) {
                for (x in board[z][y].indices) {
                    if (board[z][y][x] == 0) {
                        var countX = 0
                        var countY = 0
                        for (i in board[z][y].indices) {
                            if (board[z][y][i] == 0) countX++
                            if (board[z][i][x] == 0) countY++
                        }
                        if (countX == 1 || countY == 1) {
                            set(x, y, z)
                            set(x, y, z)
                            change++
                        }
                    }
                }
            }

        return change
    }

    /**
     * For each confirmed cell, item x of group pos.x and item y of group pos.y stand for the same
     * answer, so their relations with any third group must match; the helpers copy known states
     * into the matching open cells.
     */
    private fun copyRelatedPositions(): Int {
        var change = 0
        for (z in board.indices)
            for (y in board[z].indices) {
                for (x in board[z][y].indices) {
                    if (board[z][y][x] == 2) {
                        val pos = zIndex[z]
                        // search left pivot
                        for (i in pos.x - 1 downTo 1) {
                            change += solveCopyPivot(
                                getPossibility(i, pos.y),
                                getPossibility(pos.x, i),
                                x,
                                y
                            )
                        }

                        // search right row or left column
                        for (i in 0 until grid.height) {
                            // A group i above pos.x pairs with both pos.y and pos.x, so row ty of
                            // one pair and row tx of the other must agree column by column. A group
                            // below pos.y does the same with columns. Any other i gives -1 pairs.
                            val fRow = getPossibility(i, pos.y)
                            val sRow = getPossibility(i, pos.x)

                            if (fRow >= 0 && sRow >= 0) change += solveCopyRow(fRow, sRow, x, y)

                            val fColumn = getPossibility(pos.x, i)
                            val sColumn = getPossibility(pos.y, i)

                            if (fColumn >= 0 && sColumn >= 0) change += solveCopyColumn(fColumn, sColumn, x, y)
                        }
                    }
                }
            }

        return change
    }

    /**
     * Row ty of p0 pairs item ty with each item k of the pivot group, and column tx of p1 pairs
     * each k with item tx. Where one side is known and the other open, the open cell gets one set
     * for excluded or two for confirmed; the ++ and -- leave change counting only those copies.
     */
    private fun solveCopyPivot(p0: Int, p1: Int, tx: Int, ty: Int): Int {
        var change = 0

        if (p0 >= 0 && p1 >= 0) {
            for (k in board[p0][ty].indices) {
                if (board[p0][ty][k] <= 0 || board[p1][k][tx] <= 0 || board[p0][ty][k] == board[p1][k][ty]) {
                    change++
                    if (board[p0][ty][k] > 0 && board[p1][k][tx] == 0) {
                        set(tx, k, p1)
                        if (board[p0][ty][k] == 2) set(
                            tx,
                            k,
                            p1
                        )      // needs two hits to update as FULL
                    } else if (board[p0][ty][k] == 0 && board[p1][k][tx] > 0) {
                        set(k, ty, p0)
                        if (board[p1][k][tx] == 2) set(k, ty, p0) // needs two hits to update as FULL
                    } else change--
                }
            }
        }

        return change
    }

    /**
     * Row ty of p0 and row tx of p1 both run across the same third group's items, so cell k is
     * copied from whichever side is known to the side still open.
     */
    private fun solveCopyRow(p0: Int, p1: Int, tx: Int, ty: Int): Int {
        var change = 0

        if (p0 >= 0 && p1 >= 0) {
            for (k in board[p0][ty].indices) {
                if (board[p0][ty][k] <= 0 || board[p1][tx][k] <= 0 || board[p0][ty][k] == board[p1][tx][k]) {
                    change++
                    if (board[p0][ty][k] > 0 && board[p1][tx][k] == 0) {
                        set(k, tx, p1)
                        if (board[p0][ty][k] == 2) set(
                            k,
                            tx,
                            p1
                        )      // needs two hits to update as FULL
                    } else if (board[p0][ty][k] == 0 && board[p1][tx][k] > 0) {
                        set(k, ty, p0)
                        if (board[p1][tx][k] == 2) set(k, ty, p0) // needs two hits to update as FULL
                    } else change--
                }
            }
        }

        return change
    }

    /**
     * Same copying as solveCopyRow, but down column tx of p0 and column ty of p1, whose rows are
     * the same third group's items.
     */
    private fun solveCopyColumn(p0: Int, p1: Int, tx: Int, ty: Int): Int {
        var change = 0

        if (p0 >= 0 && p1 >= 0) {
            for (k in board[p0].indices) {
                if (board[p0][k][tx] <= 0 || board[p1][k][ty] <= 0 || board[p0][k][tx] == board[p1][k][ty]) {
                    change++
                    if (board[p0][k][tx] > 0 && board[p1][k][ty] == 0) {
                        set(ty, k, p1)
                        if (board[p0][k][tx] == 2) set(
                            ty,
                            k,
                            p1
                        )      // needs two hits to update as FULL
                    } else if (board[p0][k][tx] == 0 && board[p1][k][ty] > 0) {
                        set(tx, k, p0)
                        if (board[p1][k][ty] == 2) set(tx, k, p0) // needs two hits to update as FULL
                    } else change--
                }
            }
        }

        return change
    }

    /**
     * Linear search for a pair stored with exactly this x and y; reversed or equal groups give -1.
     */
    private fun getPossibility(x: Int, y: Int): Int {
        for (t in zIndex.indices) {
            if (zIndex[t].x == x && zIndex[t].y == y) return t
        }

        return -1
    }

    /**
     * Each pair is stored as Position(j, i) with j > i; for height 4 that is (3,0), (2,0), (1,0),
     * (3,1), (2,1), (3,2), six pairs grouped by the earlier group.
     */
    private fun buildIndex() {
        var z = 0
        for (i in 0 until grid.height - 1) {
            for (j in (grid.height - 1) downTo (i + 1)) {
                zIndex[z++] = Position(j, i)
            }
        }

        // Groups are sorted before names are numbered, so both maps follow the sorted order.
        grid.sort()
        var y = 0
        for (g in grid.groups) {
            yIndex[g.name] = y++
            var x = 0
            for (i in g.items) {
                xIndex[i.name] = x++
            }
        }
    }

    /**
     * Prints one block per earlier group y: each line is a row r, with the pairs for x from y+1 to
     * height-1 side by side in brackets, as . for open, x for excluded and O for confirmed.
     */
    override fun toString(): String {
        return buildString {
            var z = 0
            for (y in 0 until grid.height - 1) {
                for (r in board[z].indices) {
                    append('{')
                    for (x in (y + 1)..(grid.height - 1)) {
                        append('[')
                        // Pair (x, y) sits grid.height - 1 - x places into the block.
                        for (i in board[z + grid.height - 1 - x][r]) {
                            when (i) {
                                0 -> append('.')
                                1 -> append('x')
                                2 -> append('O')
                                else -> append('?')
                            }
                        }
                        append(']')
                    }
                    append("}\n")
                }
                // Moves z past the pairs of block y to the first pair of the next block.
                z += grid.height - 1 - y
                append('\n')
            }
        }
    }
}
