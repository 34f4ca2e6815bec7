/*
 * Kinds of group, which decide how a group sorts, scrambles and is copied.
 */
package com.draletro.einstein.item

enum class ItemGroupType {
    GeneralGroup,
    OrderedGroup,
    SubjectGroup
}
