/*
 * Places a view in a ConstraintLayout as one cell of a grid by giving it an id built from its row
 * and column and tying its four edges to the neighbouring cells or to the parent. Each call clones
 * the layout's current constraints, adds the new view's four connections and applies the set back.
 * Neighbours therefore need not exist yet, as long as every cell uses the same baseId.
 */
package com.draletro.einstein

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

object LayoutHelper {
    fun setConstraints(layout: ConstraintLayout, view: View, baseId: Int, column: Int, row: Int, maxWidth: Int, maxHeight: Int, actualWidth: Int = 0, actualHeight: Int = 0, marginStart: Int = 0, marginEnd: Int = 0, marginTop: Int = 0, marginBottom: Int = 0) {
        // For example, baseId 1000, row 2 and column 3 give 1023; columns must stay below 10 or
        // ids of adjacent rows overlap.
        val itemId = baseId + row * 10 + column

        view.id = itemId
        // Sizes default to 0, which ConstraintLayout treats as match-constraint, so the view
        // stretches between its anchors.
        view.layoutParams = ConstraintLayout.LayoutParams(actualWidth, actualHeight)

        layout.addView(view)

        // Neighbour ids are computed, not looked up, so a view can point at a neighbour added
        // later.
        val idOnTheLeft = when {
            column > 0 -> itemId - 1
            else -> ConstraintSet.PARENT_ID
        }
        val idOnTheRight = when {
            // A column equal to maxWidth is anchored to the parent end, so maxWidth is the last
            // column index, not the count.
            column < maxWidth -> itemId + 1
            else -> ConstraintSet.PARENT_ID
        }
        val idOnTheTop = when {
            row > 0 -> baseId + (row - 1) * 10 + column
            else -> ConstraintSet.PARENT_ID
        }
        val idOnTheBottom = when {
            row < maxHeight -> baseId + (row + 1) * 10 + column
            else -> ConstraintSet.PARENT_ID
        }

        val constraintSet = ConstraintSet().apply {
            // Cloning keeps the constraints of views already added, which applyTo would otherwise
            // drop.
            clone(layout)

            // Edges on the parent get margin 0; the margin arguments apply only between
            // neighbours.
            if (idOnTheLeft == ConstraintSet.PARENT_ID) {
                connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0)
            } else {
                connect(view.id, ConstraintSet.START, idOnTheLeft, ConstraintSet.END, marginStart)
            }

            if (idOnTheRight == ConstraintSet.PARENT_ID) {
                connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            } else {
                connect(view.id, ConstraintSet.END, idOnTheRight, ConstraintSet.START, marginEnd)
            }

            if (idOnTheTop == ConstraintSet.PARENT_ID) {
                connect(view.id, ConstraintSet.TOP, // dependent
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
            } else {
                connect(view.id, ConstraintSet.TOP, // dependent
                    idOnTheTop, ConstraintSet.BOTTOM, marginTop) // anchor
            }

            if (idOnTheBottom == ConstraintSet.PARENT_ID) {
                connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
            } else {
                connect(view.id, ConstraintSet.BOTTOM, idOnTheBottom, ConstraintSet.TOP, marginBottom)
            }
        }

        constraintSet.applyTo(layout)
    }
}
