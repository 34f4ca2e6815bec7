/*
 * Describes a configured set of rows with row and column limits. A row whose selection is
 * "ordered" marks the ordered group.
 */
package com.draletro.einstein.item

import java.util.LinkedList

class ItemSet(val name: String, val maxRows: Int, val maxColumns: Int, val rowSort: String) {
    val rows: MutableList<ItemSetRow> = LinkedList()

    val hasOrderedGroup: Boolean
        get() {
            for (row in rows) {
                if ("ordered" == row.selection)
                    return true
            }
            return false
        }

    val orderedRow: ItemSetRow
        get() {
            for(row in rows){
                if("ordered" == row.selection)
                    return row
            }
            // With no such row, a default ordered row named numbers is built fresh on each read.
            return ItemSetRow("numbers", 0, "ordered")
        }
}
