/*
 * Holds a puzzle's item groups as a grid, where each group is a row and its items are the columns,
 * and keeps name-to-position maps for both. scramble and sort reorder every group and then rebuild
 * the maps, so indexOf reports the new order. After groups are edited directly, buildIndex must
 * run before indexOf gives current positions. The width is read from the first group only.
 */
package com.draletro.einstein.item

import java.util.HashMap
import java.util.LinkedList

class ItemGrid {
    var itemSet: String? = null
    var groups: MutableList<ItemGroup> = LinkedList()
    /**
     * Maps a group name to its row position; only buildIndex fills it.
     */
    private val yIndex: MutableMap<String, Int> = HashMap()
    /**
     * Maps an item name to its position within its group. Items with the same name in different
     * groups share one key, so the last group indexed wins.
     */
    private val xIndex: MutableMap<String, Int> = HashMap()

    val width: Int
        get() = if (groups.size != 0) groups[0].items.size else 0

    val height: Int
        get() = groups.size

    val subjectGroup: ItemGroup?
        get() {
            for(group in groups){
                if(group.itemGroupType == ItemGroupType.SubjectGroup){
                    return group
                }
            }
            return null
        }

    val orderedGroup: ItemGroup?
        get() {
            for(group in groups){
                if(group.itemGroupType == ItemGroupType.OrderedGroup){
                    return group
                }
            }
            return null
        }

    operator fun get(groupIndex: Int, itemIndex: Int): Item {
        return groups[groupIndex].items[itemIndex]
    }

    fun indexOf(group: ItemGroup): Int {
        // Returns -1 for any name that has not been indexed.
        return if (yIndex.containsKey(group.name)) (yIndex[group.name])!! else -1
    }

    fun indexOf(item: Item): Int {
        return if (xIndex.containsKey(item.name)) (xIndex[item.name])!! else -1
    }

    fun scramble() {
        for (group in groups) {
            group.scramble()
        }
        buildIndex()
    }

    fun sort() {
        for (group in groups) {
            group.sort()
        }
        buildIndex()
    }

    /**
     * Existing keys are overwritten, but names of removed groups or items are never cleared.
     */
    fun buildIndex() {
        var groupIndex = 0
        for (group in groups) {
            yIndex[group.name] = groupIndex++
            var itemIndex = 0
            for (item in group.items) {
                xIndex[item.name] = itemIndex++
            }
        }
    }

    override fun toString(): String {
        val builder = java.lang.StringBuilder()
        for(group in groups){
            builder.append("\n")
            builder.append(group.name).append(": ").append(group.items.size).append(" (").append(group.itemGroupType).append(")")
            for(item in group.items){
                builder.append("\n")
                // Each item line also shows the character count of its symbol.
                builder.append(" - ").append(item.symbol).append(" (").append(item.symbol.length).append("): ").append(item.name)
            }
        }
        return builder.toString()
    }
}
