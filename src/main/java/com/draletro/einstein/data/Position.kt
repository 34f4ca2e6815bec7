package com.draletro.einstein.data

/**
 * A grid position: x is the item (column) index and y the group (row) index.
 */
class Position(var x: Int = 0, var y: Int = 0)
