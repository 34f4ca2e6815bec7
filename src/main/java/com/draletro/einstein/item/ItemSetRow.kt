/*
 * Describes one configured row by name, position, selection mode and string properties, which
 * assign copies onto a group.
 */
package com.draletro.einstein.item

import java.util.HashMap
import java.util.LinkedList

class ItemSetRow(val name: String, val index: Int, val selection: String, val properties: MutableMap<String, String> = HashMap()) {
    val items: MutableList<String> = LinkedList()

    fun assign(group: ItemGroup) {
        // Only the exact string "true" marks a subject, and the subject key itself is also copied
        // into the group's properties below.
        group.subject = "true" == properties["subject"]
        for(id in properties.keys){
            val value = properties[id]
            if(value != null) group.properties[id] = value
        }
    }
}
