package com.draletro.einstein.board

/**
 * A board change helper class.
 * @param action The action that was performed (set, unset, etc.)
 * @param x The item index
 * @param y The item group index
 * @param possibility The possibility index
 * @param value The value of the position
 */
class BoardChange(
        val action: String,
        val x: Int,
        val y: Int,
        val possibility: Int,
        val value: Int)
