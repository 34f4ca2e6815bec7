/*
 * Models one puzzle clue and, during construction, lists every assignment of column indices to its
 * items that the clue allows. It counts through all itemCount-long tuples of values below maxSize
 * and keeps those that pass the rule for hintType, inverted when not is set. Nothing here adds to
 * items, so cellsNeeded, operatorAt and toString depend on entries added elsewhere, while
 * possibilities depends only on the constructor arguments.
 */
package com.draletro.einstein.hint

import com.draletro.einstein.item.Item

class Hint(val hintType: HintType, val not: Boolean, val distance: Int, itemCount: Int,
           maxSize: Int,
           var enabled: Boolean = true) {
    val items = ArrayList<Item>(itemCount)
    /**
     * Each IntArray holds the position of items[i] at index i. It is declared before init so that
     * it already exists when enumeratePossibilities adds to it, because Kotlin runs initializers
     * in source order.
     */
    val possibilities = ArrayList<IntArray>()

    /**
     * Items alternate with operators, so an EqualHint with 3 items needs 3*2-1 = 5 cells, while
     * BetweenHint shows only its items.
     */
    fun cellsNeeded(): Int = when (hintType) {
        HintType.AtHint, HintType.BesideHint, HintType.LeftHint, HintType.NLeftHint -> 3
        HintType.EqualHint, HintType.DistanceHint -> items.size * 2 - 1
        HintType.BetweenHint -> items.size
        HintType.OrHint -> 5
        HintType.OfTheHint -> 7
    }

    /**
     * Odd positions are operator cells and even ones hold items. With 3 items the last operator is
     * at 3, so pos 5 fails the pos >= 5 check and yields null. With a single item there is no
     * upper bound.
     */
    fun operatorAt(pos: Int): String? {
        if ((pos and 1) <= 0 || items.size != 1 && pos >= items.size.shl(1) - 1)
            return null

        return when (hintType) {
            HintType.AtHint -> "at"
            HintType.BesideHint -> "beside"
            HintType.LeftHint -> "left of"
            HintType.NLeftHint -> "n-left of"
            HintType.EqualHint -> "equal"
            HintType.DistanceHint -> distance.toString()
            HintType.BetweenHint -> null
            // With three items, pos 1 links the first item to the choices and pos 3 separates the
            // two choices.
            HintType.OrHint -> if (pos == 1) "or" else "separator"
            HintType.OfTheHint -> if (pos == 3) "or" else "separator"
        }
    }

    init {
        enumeratePossibilities(itemCount, maxSize)
    }

    private fun enumeratePossibilities(itemCount: Int, maxSize: Int) {
        if (itemCount <= 0)
            throw IllegalArgumentException("ItemCount cannot be 0.")
        val possibility = IntArray(itemCount)

        for (i in 0 until itemCount)
            possibility[i] = 0

        // Each pass tests one tuple, so maxSize^itemCount tuples are checked in all, e.g. 125 for
        // maxSize 5 and 3 items.
        do {
            var isValid = true

            when (hintType) {
                // Here distance is the column: the plain form accepts only that column, the
                // negated form any other.
                HintType.AtHint ->
                    if (not && possibility[0] == distance || !not && possibility[0] != distance) isValid = false

                HintType.BesideHint -> {
                    val delta = possibility[0] - possibility[1]
                    isValid = if (not)
                        !(delta == -1 || delta == 1)
                    else
                        delta == 1 || delta == -1

                }

                HintType.LeftHint -> {
                    // delta -1 means items[1] is directly right of items[0]: (2,3) passes, (3,2)
                    // does not.
                    val delta = possibility[0] - possibility[1]
                    isValid = if (not)
                        delta != -1
                    else
                        delta == -1
                }

                HintType.NLeftHint -> {
                    isValid = if (not)
                        possibility[0] >= possibility[1]
                    else
                        possibility[0] < possibility[1]
                }

                HintType.EqualHint -> {
                    if (not) {
                        outer@
                        for (i in 0 until itemCount - 1)
                            for (j in i + 1 until itemCount)
                                if (possibility[i] == possibility[j]) {
                                    isValid = false
                                    break@outer
                                }
                    } else {
                        isValid = true
                        for (j in 1 until itemCount)
                            if (possibility[0] != possibility[j])
                                isValid = false
                    }
                }

                HintType.DistanceHint -> {
                    // Direction comes from the first two items, and every later step must match
                    // it: for distance 2, (0,2,4) and (4,2,0) pass, (0,2,0) fails. If the first
                    // two positions are equal, any nonzero distance fails.
                    val increasing = possibility[0] < possibility[1]

                    // The negated form requires that no pair, adjacent or not, is exactly distance
                    // apart.
                    if (not) {
                        outer@ for (i in 0 until itemCount - 1)
                            for (j in i + 1 until itemCount)
                                if (possibility[i] - possibility[j] == distance || possibility[i] - possibility[j] == -distance) {
                                    isValid = false
                                    break@outer
                                }
                    } else {
                        isValid = true
                        for (j in 1 until itemCount)
                            if (possibility[j - 1] - possibility[j] != if (increasing) -distance else distance)
                                isValid = false
                    }
                }

                HintType.BetweenHint -> {
                    val delta01 = possibility[0] - possibility[1]
                    val delta02 = possibility[0] - possibility[2]

                    // Both forms need items[0] and items[2] two columns apart. The plain form also
                    // needs items[1] in the middle, as in (1,2,3); the negated form needs it
                    // elsewhere, as in (1,0,3).
                    isValid = if (not) {
                        if ((delta02 == 2 || delta02 == -2) && !(delta01 == 1 && delta02 == 2) && !(delta01 == -1 && delta02 == -2))
                            true
                        else
                            false
                    } else {
                        if ((delta02 == 2 || delta02 == -2) &&
                                ((delta01 == 1 && delta02 == 2)
                                || (delta01 == -1 && delta02 == -2)))
                            true
                        else
                            false
                    }
                }

                HintType.OrHint -> isValid = (possibility[0] == possibility[1] || possibility[0] == possibility[2])
                        && possibility[1] != possibility[2]

                // items[0] and items[1] differ and match items[2] and items[3] in either order,
                // e.g. (1,4,4,1) passes.
                HintType.OfTheHint -> isValid = possibility[0] != possibility[1] && (possibility[0] == possibility[2] &&
                        possibility[1] == possibility[3]
                        || possibility[0] == possibility[3] && possibility[1] == possibility[2])
            }

            if (isValid) {
                val p = IntArray(itemCount)

                for (pI in 0 until itemCount)
                    p[pI] = possibility[pI]

                possibilities.add(p)
            }

            // Advance to the next combination, carrying over like a counter in base maxSize
            possibility[0]++

            var cI = 0

            // A digit that reaches maxSize resets to 0 and carries into the next one, and the loop
            // ends once the carry passes the last digit. For maxSize 3 with 2 items, (2,2) becomes
            // (3,2), then (0,3), then (0,0) with cI 2.
            while (cI < itemCount && possibility[cI] >= maxSize) {
                possibility[cI] = 0
                cI++

                if (cI < itemCount)
                    possibility[cI]++
            }

        } while (cI < itemCount)
    }

    override fun toString(): String = when (hintType) {
        // distance is 0-based, so index 0 prints as column 1; firstOrNull avoids an exception
        // while items is empty.
        HintType.AtHint -> (items.firstOrNull()?.name ?: "Nothing") + " is " + (if (!not) "" else "not ") + "in column " + (distance + 1)
        HintType.BesideHint -> items[0].name + " is " + (if (!not) "" else "not ") + "beside " + items[1].name
        HintType.LeftHint -> items[0].name + " is " + (if (!not) "" else "not ") + "immediately left of " + items[1].name
        HintType.NLeftHint -> items[0].name + " is " + (if (not) "nowhere" else "somewhere") + " left of " + items[1].name
        HintType.EqualHint -> if (items.size == 2) items[0].name + " is " + (if (!not) "also" else "not") + " " + items[1].name
        else {
            var text = ""

            for (i in items.indices) {
                if (i > 0)
                    text += ", "

                if (i == items.size - 1)
                    text += "and "

                text += items[i].name
            }

            text + if (not) " are all different." else " are all the same."
        }
        HintType.DistanceHint -> {
            // Commas go only before middle items, so three names read "A, B and C" and two read "A
            // and B".
            var text = ""

            for (i in items.indices) {
                if (i > 0 && i < items.size - 1)
                    text += ", "

                if (i == items.size - 1)
                    text += " and "

                text += items[i].name
            }

            text + " are " + (if (!not) "" else "not ") + distance + " apart."
        }
        HintType.BetweenHint -> items[1].name + " is " + (if (!not) "" else "not ") + "between " + items[0].name + " and " + items[2].name
        HintType.OrHint -> items[0].name + " is either " + items[1].name + " or " + items[2].name
        HintType.OfTheHint -> "Of " + items[0].name + " and " + items[1].name + ", one is " + items[2].name + " and the other is " + items[3].name
    }
}
