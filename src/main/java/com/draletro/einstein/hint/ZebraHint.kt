/*
 * Turns a puzzle board and its hints into English sentences. getOverview builds the opening
 * paragraph from the grid's ordered and subject groups, the remaining groups and the items no hint
 * references, then stores it on the board. getHintText picks one builder per hint type, and the
 * builders turn hint items into words through itemText and applyTemplate, which fill {field}
 * placeholders from group properties. Several choices go through getValue or a random adjective,
 * so the same board or hint can be worded differently on each call.
 */
package com.draletro.einstein.hint

import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.data.Numbers
import com.draletro.einstein.item.Item
import java.util.LinkedList

object ZebraHint {
    fun getOverview(board: Board): String {
        val orderedGroup = board.grid.orderedGroup
        val subjectGroup = board.grid.subjectGroup
        val count = board.grid.width
        // The target is the ordered group's "target" property, or else its name. A group whose
        // name equals it is left out of both the subject clause and the per-group list below.
        val target = orderedGroup?.properties?.get("target") ?: orderedGroup?.name
        val pronoun = subjectGroup?.properties?.get("pronoun") ?: "which"
        var s = "There are ${Numbers.number(count)} "
        if (orderedGroup != null) {
            val overviewTemplate = orderedGroup.properties["overview"] ?: "{target}"
            // Templates are filled against the group's first item, so fields like {group} or
            // {size} read that group's data rather than any particular answer.
            s += applyTemplate(item = orderedGroup.items[0], template = overviewTemplate)
            if (subjectGroup != null && subjectGroup.name != target) {
                val template =
                    subjectGroup.properties["overview"] ?: "each with different {group}"
                s += " ${applyTemplate(subjectGroup.items[0], template)}"
            }
        } else if (subjectGroup != null) {
            s += subjectGroup.name
        }
        s += ".  "
        val groups = LinkedList<String>()
        for (group in board.grid.groups) {
            // The ordered group, the subject group and the target group are already covered by the
            // first sentence, so they are skipped here.
            if (group == orderedGroup || group == subjectGroup || group.name == target) continue
            val overviewTemplate = group.properties["overview"]
            if (overviewTemplate != null) {
                groups.add(applyTemplate(group.items[0], overviewTemplate))
                continue
            }
            // An "action" may hold alternatives separated by '|', and one is picked at random. The
            // default "has {reference}" becomes "has a {distinct} {single}", where {single} comes
            // from the group's "single" property or, if there is none, the item's name.
            val groupActions = getValue(group.properties["action"], "has {reference}")
            groups.add(
                applyTemplate(
                    item = group.items[0],
                    template = groupActions.replace(
                        "{reference}",
                        "a {distinct} {single}"
                    )
                )
            )
        }
        if (groups.size > 0) {
            s += "Each "
            for (i in groups.indices) {
                // Joins the texts as a list: nothing before the first, " and " before the last,
                // and ", " otherwise. For example, three texts give "A, B and C".
                if (i > 0) s += if (i == groups.size - 1) " and " else ", "
                s += groups[i]
            }
            s += ".  "
        }

        // Items that no hint references become the closing question. With the default pronoun, two
        // of them give "Can you determine which has X and which has Y?"
        val unassignedItems = BoardFactory.unreferencedItems(board)
        if (unassignedItems.isNotEmpty()) {
            s += "Can you determine "
            for (i in unassignedItems.indices) {
                if (i > 0) {
                    s += if (i == unassignedItems.size - 1)
                        " and "
                    else
                        ", "
                }
                s += "$pronoun "
                val action = unassignedItems[i].group?.properties?.get("action")
                val groupActions = getValue(action, "has {reference}")
                s += applyTemplate(unassignedItems[i], groupActions)
            }
            s += "?"
        }
        // The text is also stored on the board, so board.overview holds the most recently
        // generated wording.
        board.overview = s
        return s
    }

    fun getHintText(hint: Hint): String {
        val s = when (hint.hintType) {
            HintType.DistanceHint,
            HintType.NLeftHint,
            HintType.LeftHint,
            HintType.BesideHint -> getDistanceText(hint)
            HintType.OfTheHint -> getOfTheHint(hint)
            HintType.OrHint -> getOrHint(hint)
            HintType.BetweenHint -> getBetweenHint(hint)
            HintType.EqualHint -> getEqualHint(hint)
            HintType.AtHint -> getAtHint(hint)
        }
        // Only the first character is upper-cased, because templates usually start in lower case.
        // For example, "the red one is beside ..." becomes "The red one is beside ...".
        return s.substring(0, 1).uppercase() + s.substring(1)
    }

    private fun getValue(value: String?, fallback: String): String =
        if (value != null)
            /**
             * Because the test is indexOf > 0, a '|' at position 0 does not split the value. "a|b"
             * yields "a" or "b", while "|a" is returned whole.
             */
            if (value.indexOf('|') > 0)
                value.split('|').random()
            else
                value
        else
            fallback

    fun applyTemplate(
        item: Item,
        template: String,
        hintType: HintType? = null,
        distance: Int = 1
    ): String {
        // Grid width, or 0 when the item has no group or grid; {size} then falls back to
        // "several".
        val subjectItems = item.group?.grid?.width ?: 0
        val subjectGroup = item.group?.grid?.subjectGroup
        val subject =
            getValue(
                subjectGroup?.properties?.get("single"),
                "one"
            )
        val orderedGroup = item.group?.grid?.orderedGroup
        var s = ""
        var start = 0
        // Single pass over the template. A '{' appends the literal text since the last brace, and
        // a '}' treats the text since the preceding brace as a field name and appends its value.
        // Any text after the last brace is appended after the loop.
        for (i in template.indices) {
            if (template[i] == '{') {
                s += template.substring(start, i)
                start = i + 1
            } else if (template[i] == '}') {
                val field = template.substring(start, i)
                val value =                 when (field) {
                    "number" -> Numbers.number(item.name.toInt())
                    // value of item relative to first item
                    "relative" -> {
                        // Example: with ordered items named 3, 4, 5 and this item named "5", the
                        // value is 5 - 3 + 1 = 3, which is passed to Numbers.position together
                        // with the grid width.
                        Numbers.position(
                            item.name.toInt()
                                    - (orderedGroup?.items?.get(0)?.name?.toInt() ?: 0)
                                    + 1,
                            item.group?.grid?.width ?: 0
                        )
                    }
                    "last" -> item.group?.items?.last()?.name ?: "last"
                    "first" -> item.group?.items?.get(0)?.name ?: "first"
                    "name" -> item.name
                    "group" -> item.group?.name
                    "size" -> if (subjectItems > 0) Numbers.number(subjectItems) else "several"
                    "distinct" -> {
                        // A new adjective is drawn on every expansion, so two {distinct} fields in
                        // one text may differ.
                        val defs = listOf("unique", "distinct", "special", "certain", "different")
                        defs.random()
                    }
                    "subject" -> subject
                    "distance" -> {
                        val step = orderedGroup?.properties?.get("step")?.toInt() ?: 1
                        val unit = orderedGroup?.properties?.get("unit")
                        val units = orderedGroup?.properties?.get("units")
                        when {
                            hintType == HintType.NLeftHint -> orderedGroup?.properties?.get("relative")
                                ?: "somewhat"
                            else -> {
                                // Example: with step 10, distance 3 and a DistanceHint, the result
                                // is "30 " plus the "units" property. LeftHint and BesideHint
                                // always use a single step, whatever the distance.
                                val hintUnit = if (step == 1) unit else units
                                val hintDistance =
                                    if (hintType == HintType.LeftHint || hintType == HintType.BesideHint)
                                        step
                                    else
                                        step * distance
                                "$hintDistance $hintUnit"
                            }
                        }
                    }
                    else -> {
                        // For any other field, the group property of that name is used, or else
                        // the item's name. It is expanded recursively with the same hint type and
                        // distance, so group templates can nest other fields.
                        val groupTemplate = item.group?.properties?.get(field)
                        applyTemplate(
                            item,
                            getValue(
                                groupTemplate,
                                item.name
                            ),
                            hintType,
                            distance
                        )
                    }
                }
                s += value
                start = i + 1
            }
        }
        if (start < template.length) {
            s += template.substring(start)
        }
        return s
    }

    private fun itemText(hint: Hint, index: Int, field: String): String {
        val hintItem = hint.items[index]
        val fieldValue = hintItem.group?.properties?.get(field)
        // If the group lacks the requested property, the item's own name is used as the template.
        val groupTemplate = getValue(fieldValue, hintItem.name)
        return applyTemplate(hintItem, groupTemplate, hint.hintType, hint.distance)
    }

    private fun getDistanceText(hint: Hint): String {
        val group = hint.items[0].group
        val orderedGroup = group?.grid?.orderedGroup
        val step = orderedGroup?.properties?.get("step")?.toInt() ?: 1
        // Without an ordered group, distances count the board's columns.
        val unit = orderedGroup?.properties?.get("unit") ?: "column"
        val units = orderedGroup?.properties?.get("units") ?: "columns"
        val left = itemText(hint, 0, "subject-reference")
        val right = itemText(hint, 1, "subject-reference")
        return when {
            // A distance of 0 is worded as an equality rather than as a distance.
            hint.hintType == HintType.DistanceHint && hint.distance == 0 || hint.hintType == HintType.EqualHint ->
                getEqualHint(hint)
            // The direction template is filled against the second item, so its placeholders
            // describe the right-hand item. The default wording is "is beside", or "is left of" in
            // the next branch.
            hint.hintType == HintType.DistanceHint && hint.distance == 1
                    || hint.hintType == HintType.BesideHint -> {
                val hintText = orderedGroup?.properties?.get("beside")
                val directionTemplate = getValue(hintText, "is beside")
                val direction = applyTemplate(hint.items[1], directionTemplate, hint.hintType)
                "$left $direction $right."
            }
            hint.hintType == HintType.LeftHint || hint.hintType == HintType.NLeftHint -> {
                val hintText = orderedGroup?.properties?.get("before")
                val directionTemplate = getValue(hintText, "is left of")
                val direction = applyTemplate(hint.items[1], directionTemplate, hint.hintType)
                "$left $direction $right."
            }
            else -> {
                val not = if (hint.not) " not" else ""
                // Example: distance 2 with step 5 gives "X is 10 <units> from Y". The singular
                // unit is used only when the product is exactly 1.
                val realStep = hint.distance * step
                val realUnit = if (hint.distance * step != 1) units else unit
                "$left is$not $realStep $realUnit from $right."
            }
        }
    }

    private fun getOfTheHint(hint: Hint): String {
        val p1 = itemText(hint, 0, "subject-reference")
        val p2 = itemText(hint, 1, "subject-reference")
        val a1 = itemText(hint, 2, "action")
        val a2 = itemText(hint, 3, "action")
        // Expects four items: two subject references followed by two actions.
        return "Of $p1 and $p2, one $a1 and the other $a2."
    }

    private fun getOrHint(hint: Hint): String {
        val p1 = itemText(hint, 0, "subject-reference")
        val a1 = itemText(hint, 1, "action")
        val a2 = itemText(hint, 2, "action")
        // Expects three items: one subject reference followed by two actions.
        return "$p1 either $a1 or $a2."
    }

    private fun getBetweenHint(hint: Hint): String {
        val orderedGroup = hint.items[0].group?.grid?.orderedGroup
        val left = itemText(hint, 0, "subject-reference")
        val middle = itemText(hint, 1, "subject-reference")
        val right = itemText(hint, 2, "subject-reference")
        // items[1] is the middle item, and items[0] and items[2] are the bounds. The ordered
        // group's name is appended when there is one.
        return if (orderedGroup == null) {
            if (hint.not) "$middle is not between $left and $right."
            else "$middle is between $left and $right."
        } else {
            if (hint.not) "$middle is not between $left and $right in ${orderedGroup.name}."
            else "$middle is between $left and $right in ${orderedGroup.name}."
        }
    }

    private fun getEqualHint(hint: Hint): String =
        if (hint.items.size == 2) {
            val prefix = if (hint.not) "not-" else ""
            val p1 = itemText(hint, 0, "subject-reference")
            val p2 = itemText(hint, 1, "${prefix}action")
            "$p1 $p2."
        } else {
            var s = "" + itemText(hint, 0, "subject-reference")
            for (i in 1 until hint.items.size) {
                s += if (i == hint.items.size - 1) " and " else ", "
                s += itemText(hint, i, "subject-reference")
            }
            "$s${if (hint.not) " are all different." else " are the same."}"
        }

    private fun getAtHint(hint: Hint): String {
        val subjectItems = hint.items[0].group?.grid?.width ?: 0
        val orderedGroup = hint.items[0].group?.grid?.orderedGroup
        val subjectGroup = hint.items[0].group?.grid?.subjectGroup
        val subject =
            getValue(
                subjectGroup?.properties?.get("single"),
                "one"
            )
        val item1 = itemText(hint, 0, "subject-reference")
        return if (orderedGroup != null) {
            // With an ordered group, hint.distance is a 0-based index into its items, so a
            // distance of 2 selects the third item. The default template then reads "is in set"
            // followed by that item's name in words.
            val template = orderedGroup.properties[if (hint.not) "not-action" else "action"]
                ?: "is in set {number}"
            "$item1 ${applyTemplate(
                orderedGroup.items[hint.distance],
                template,
                HintType.EqualHint,
                hint.distance
            )}."
        } else {
            // Without an ordered group, the position is distance + 1, so a distance of 0 gives the
            // first position, as in "the <position> <subject> is X."
            val position =
                Numbers.position(hint.distance + 1, subjectItems)
            "the $position $subject is${if (hint.not) " not" else ""} $item1."
        }
    }
}
