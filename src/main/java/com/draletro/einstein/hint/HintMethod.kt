/*
 * Puzzle styles; randomHint picks different hint odds for each.
 */
package com.draletro.einstein.hint

enum class HintMethod {
    ZebraPuzzle,
    FlowixPuzzle,
    SherlockPuzzle,
    RedBaronPuzzle,
    EqualOnlyPuzzle
}
