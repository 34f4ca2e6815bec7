/*
 * Builds puzzle hints over an ItemGrid, either from item names given by the caller or by random
 * choice. randomHint dispatches to a picker per puzzle method, and nonRandomHint does the same for
 * a type the caller names. Each picker draws a hint type, a negation flag, an item count and a
 * distance, then hands them to generateHint. generateHint takes a random entry of the hint's
 * possibilities and chooses a row for each item, keeping clear of the ordered group. It then
 * fetches the items from the grid and validates the result, throwing IllegalArgumentException when
 * a rule is broken.
 */
package com.draletro.einstein.hint

import com.draletro.einstein.item.ItemGrid
import java.util.LinkedList
import java.util.Random

/**
 * Used to build hints for either user-constructed puzzles or random generated hints.
 */
class HintFactory(private val grid: ItemGrid) {
    /**
     * Every random choice in this class shares this one generator, which is seeded from the clock,
     * so each instance gives a different sequence.
     */
    private val rand = Random(System.nanoTime())

    /**
     * Creates a new hint by name from the grid.
     */
    fun namedHint(hintType: HintType, not: Boolean, itemNames: Array<String>, distance: Int): Hint {
        // Items are added in the order of itemNames, and every grid item with a matching name is
        // added. A name that matches items in two groups adds both, and a name that matches
        // nothing adds none. Unlike generated hints, the result is not validated.
        val hint = Hint(hintType, not, distance, itemNames.size, grid.width)
        for (itemName in itemNames) {
            for (group in grid.groups) {
                for (item in group.items) {
                    if (item.name == itemName) {
                        hint.items.add(item)
                    }
                }
            }
        }
        return hint
    }

    /**
     * Creates a new random hint for the specified method.
     */
    fun randomHint(method: HintMethod): Hint {
        // The when is exhaustive over HintMethod, so a new enum constant needs a branch here.
        return when (method) {
            HintMethod.ZebraPuzzle -> randomZebraHint()
            HintMethod.FlowixPuzzle -> randomFlowixHint()
            HintMethod.SherlockPuzzle -> randomSherlockHint()
            HintMethod.RedBaronPuzzle -> randomRedBaronHint()
            HintMethod.EqualOnlyPuzzle -> randomEqualOnlyHint()
        }
    }

    /**
     * Creates a new hint of the given type with randomly chosen items.
     */
    fun nonRandomHint(hintType: HintType, not: Boolean, limit: Int = 0): Hint {
        // These are the defaults: four items and distance 0. Types not listed below take two
        // items.
        var hcount = 4
        var hdist = 0
        when (hintType) {
            HintType.AtHint -> {
                // The distance lies in 1..width-1, so a width of 5 gives 1..4. A width below 2
                // makes nextInt throw.
                hdist = rand.nextInt(grid.width - 1) + 1
                hcount = 1
            }
            HintType.BetweenHint, HintType.OrHint -> hcount = 3
            // With no positive limit the count lies in 2..width-1, so a width of 5 gives
            // nextInt(3)+2, which is 2..4.
            HintType.EqualHint -> hcount = if (limit <= 0) rand.nextInt(grid.width - 2) + 2 else limit
            HintType.OfTheHint -> {
                // Keeps the default of 4 items.
            }
            else -> hcount = 2
        }
        return generateHint(hintType, not, hcount, hdist)
    }

    private fun randomZebraHint(): Hint {
        // Out of 12 draws, 0..7 give an equal pair (8/12), while 8, 9 and 10 give beside, at and
        // left (1/12 each). Draw 11 returns an AtHint built directly, with no items added and no
        // validation.
        val hinttype = rand.nextInt(12)
        return if (hinttype <= 7)
            generateHint(HintType.EqualHint, false, 2, 0)
        else if (hinttype <= 8)
            generateHint(HintType.BesideHint, false, 2, 0)
        else if (hinttype <= 9) {
            // Here the distance lies in 0..width-1, which unlike nonRandomHint includes 0.
            val hdist = rand.nextInt(grid.width)
            generateHint(HintType.AtHint, false, 1, hdist)
        } else if (hinttype <= 10)
            generateHint(HintType.LeftHint, false, 2, 0)
        else
            Hint(HintType.AtHint, false, 0, 1, 0)
    }

    private fun randomFlowixHint(): Hint {
        // Out of 16 draws: beside 5, at 1, equal 2, nleft 4, between 3, and the bare AtHint 1.
        val hinttype = rand.nextInt(16)
        return if (hinttype <= 4)
            generateHint(HintType.BesideHint, false, 2, 0)
        else if (hinttype <= 5) {
            val hdist = rand.nextInt(grid.width)
            generateHint(HintType.AtHint, false, 1, hdist)
        } else if (hinttype <= 7)
            generateHint(HintType.EqualHint, false, 2, 0)
        else if (hinttype <= 11)
            generateHint(HintType.NLeftHint, false, 2, 0)
        else if (hinttype <= 14)
            generateHint(HintType.BetweenHint, false, 3, 0)
        else
            Hint(HintType.AtHint, false, 0, 1, 0)
    }

    private fun randomSherlockHint(): Hint {
        // The draw lies in 1..8, so each of the eight hints has a chance of 1/8.
        return when (rand.nextInt(8) + 1) {
            1 -> {
                val hdist = rand.nextInt(grid.width)
                generateHint(HintType.AtHint, false, 1, hdist)
            }
            2 -> generateHint(HintType.EqualHint, false, 2, 0)
            3 -> generateHint(HintType.EqualHint, true, 2, 0)
            4 -> generateHint(HintType.BesideHint, false, 2, 0)
            5 -> generateHint(HintType.BesideHint, true, 2, 0)
            6 -> generateHint(HintType.NLeftHint, false, 2, 0)
            7 -> generateHint(HintType.BetweenHint, false, 3, 0)
            8 -> generateHint(HintType.BetweenHint, true, 3, 0)
            else -> Hint(HintType.AtHint, false, 0, 1, 0)
        }
    }

    private fun randomRedBaronHint(): Hint {
        // The draw lies in 1..7, so each of the seven hints has a chance of 1/7.
        return when (rand.nextInt(7) + 1) {
            1 -> generateHint(HintType.EqualHint, false, 2, 0)
            2 -> {
                // The negated equal hint takes 2..width items, so a width of 4 gives 2..4. This
                // stays within the width cap that validate enforces.
                val hcount = rand.nextInt(grid.width - 1) + 2
                generateHint(HintType.EqualHint, true, hcount, 0)
            }
            3 -> generateHint(HintType.LeftHint, false, 2, 0)
            4 -> generateHint(HintType.NLeftHint, false, 2, 0)
            5 -> generateHint(HintType.OrHint, false, 3, 0)
            6 -> generateHint(HintType.OfTheHint, false, 4, 0)
            7 -> {
                val hdist = rand.nextInt(grid.width)
                // The distance lies in 0..width-1.
                generateHint(HintType.DistanceHint, false, 2, hdist)
            }
            else -> Hint(HintType.AtHint, false, 0, 1, 0)
        }
    }

    private fun randomEqualOnlyHint(): Hint {
        // The draw lies in 1..15. Cases 1 to 6 each have a chance of 1/15, and draws 7 to 15 all
        // give a negated equal pair, a chance of 9/15.
        return when (rand.nextInt(15) + 1) {
            1 -> generateHint(HintType.AtHint, false, 1, rand.nextInt(grid.width))
            2 -> generateHint(HintType.OrHint, false, 3, 0)
            3 -> generateHint(HintType.OfTheHint, false, 4, 0)
            4 -> {
                // Every item of a positive equal hint needs a row of its own.
                val hcount = rand.nextInt(minOf(grid.width, grid.height) - 1) + 2
                generateHint(HintType.EqualHint, false, hcount, 0)
            }
            5 -> {
                val hcount = rand.nextInt(grid.width - 1) + 2
                generateHint(HintType.EqualHint, true, hcount, 0)
            }
            6 -> generateHint(HintType.EqualHint, false, 2, 0)
            else -> generateHint(HintType.EqualHint, true, 2, 0)
        }
    }

    /**
     * maxSize is the grid width when called from generateHint. OfThe and Or hints are exempt from
     * that cap, but the per-type check below fixes their counts exactly.
     */
    private fun validate(hint: Hint, maxSize: Int) {
        // Make sure we don't have too many items.
        val hintItemSize = hint.items.size
        if (hintItemSize > maxSize && (hint.hintType != HintType.OfTheHint && hint.hintType != HintType.OrHint)) {
            throw IllegalArgumentException("Too many items for the board size.")
        }
        // Make sure we have at least one possibility.
        if (hint.possibilities.size == 0) {
            throw IllegalArgumentException("No possibilities exist for this combination of items.")
        }
        // Check the items by hint type.
        when (hint.hintType) {
            HintType.AtHint -> if (hint.items.size != 1)
                throw IllegalArgumentException("AtHint must have 1 item.")
            HintType.BetweenHint -> if (hint.items.size != 3)
                throw IllegalArgumentException("BetweenHint must have 3 items.")
            HintType.BesideHint, HintType.LeftHint, HintType.NLeftHint -> if (hint.items.size != 2)
                throw IllegalArgumentException("BesideHint must have 2 items.")
            // Both OfThe and Or hints must be un-negated.
            HintType.OfTheHint -> if (hint.not || hint.items.size != 4)
                throw IllegalArgumentException("OfTheHint must have 4 items and cannot be negated.")
            HintType.OrHint -> if (hint.not || hint.items.size != 3)
                throw IllegalArgumentException("OrHint must have 3 items and cannot be negated.")
            else -> if (hint.items.size <= 1)
                throw IllegalArgumentException("$hint.hintType must have more than 1 item.")
        }
    }

    private fun generateHint(hintType: HintType, not: Boolean, itemCount: Int, distance: Int): Hint {
        val orderedGroup = grid.orderedGroup
        var hcount = itemCount
        var hint: Hint
        // With an ordered group, a position hint becomes a two-item EqualHint, which pairs the
        // chosen item with an item from the ordered group.
        if (orderedGroup != null && hintType == HintType.AtHint) {
            hcount = 2
            hint = Hint(HintType.EqualHint, not, distance, hcount, grid.width)
        } else {
            hint = Hint(hintType, not, distance, hcount, grid.width)
        }
        // The chosen entry supplies the second index for each item, in item order.
        val ordering = hint.possibilities.random()

        val rows = IntArray(ordering.size)
        val orderedGroupIndex = if (orderedGroup != null) grid.indexOf(orderedGroup) else -1

        if (orderedGroup != null && hintType == HintType.AtHint) {
            // This picks any row except the ordered group's. It draws from height-1 values and
            // shifts up any draw at or above the group's index: with a height of 4 and the index
            // at 1, draws 0, 1 and 2 map to rows 0, 2 and 3. The second item then comes from the
            // ordered group.
            rows[0] = rand.nextInt(grid.height - 1)
            if (rows[0] >= orderedGroupIndex)
                rows[0]++
            rows[1] = orderedGroupIndex
        } else {
            // When there is no ordered group its index is -1, so every row is available.
            val availableRows = LinkedList<Int>()
            for (i in 0 until grid.height) {
                if (i != orderedGroupIndex) {
                    availableRows.add(i)
                }
            }
            for (i in 0 until hcount) {
                // Rows are drawn uniformly and may repeat unless removed below. Once the list is
                // empty, the ordered group's row is used.
                rows[i] = if (availableRows.size == 0) orderedGroupIndex else availableRows.random()
                if (hint.hintType == HintType.EqualHint && !hint.not) {
                    // Every item of an equal hint comes from a different row.
                    availableRows.remove(rows[i])
                } else if (i == 0 && (hint.hintType == HintType.EqualHint || hint.hintType == HintType.OrHint)) {
                    // The first item of a negated equal or an or hint keeps its row to itself.
                    availableRows.remove(rows[i])
                } else if (i == 1 && hint.hintType == HintType.OfTheHint) {
                    // The first two items of an of-the hint keep their rows to themselves.
                    availableRows.remove(rows[0])
                    availableRows.remove(rows[1])
                }
            }
        }
        // Item i is taken from row rows[i] at the index given by ordering[i].
        for (i in 0 until hcount) {
            hint.items.add(grid.get(rows[i], ordering[i]))
        }
        // A hint that breaks a rule throws here, and the exception reaches callers of randomHint
        // and nonRandomHint.
        validate(hint, grid.width)
        return hint
    }
}
