/*
 * Tracks which possibilities remain open in each cell of each grid row and narrows them by
 * elimination. board[y][x][p] is 1 while possibility p is open at cell x of row y, and 0 once
 * ruled out. set and unset report each change through notify, then run cleanupBoard, which forces
 * single choices and flags contradictions. cleanupBoard's own set calls recurse until the row
 * settles. solve applies the hints repeatedly, unsetting unsupported choices until a pass changes
 * nothing.
 */
package com.draletro.einstein.board

import com.draletro.einstein.data.Position
import com.draletro.einstein.hint.Hint
import com.draletro.einstein.item.Item
import com.draletro.einstein.item.ItemGrid

class EliminationBoard(grid: ItemGrid) :
	Board(grid) {
	/**
	 * Indexed [row][cell][possibility]. Cell and possibility indices both range over the width.
	 * Flags start at 0 until reset fills them with 1.
	 */
	var board = Array(grid.height) { Array(grid.width) { IntArray(grid.width) } }
	/**
	 * Raised by cleanupBoard and cleared again by each assign, set, unset or reset.
	 */
	var contradiction: Boolean = false

	/**
	 * Writes one raw flag with no cleanup. Out-of-range indices or an unchanged value do nothing.
	 */
	override fun assign(x: Int, y: Int, possibility: Int, value: Int) {
		if (y < 0 || y >= board.size || x < 0 || x >= board[y].size || possibility < 0 || possibility >= board[y][x].size || board[y][x][possibility] == value) {
			return
		}
		notifyContradiction(false)
		contradiction = false
		println("Assign @ $x, $y, $possibility = $value")
		board[y][x][possibility] = value
		notify(x, y, possibility, value)
	}

	/**
	 * Leaves only this possibility open in the cell and closes it in the row's other cells. For
	 * example, set(1,0,2) at width 3 makes cell 1 [0,0,1] and clears index 2 in cells 0 and 2.
	 */
	override fun set(x: Int, y: Int, possibility: Int) {
		if (y < 0 || y >= board.size || x < 0 || x >= board[y].size || possibility < 0 || possibility >= board[y][x].size) {
			return
		}
		notifyContradiction(false)
		contradiction = false
		var changeCount = 0
		for (p in 0 until board[y][x].size) {
			if (p == possibility && board[y][x][p] == 0) {
				println("Set @ $x, $y, $p = true")
				board[y][x][p] = 1
				notify(x, y, p, 1)
				changeCount++
			} else if (p != possibility && board[y][x][p] == 1) {
				println("Set @ $x, $y, $p = false")
				board[y][x][p] = 0
				notify(x, y, p, 0)
				changeCount++
			}
			// Here p indexes cells, which works only because both ranges equal the width.
			if (p != x && board[y][p][possibility] == 1) {
				println("Set @ $p, $y, $possibility = false")
				board[y][p][possibility] = 0
				notify(p, y, possibility, 0)
				changeCount++
			}
		}
		// Skipping cleanup when nothing changed ends the recursion between set and cleanupBoard.
		if (changeCount > 0) {
			cleanupBoard()
		}
	}

	/**
	 * Acts only on an open flag, then rechecks the board, which can cascade into set calls.
	 */
	override fun unset(x: Int, y: Int, possibility: Int) {
		if (y < 0 || y >= board.size || x < 0 || x >= board[y].size || possibility < 0 || possibility >= board[y][x].size || board[y][x][possibility] != 1) {
			return
		}
		notifyContradiction(false)
		contradiction = false
		println("Unset @ $x, $y, $possibility = false")
		board[y][x][possibility] = 0
		notify(x, y, possibility, 0)
		cleanupBoard()
	}

	/**
	 * Checks only that every cell has exactly one open possibility; the contradiction flag is
	 * ignored.
	 */
	override fun isSolved(): Boolean {
		board.forEach { row ->
			row.forEach { col ->
				var possibilityCount = 0
				col.forEach { possibility ->
					if (possibility == 1) {
						possibilityCount++
					}
				}
				if (possibilityCount != 1) {
					return false
				}
			}
		}
		return true
	}

	/**
	 * A hint fails when none of its combinations keeps every located item on an open cell. Items
	 * that indexOf cannot place are skipped.
	 */
	override fun validateHints(): Boolean {
		hints.forEach { hint ->
			var validCount = 0
			for (p in 0 until hint.possibilities.size) {
				var valid = true
				hint.items.forEachIndexed { i, item ->
					val pos = indexOf(item)
					// pos.x is the possibility and the combination supplies the cell.
					if (pos != null && board[pos.y][hint.possibilities[p][i]][pos.x] == 0) {
						valid = false
					}
				}
				if (valid) {
					validCount++
				}
			}
			if (validCount == 0) {
				return false
			}
		}
		return true
	}

	override fun reset() {
		for (y in board.indices) {
			for (x in board[y].indices) {
				for (possibility in board[y][x].indices) {
					board[y][x][possibility] = 1
					notify(x, y, possibility, 1)
				}
			}
		}
		notifyContradiction(false)
		contradiction = false
		resetCount++
	}

	private fun getSelected(x: Int, y: Int): Int {
		if (y < 0 || y >= board.size || x < 0 || x >= board[y].size) {
			return -1
		}
		var onCount = 0
		var selected = -1
		for (p in 0 until board[y][x].size) {
			if (board[y][x][p] == 1) {
				selected = p
				onCount++
			}
		}
		if (onCount == 1) {
			return selected
		} else {
			return -1
		}
	}

	/**
	 * Reopens the whole cell. If it had a single selection, that possibility is also reopened
	 * across the row, where set had closed it.
	 */
	fun resetCell(x: Int, y: Int) {
		if (y < 0 || y >= board.size || x < 0 || x >= board[y].size) {
			return
		}
		val selectedPosition = getSelected(x, y)
		for (possibility in board[y][x].indices) {
			assign(x, y, possibility, 1)
			if (selectedPosition >= 0) {
				assign(possibility, y, selectedPosition, 1)
			}
		}
	}

	/**
	 * solution[y][x] is the possibility for cell x of row y; negative entries are skipped.
	 */
	override fun assignSolution(solution: Array<IntArray>) {
		solution.forEachIndexed { y, row ->
			row.forEachIndexed cell@{ x, value ->
				if (value < 0) {
					return@cell
				}
				set(x, y, value)
			}
		}
	}

	/**
	 * Each unset also runs cleanupBoard, so later hints see the propagated state.
	 */
	override fun solve() {
		println("Solving puzzle using EliminationBoard.")
		var updateCount = 1
		while (updateCount > 0) {
			updateCount = 0
			hints.forEach { hint ->
				var possibilityExistanceList = Array(hint.items.size) { BooleanArray(grid.width) }
				hint.possibilities.forEach { possibilities ->
					var possibilitiesValid = true
					hint.items.forEachIndexed { i, item ->
						val pos = indexOf(item)
						if (pos != null && board[pos.y][possibilities[i]][pos.x] == 0) {
							possibilitiesValid = false
						}
					}
					if (possibilitiesValid) {
						hint.items.forEachIndexed { i, item ->
							if (indexOf(item) != null) {
								possibilityExistanceList[i][possibilities[i]] = true
							}
						}
					}
				}
				// An open cell left unmarked cannot hold that item under this hint.
				possibilityExistanceList.forEachIndexed { i, possibilities ->
					possibilities.forEachIndexed { p, exists ->
						if (!exists) {
							val position = indexOf(hint.items[i])
							if (position != null && board[position.y][p][position.x] == 1) {
								unset(p, position.y, position.x)
								updateCount++
							}
						}
					}
				}
			}
			println("After pass through hints: $updateCount updates.")
		}
	}

	/**
	 * Per row, counts open possibilities per cell and open cells per possibility.
	 */
	private fun cleanupBoard() {
		var possibilityCountForCells: IntArray = IntArray(board[0].size)
		var lastSelectedPossibility: IntArray = IntArray(board[0].size)
		var cellCountForPossiblities: IntArray = IntArray(board[0].size)
		var lastSelectedCell: IntArray = IntArray(board[0].size)
		for (y in board.indices) {
			for (x in board[y].indices) {
				possibilityCountForCells[x] = 0
				lastSelectedPossibility[x] = -1
				cellCountForPossiblities[x] = 0
				lastSelectedCell[x] = -1
			}
			for (x in board[y].indices) {
				for (possibility in board[y][x].indices) {
					if (board[y][x][possibility] == 1) {
						possibilityCountForCells[x]++
						lastSelectedPossibility[x] = possibility
						lastSelectedCell[possibility] = x
						cellCountForPossiblities[possibility]++
					}
				}
			}
			for (x in board[y].indices) {
				// x also serves as a possibility index; a zero count in either array means a
				// contradiction and stops the scan.
				if (possibilityCountForCells[x] == 0 || cellCountForPossiblities[x] == 0) {
					contradiction = true
					notifyContradiction(true)
					return
				}
				// Forced choices go through set, which re-enters this method when it changes
				// flags.
				if (possibilityCountForCells[x] == 1) {
					set(x, y, lastSelectedPossibility[x])
				}
				if (cellCountForPossiblities[x] == 1) {
					set(lastSelectedCell[x], y, x)
				}
			}
		}
	}

	/**
	 * Writes one line per row, e.g. "{[10][01]}" for a solved width-2 row.
	 */
	override fun toString(): String {
		var o: StringBuilder = StringBuilder()
		board.forEach { row ->
			o.append("{")
			row.forEach { cell ->
				o.append("[")
				cell.forEach { possibility ->
					o.append(possibility)
				}
				o.append("]")
			}
			o.append("}\n")
		}
		return o.toString()
	}
}
