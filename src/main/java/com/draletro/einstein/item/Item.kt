/*
 * Holds one entry of a group: its name, owning group, symbol, value and optional action.
 */
package com.draletro.einstein.item

class Item(
    val name: String,
    var group: ItemGroup?,
    val symbol: String,
    var value: Int,
    var action: String? = null,
)
