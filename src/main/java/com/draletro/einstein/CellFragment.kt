/*
 * Shows one grid cell of an elimination board as a dialog of tiles, one per item in that row's
 * group, and turns taps on the tiles into board edits. The constructor checks the row and column,
 * picks a 2- or 3-column tile grid from the group size and registers the fragment as a board
 * listener. onCreateDialog builds the tiles, each with id 2000 plus its index, and setConstraints
 * links each tile to its neighbours and attaches its click handlers. onResume sizes the window
 * from the tile counts and from cellSize, both fixed in earlier steps, and onDestroy removes the
 * listener. Every edit goes to the board and to its undo log, and the board's contradiction and
 * solution callbacks close the dialog.
 */
package com.draletro.einstein

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment

import com.draletro.einstein.board.BoardListener
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.item.ItemGroup

/** Dialog that shows the choices in a Grid cell. You can toggle the choices.
 *
 *      Clicking an impossible one reverts to possible, and vice versa. Top-left is numbered
 *      0.
 *
 *      Long-clicking a possible item makes it "set" which means only it can be true so all other
 *      choices in the cell become disabled.
 *
 *      Long-clicking an impossible item makes it possible again.
 *
 *      Resizes the dialog to a reasonable pixel size.
 *
 *      If row or col are outside the legal range, nothing is initialised.
 */
class CellFragment(
    board: EliminationBoard,
    row: Int,
    col: Int
): DialogFragment(), BoardListener {

    private val TAG = "CellFragment"

    /**
     * Set only when the constructor's row and col are in range; otherwise it stays uninitialised,
     * which onDestroy checks before removing the listener. The dialog methods read board and
     * group, so they rely on a valid cell.
     */
    private lateinit var board: EliminationBoard
    private lateinit var group: ItemGroup
    private var row: Int = 0
    private var col: Int = 0
    /**
     * Pixel side of one tile, computed in onCreateDialog and read again by onResume to size the
     * window.
     */
    private var cellSize = 0
    /**
     * Tile grid dimensions from init. Items fill the grid row by row, and any slots beyond the
     * item count become blank padding tiles.
     */
    private var tilesX = 0
    private var tilesY = 0
    private var fgColor = 0
    private var bgColor = 0

    init {
        // The grid's height bounds the row and its width bounds the column; the group is chosen by
        // row alone.
        if (row >= 0 && row < board.grid.height && col >= 0 && col < board.grid.width) {
            this.board = board
            this.group = this.board.grid.groups[row]
            this.row = row
            this.col = col
            if (this.group.items.size <= 4) {
                tilesX = 2
                // Two columns, with rows equal to half the count rounded up, so 3 items give 1 + 1
                // = 2 rows and 4 items give 2 + 0 = 2.
                tilesY = this.group.items.size / tilesX + (this.group.items.size and 1)
            } else {
                // Three columns for five or more items, with rows rounded up: 5 items give 1 + 1 =
                // 2 rows and 7 give 2 + 1 = 3.
                tilesX = 3
                tilesY = this.group.items.size / tilesX + if (this.group.items.size % 3 > 0) 1 else 0
            }
            fgColor = Settings.foregroundColor
            bgColor = Settings.getBackgroundColor(row)

            // The board keeps a reference to this fragment until onDestroy removes it.
            this.board.addListener(this)
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var layout = ConstraintLayout(requireContext())
        layout.setLayoutParams(
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
        )



        // To the layout, add ImageViews to hold the items in this group of the grid.
        cellSize = (110 * resources.displayMetrics.scaledDensity).toInt() // dp from mdpi to dp
        println("Dialog: $tilesX $tilesY")
        // i is the item index and runs across each row before moving down, so tile i sits at
        // column i % tilesX and row i / tilesX, the same mapping that setConstraints uses.
        var i = 0
        for (row in 0 until tilesY) {
            for (col in 0 until tilesX) {
                var view: View

                // This is duplicated below.
                if (i < group.items.size) {
                    val item = group.items[i]
                    // A symbol made of '@' plus a name is looked up as a drawable of that name in
                    // the app package; any other symbol, including a lone '@', is shown as text.
                    if (item.symbol.startsWith('@') && item.symbol.length > 1) {
                        view = ImageView(requireContext())

                        // The view is added before setConstraints runs, because that method clones
                        // the layout's current children into its ConstraintSet.
                        layout.addView(view)
                        view.setId(2000 + i)
                        println("Adding ImageView ${item.symbol} ${view.id}")
                        view.layoutParams = ConstraintLayout.LayoutParams(
                            cellSize,
                            cellSize
                        )
                        view.setBackgroundColor(bgColor)
                        // Board value 0 marks the item as eliminated for this cell, shown dimmed
                        // at alpha 0.1; value 1 leaves it at full opacity.
                        if (board.board[this.row][this.col][i] == 0) view.alpha = 0.1F

                        val drawable = resources.getIdentifier(item.symbol, "drawable", "com.draletro.einstein")
                        view.setImageResource(drawable)
                        setConstraints(view, layout, i)
                    } else {
                        view = TextView(requireContext())
                        layout.addView(view)
                        view.setId(2000 + i)
                        println("Adding TextView ${item.symbol} ${view.id}")
                        view.layoutParams = ConstraintLayout.LayoutParams(
                            cellSize,
                            cellSize
                        )
                        view.setBackgroundColor(bgColor)
                        view.setTextColor(fgColor)
                        view.setText(item.symbol)
                        view.textSize = 90.0F
                        if (board.board[this.row][this.col][i] == 0) view.alpha = 0.1F
                        view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        setConstraints(view, layout, i)
                    }
                } else {
                    view = TextView(requireContext())
                    // The padding tile is in the layout too, so its neighbours' constraints find it.
                    layout.addView(view)
                    view.setId( 2000 + i)
                    view.layoutParams = ConstraintLayout.LayoutParams(
                        cellSize,
                        cellSize
                    )
                    setConstraints(view, layout, i)
                }


                i++
            }
        }

        // Now show the dialog. --------------------------------------------------------------

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        // The Close button has an empty handler; AlertDialog dismisses itself when the button is
        // pressed.
        builder.setView(layout)
            // Add action buttons
            .setPositiveButton("Close", { _, _ -> })
        val dialog = builder.create()
        layout.requestLayout()
        layout.invalidate()
        return dialog

    }

    override fun onResume() {
        val dialog = dialog
        var window: Window? = null

        // dialog is null until onCreateDialog has run, so the null-safe window calls below do
        // nothing in that case.
        if (dialog != null) window = dialog.window

        // Size the dialog to fit the tiles, their margins and the button row.
        val buttonHeight = (64 * resources.displayMetrics.scaledDensity).toInt()
        // For example, with tilesX 3, density 2 and cellSize 220, the width is 3 * 220 + 16 * 2 *
        // 4 = 788 px, which allows one 16 dp gap per column plus one extra.
        window?.setLayout(
            tilesX * cellSize + (16 * resources.displayMetrics.density * (tilesX + 1)).toInt(),
            tilesY * cellSize + (16 * resources.displayMetrics.density * (tilesY + 1)).toInt() + buttonHeight)

        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    private fun setConstraints(view: View, layout: ConstraintLayout, idx: Int) {

        // Chain each tile to its neighbouring tiles, or to the parent at the edges.

        val col = idx % tilesX
        val row = idx / tilesX
        // Tiles on an edge attach to the layout itself.
        val endAnchorLeft = if (col > 0) 2000 + idx - 1 else ConstraintSet.PARENT_ID
        // Tile ids are 2000 plus the index, so the tile above is tilesX ids back and the tile
        // below is tilesX ids on. With tilesX 3 and tilesY 3, tile 4 links to 2003, 2001, 2005 and
        // 2007.
        val endAnchorTop = if (row > 0) 2000 + idx - tilesX else ConstraintSet.PARENT_ID
        val endAnchorRight = if (col < tilesX - 1) 2000 + idx + 1 else ConstraintSet.PARENT_ID
        val endAnchorBottom = if (row < tilesY - 1) 2000 + idx + tilesX else ConstraintSet.PARENT_ID

        println("  Constraints: $endAnchorLeft, $endAnchorTop, $endAnchorRight, $endAnchorBottom")
        val set = ConstraintSet()
        // Cloning copies the constraints of every tile added so far, so applying the set keeps the
        // earlier tiles' links while adding this tile's links.
        set.clone(layout)
        if (endAnchorLeft == ConstraintSet.PARENT_ID) {
            set.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 16)
        } else {
            set.connect(view.id, ConstraintSet.START, endAnchorLeft, ConstraintSet.END, 16)
        }
        if (endAnchorRight == ConstraintSet.PARENT_ID) {
            set.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 16)
        } else {
            // A link to a neighbour on the end or bottom side has no margin, while that
            // neighbour's own start or top link has 16 px, so each shared edge carries one margin.
            set.connect(view.id, ConstraintSet.END, endAnchorRight, ConstraintSet.START, 0)
        }
        if (endAnchorTop == ConstraintSet.PARENT_ID) {
            set.connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 16)
        } else {
            set.connect(view.id, ConstraintSet.TOP, endAnchorTop, ConstraintSet.BOTTOM, 16)
        }
        if (endAnchorBottom == ConstraintSet.PARENT_ID) {
            set.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 16)
        } else {
            set.connect(view.id, ConstraintSet.BOTTOM, endAnchorBottom, ConstraintSet.TOP, 0)
        }
        set.applyTo(layout)

        // Padding tiles get no handlers, since they have no item and no board entry.
        if (idx < group.items.size) {
            view.setOnClickListener {
                // The board array is indexed [row][col][item], but its methods take col before
                // row; value 1 means the item is still possible.
                if (board.board[this@CellFragment.row][this@CellFragment.col][idx] == 1) {
                    // Each change is logged right after it is made, together with the value the
                    // item now has.
                    board.unset(this@CellFragment.col, this@CellFragment.row, idx)
                    board.addUndoEvent("unset", this@CellFragment.col, this@CellFragment.row, idx, 0)
                    view.alpha = 0.1F
                } else {
                    board.assign(this@CellFragment.col, this@CellFragment.row, idx, 1)
                    board.addUndoEvent("assign", this@CellFragment.col, this@CellFragment.row, idx, 1)
                    view.alpha = 1.0F
                }
            }
            view.setOnLongClickListener {
                if (board.board[this@CellFragment.row][this@CellFragment.col][idx] == 1) {
                    // Set it.
                    board.set(this@CellFragment.col, this@CellFragment.row, idx)
                    board.addUndoEvent("set", this@CellFragment.col, this@CellFragment.row, idx, 1)
                    // Deactivate everything else.
                    for (i in 0 until group.items.size) {
                        // The pressed tile is skipped by id. The loop stops at the item count, so
                        // padding tiles are never looked up or dimmed.
                        if (view.id != 2000 + i) {
                            val v1 = layout.findViewById<View>(2000 + i)
                            v1.alpha = 0.1F
                        }
                    }
                } else {
                    // Long-pressing an eliminated item restores it exactly as a short click would.
                    board.assign(this@CellFragment.col, this@CellFragment.row, idx, 1)
                    board.addUndoEvent("assign", this@CellFragment.col, this@CellFragment.row, idx, 1)
                    view.alpha = 1.0F
                }

                // consume the event so it doesn't also trigger the short-click
                true
            }
        }
    }

    /**
     * Returns the fixed tag string held in TAG.
     */
    fun getTAG(): String { return TAG}

    override fun onDestroy() {
        // The board outlives this dialog, so the listener added in init is removed with it.
        if (this::board.isInitialized) board.removeListener(this)
        super.onDestroy()
    }

    override fun handleBoardChange(x: Int, y: Int, possibility: Int, value: Int) {

    }

    override fun handleContradiction(contradiction: Boolean) {
        // Only a true contradiction closes the dialog; a false one leaves it open.
        if (contradiction) dialog?.cancel()
    }

    override fun handleSolution(solved: Boolean) {
        // The dialog closes on every solution callback, whatever the value of solved.
        dialog?.cancel()
    }

}
