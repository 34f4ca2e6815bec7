package com.draletro.einstein.board

/**
 * Callbacks arrive only while the board's notificationsEnabled flag is true. After a change,
 * handleBoardChange comes first, followed by handleSolution when every position is assigned.
 */
interface BoardListener {

    /**
     * Listener for board play events.
     * @param x The item index
     * @param y The item group index
     * @param possibility The possibility index
     * @param value The value of the possibility position
     */
    fun handleBoardChange(x: Int, y: Int, possibility: Int, value: Int)

    /**
     * Listener for changes of the board's contradiction state.
     * @param contradiction The contradiction state for the board
     */
    fun handleContradiction(contradiction: Boolean)

    /**
     * Listener for completed puzzle solutions.
     * When a puzzle is completed once all item groups are assigned, a `handleSolution`
     * call is triggered notifying the front-end code.
     * @param solved The solution state for the board
     */
    fun handleSolution(solved: Boolean)

}
