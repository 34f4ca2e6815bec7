/*
 * Holds a named list of items and builds new groups from it: picked by name, a contiguous slice by
 * value, or a random selection. Each derived group comes from copy, so it has the same name,
 * subject flag and properties but no grid, and it holds fresh Item objects that point to the new
 * group. Random and ordered selection both reorder this group's own items in place before copying.
 * Ordered groups keep their item values as their order, while other groups use values as sort keys
 * that scramble replaces.
 */
package com.draletro.einstein.item

import java.util.HashMap
import java.util.LinkedList
import java.util.Random

class ItemGroup(val name: String, val itemGroupType: ItemGroupType, var grid: ItemGrid?) {
    var subject = false
    val items: MutableList<Item> = LinkedList()
    var properties: MutableMap<String, String> = HashMap()

    /**
     * Walks the requested names in turn, so the result follows the order of names rather than
     * items. It stops once max items are copied, and names with no match are skipped.
     */
    fun namedSubGroup(names: Array<String>, max: Int, asOrderedGroup: Boolean, asSubject: Boolean): ItemGroup {
        val group = copy(asOrderedGroup, asSubject)
        for(name in names){
            for(item in items){
                if(item.name == name){
                    group.items.add(Item(item.name, group, item.symbol, item.value))
                    if(group.items.size >= max){
                        return group
                    }
                }
            }
        }
        return group
    }

    fun orderedSubGroup(start: Int, size: Int, useOrderedType: Boolean = false, useSubjectype: Boolean = false): ItemGroup {
        // A range outside the list gives an empty, nameless general group instead of throwing; for
        // example, 5 items with start 3 and size 3 fail because 3+3 > 5.
        if (start < 0 || start >= items.size || start + size >  items.size) {
            return ItemGroup("", ItemGroupType.GeneralGroup, null)
        }
        // Sorting by value first makes the slice a run of consecutive values.
        valueSort()
        val group = copy(useOrderedType, useSubjectype)
        for (i in 0..size - 1) {
            group.items.add(Item(items[i + start].name, group, items[i + start].symbol, items[i + start].value))
        }
        return group
    }

    fun randomSubGroup(size: Int, useSubjectType: Boolean): ItemGroup {
        var groupStart = 0
        // Non-ordered groups are shuffled and the first size items are taken. Ordered groups keep
        // their order and take a random window; for example, 7 items with size 4 give a start from
        // 0 to 3.
        if (itemGroupType != ItemGroupType.OrderedGroup) {
            scramble()
        } else {
            val diff: Int = items.size - size
            groupStart = rand.nextInt(diff + 1)
        }
        val group = copy(false, useSubjectType)
        for (i in 0..size - 1) {
            group.items.add(Item(items[i + groupStart].name, group, items[i + groupStart].symbol, items[i + groupStart].value))
        }
        return group
    }

    fun scramble() {
        if (itemGroupType != ItemGroupType.OrderedGroup) {
            for (item in items) {
                // Values fall in 0..999; ties keep their list order because sortWith is stable.
                item.value = rand.nextInt(1000)
            }
        }
        items.sortWith(Comparator { i0, i1 ->
            i0.value.compareTo(i1.value)
        })
    }

    private fun valueSort() {
        items.sortWith(Comparator { i0, i1 ->
            i0.value.compareTo(i1.value)
        })
    }

    fun sort() {
        if (itemGroupType == ItemGroupType.OrderedGroup) {
            items.sortWith(Comparator { i0, i1 ->
                i0.value.compareTo(i1.value)
            })
        } else {
            items.sortWith(Comparator { i0, i1 ->
                i0.name.compareTo(i1.name)
            })
        }
    }

    // Empty group with the same name and properties; ordered type wins over subject type
    private fun copy(useOrderedType: Boolean, useSubjectType: Boolean): ItemGroup {
        val type =
                if(useOrderedType) ItemGroupType.OrderedGroup else if(subject || useSubjectType) ItemGroupType.SubjectGroup else itemGroupType
        println("ItemGroupType copied from $name: $type (useOrderedType = $useOrderedType, subject = $subject)")
        val group = ItemGroup(name, type, null)
        group.subject = subject
        for (id in properties.keys) {
            if(properties[id] != null) group.properties[id] = properties[id]!!
        }
        return group
    }

    /**
     * Each group instance has its own generator, seeded from the clock.
     */
    val rand = Random(System.nanoTime())
}
