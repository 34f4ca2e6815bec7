/*
 * Names the nine kinds of hint a puzzle clue can take.
 */
package com.draletro.einstein.hint

enum class HintType {
    AtHint,
    EqualHint,
    BesideHint,
    BetweenHint,
    LeftHint,
    NLeftHint,
    OrHint,
    OfTheHint,
    DistanceHint
}
