/*
 * Shows one cell of a ComparisonBoard enlarged in a dialog, laid out as a 2×2 ConstraintLayout of
 * LabeledCellViews: an empty corner, a vertical label, a horizontal label and the selector grid.
 * onCreateDialog builds the layout and the AlertDialog, and onResume then sizes the dialog window
 * to fit it.
 */
package com.draletro.einstein

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment

import com.draletro.einstein.board.ComparisonBoard

class LabeledCellFragment(val board: ComparisonBoard, val row: Int, val column: Int, val possibility: Int) : DialogFragment() {
    val TAG = "LabelCellFragment"
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val parent = ConstraintLayout(requireContext())
        // Uses the shorter screen side, so the square layout fits in either orientation.
        val screenWidth = if (resources.displayMetrics.widthPixels<resources.displayMetrics.heightPixels) resources.displayMetrics.widthPixels else resources.displayMetrics.heightPixels

        // For example, a 1080 px side gives cells of 504 and a group of 1048.
        val cellWidth = (screenWidth - 72)/2
        val groupWidth = screenWidth-32
        parent.layoutParams = ConstraintLayout.LayoutParams(groupWidth, groupWidth)

        val labeledCell = LabeledCellView(requireContext(),board,0,0,possibility,
                LabeledCellView.CellType.EmptyCell,isDialog = true)
        LayoutHelper.setConstraints(parent,labeledCell,2000,0,0,1,1,cellWidth,cellWidth)
        // The vertical label and the selector both use this row, counted from the grid's height
        // minus column.
        val bottomRow = board.grid.height-column
        val labeledRow = LabeledCellView(requireContext(),board,0,bottomRow,possibility,
                LabeledCellView.CellType.VerticalLabel, isDialog = true)
        LayoutHelper.setConstraints(parent,labeledRow,2000,1,0,1,1,cellWidth,cellWidth)
        // The horizontal label and the selector both take row + 1.
        val labeledColumn = LabeledCellView(requireContext(),board,row+1,0,possibility,
                LabeledCellView.CellType.HorizontalLabel, isDialog = true)
        LayoutHelper.setConstraints(parent,labeledColumn,2000,0,1,1,1,cellWidth,cellWidth)
        val selector = LabeledCellView(requireContext(),board,row+1,bottomRow,possibility,
                LabeledCellView.CellType.SelectorGrid, isDialog = true)
        LayoutHelper.setConstraints(parent,selector,2000,1,1,1,1,cellWidth,cellWidth)

        val builder = AlertDialog.Builder(requireContext())
                .setView(parent)
                .setPositiveButton("Close") { _, _ -> }
        val dialog = builder.create()
        parent.requestLayout()
        parent.invalidate()
        return dialog
    }

    override fun onResume() {
        val screenWidth = if (resources.displayMetrics.widthPixels<resources.displayMetrics.heightPixels) resources.displayMetrics.widthPixels else resources.displayMetrics.heightPixels
        // Leaves 64 scaled pixels under the square for the button row, which is 192 px at a scaled
        // density of 3.
        val buttonHeight = (64*resources.displayMetrics.scaledDensity).toInt()
        // Runs on resume, once the dialog and its window exist.
        dialog?.window?.setLayout(screenWidth,screenWidth+buttonHeight)
        dialog?.window?.setGravity(Gravity.CENTER)
        super.onResume()
    }
}
