/*
 * Loads item groups and item sets from XML at construction and builds ItemGrid objects from them.
 * loadGroup walks the XML nodes, storing item sets at once while groups join the shared available
 * list only when non-empty and not yet named there. Grids come three ways: named picks groups by
 * name and item list, random draws full-width sub-groups from available groups in random order,
 * and loadItemSet follows a stored set's rows, generating date, time or value groups or taking
 * sub-groups of loaded ones. Each built group gets its grid set and is appended to that grid's
 * groups; the named and item-set paths also assign the group to rows of the same name.
 */
package com.draletro.einstein.item

import com.draletro.einstein.text.XmlHelper
import org.w3c.dom.Node
import org.xml.sax.SAXException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import java.util.TreeMap
import java.util.regex.Pattern
import javax.xml.parsers.ParserConfigurationException

/**
 * The Item Factory is a cache of each Item Group that exists.
 *
 * The Factory also contains methods to easily pull back an Item Grid
 * which is the main interface between the Item Factory and the user.
 */
class ItemFactory {
    /**
     * Seeded from System.nanoTime, so random picks, offsets and steps differ from run to run.
     */
    private val rand = Random(System.nanoTime())
    /**
     * Loaded groups, at most one per name because loadGroup skips names already present; named,
     * random and item-set grids all take sub-groups from these.
     */
    private val available: MutableList<ItemGroup> = LinkedList()
    /**
     * Item sets in load order; unlike groups, sets with a repeated name are all kept, and lookups
     * use the first match (getItemSet) or every match (loadItemSet, showSet).
     */
    private val sets: MutableList<ItemSet> = LinkedList()

    // Initialize from XML.
    init {
        // With no asset directory both lists start empty.
        loadGroups()
    }

    // Randomly pick an item set whose name isn't excluded, giving up after 10 tries.
    fun randomItemSet(exclude:Array<String>): ItemSet? {
        var itemSet: ItemSet? = null
        var tries: Int = 10
        // Each try draws with replacement, so an excluded set can come up again; after ten misses
        // the result is null. An empty sets list makes sets.random() throw NoSuchElementException.
        while (itemSet == null) {
            val pick = sets.random()
            if (!exclude.contains(pick.name)) {
                itemSet = pick
            }
            tries--
            if (tries == 0) {
                break;
            }
        }
        return itemSet
    }

    // Generate a named item grid.
    fun named(itemSet: String?, groups: List<String>, items: Map<String, List<String>>, firstGroupOrdered: Boolean): ItemGrid {
        val grid = ItemGrid()
        grid.itemSet = itemSet
        val mapping = getItemSet(itemSet)
        // index counts positions in groups, not matches, so only the first listed name can be
        // ordered, and only when firstGroupOrdered is true; if that name matches no available
        // group, no group is ordered.
        var index = 0
        for (g in groups) {
            for (a in available) {
                if (a.name == g) {
                    // items[g]!! throws NullPointerException when the map lacks a listed name; the
                    // size passed is the length of that name's list, and subject is always false
                    // here.
                    a.namedSubGroup(items[g]!!.toTypedArray(), items[g]!!.size, if (index == 0) firstGroupOrdered else false, false).apply {
                        this.grid = grid
                        // With a null or unknown set name mapping is null and no row is assigned.
                        assignGroup(mapping, this)
                        grid.groups.add(this)
                    }
                }
            }
            index++
        }
        return grid
    }

    // Generate a named item grid.
    fun named(itemSet: String?, groups: Array<String>, items: Array<Array<String>>, firstGroupOrdered: Boolean): ItemGrid {
        val grid = ItemGrid()
        grid.itemSet = itemSet
        val mapping = getItemSet(itemSet)
        var index = 0
        for (g in groups) {
            for (a in available) {
                if (a.name == g) {
                    // Items pair with names by position, items[0] with groups[0]; index also
                    // advances when a name matches nothing, keeping the pairing aligned, and a
                    // shorter items array throws ArrayIndexOutOfBoundsException once a matching
                    // name reaches a missing index.
                    a.namedSubGroup(items[index], items[index].size, if (index == 0) firstGroupOrdered else false, false).apply {
                        this.grid = grid
                        assignGroup(mapping, this)
                        grid.groups.add(this)
                    }
                }
            }
            index++
        }
        return grid
    }

    // Generate a grid with some number of rows and cols.
    fun random(rows: Int, cols: Int): ItemGrid {
        // Random scores 0..999 map to indexes in available, so iterating keys in ascending order
        // visits groups in random order; a repeated score overwrites the earlier index and that
        // group drops out of this grid.
        val scores = TreeMap<Int, Int>()
        // Fill in the tree with random values.
        for (i in available.indices) {
            scores[rand.nextInt(1000)] = i
        }
        val itemGrid = ItemGrid()
        var c = 0
        // Match the random scores to random items.
        // Don't allow groups that are too small to use.
        for (score in scores.keys) {
            val group = available[scores[score]!!].randomSubGroup(cols, false)
            // A sub-group whose size differs from cols is skipped, so the grid can hold fewer than
            // rows groups, e.g. rows 4 with only three matching sub-groups gives three.
            if (group.items.size != cols) {
                continue
            }
            group.grid = itemGrid
            itemGrid.groups.add(group)
            c++
            if (c >= rows) {
                break
            }
        }
        return itemGrid
    }

    // Create a group with chronological dates.
    fun createDateGroup(name: String, size: Int, expectedStep: Int = 0): ItemGroup {
        // offset is a day of the current calendar year in 1..364; step is 1..9 days unless
        // expectedStep is nonzero.
        val offset = rand.nextInt(364) + 1
        val step = if (expectedStep == 0) rand.nextInt(9) + 1 else expectedStep
        val calendar = Calendar.getInstance()
        ItemGroup(name, ItemGroupType.OrderedGroup, null).apply {
            properties["unit"] = "days"
            properties["relative"] = "sometime"
            calendar.set(Calendar.DAY_OF_YEAR, offset)
            // Example: offset 10, step 3 and size 3 give January 10, January 13, January 16 with
            // values 0, 1, 2; calendar.add rolls past December 31 into the next year.
            for (a in 0..<size) {
                items.add(Item(SimpleDateFormat("MMMM d", Locale.US).format(calendar.time), this, "", a))
                calendar.add(Calendar.DATE, step)
            }
        }.also {
            return it
        }
    }

    // Create a group with chronological times.
    fun createTimeGroup(name: String, size: Int, calendarUnit: Int, expectedStep: Int = 0): ItemGroup {
        // Random start within the unit: hour 0..22, minute 0..1338, otherwise second 0..3598.
        val offset = when (calendarUnit) {
            Calendar.HOUR -> rand.nextInt(23)
            Calendar.MINUTE -> rand.nextInt(1339)
            else -> rand.nextInt(3599)
        }
        val step = if (expectedStep == 0) rand.nextInt(9) + 1 else expectedStep
        val calendar = Calendar.getInstance()
        ItemGroup(name, ItemGroupType.OrderedGroup, null).apply {
            properties["step"] = step.toString()
            properties["unit"] = when (calendarUnit) {
                Calendar.HOUR -> "hours"
                Calendar.MINUTE -> "minutes"
                else -> "seconds"
            }
            properties["relative"] = "sometime"
            // Zeroing hour, minute and second leaves offset as the start; the default Calendar is
            // lenient, so an out-of-range offset rolls over, e.g. MINUTE with offset 75 lands one
            // hour and 15 minutes on.
            calendar.set(Calendar.HOUR, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(calendarUnit, offset)
            // Hour and minute units print as HH:mm and the seconds unit as mm:ss, so whole hours
            // are not shown there; each item's value is its position and each pass advances the
            // chosen unit by step.
            for (a in 0..<size) {
                items.add(Item(
                    when(calendarUnit) {
                        Calendar.HOUR -> SimpleDateFormat("HH:mm", Locale.US).format(calendar.time)
                        Calendar.MINUTE -> SimpleDateFormat("HH:mm", Locale.US).format(calendar.time)
                        else -> SimpleDateFormat("mm:ss", Locale.US).format(calendar.time)
                    }, this, "", a)
                )
                calendar.add(calendarUnit, step)
            }
        }.also {
            return it
        }
    }

    // Create a group with chronological values.
    fun createValueGroup(name: String, size: Int, base: Int, expectedStep: Int = 0): ItemGroup {
        // With expectedStep 0 the step is 1..base/10, which needs base of at least 10, since
        // Random.nextInt rejects a bound of 0.
        val step = if (expectedStep == 0) rand.nextInt(base / 10) + 1 else expectedStep
        // The start lies up to nine steps either side of base, clamped to 1 when not positive;
        // e.g. base 100, step 5 and draws 3 and 7 give 100 + (3 - 7) * 5 = 80, so size 3 yields
        // 80, 85, 90.
        var value = (base + (rand.nextInt(10) - rand.nextInt(10)) * step).takeIf { it > 0 } ?: 1
        ItemGroup(name, ItemGroupType.OrderedGroup, null).apply {
            properties["step"] = step.toString()
            for (a in 0..<size) {
                // Name and symbol both hold the number as text, while value holds the position, as
                // in the date and time groups.
                items.add(Item(value.toString(), this, value.toString(), a))
                value += step
            }
        }.also {
            return it
        }
    }

    // Kill it all.
    fun destroy() {
        // Only groups are cleared; loaded item sets stay in sets.
        available.clear()
    }

    // Build a grid from the named item set.
    fun loadItemSet(name: String, rows: Int, cols: Int, forceOrderedGroup: Boolean): ItemGrid {
        val itemGrid = ItemGrid()
        for (set in sets) {
            if (set.name == name) {
                itemGrid.itemSet = set.name
                // Choose the single ordered group if requested.
                if (forceOrderedGroup) {
                    val group = createGroupForItemSetRow(set.orderedRow, cols, true)
                    if (group != null) {
                        println("Added ${group.name}")
                        group.grid = itemGrid
                        itemGrid.groups.add(group)
                    }
                }
                for (row in set.rows) {
                    // Rows named like the current first group are skipped so the ordered row is
                    // not added twice.
                    if (forceOrderedGroup && row.name == itemGrid.groups.firstOrNull()?.name) {
                        continue
                    }
                    val group = createGroupForItemSetRow(row, cols, false)
                    if (group != null) {
                        println("Added ${group.name}")
                        group.grid = itemGrid
                        itemGrid.groups.add(group)
                    }
                    // Stops once rows groups exist; rows that yield no group don't count, so a
                    // short set gives fewer groups, and when several sets share the name, later
                    // ones fill remaining places.
                    if (itemGrid.groups.size >= rows) {
                        return itemGrid
                    }
                }
            }
        }
        // An unknown name gives an empty grid with no item set name.
        return itemGrid
    }

    /**
     * A null name matches nothing, since parsed sets always have a non-empty name.
     */
    private fun getItemSet(itemSet: String?): ItemSet? {
        for (set in sets) {
            if (set.name == itemSet) {
                return set
            }
        }
        return null
    }

    /**
     * Assign a group to the rows of the item set that share its name.
     */
    private fun assignGroup(itemSet: ItemSet?, itemGroup: ItemGroup) {
        if (itemSet != null) {
            for (row in itemSet.rows) {
                if (row.name == itemGroup.name) {
                    row.assign(itemGroup)
                }
            }
        }
    }

    /**
     * Create a subset of an existing group.
     * @param row Row that dictates the details of the group.
     * @param size The number of items to create the group with.
     * @param isOrdered Flag to assign the group as ordered.
     * @return A subgroup or null.
     */
    private fun createGroupForItemSetRow(row: ItemSetRow, size: Int, isOrdered: Boolean): ItemGroup? {
        var newGroup: ItemGroup? = null
        // properties holds every XML attribute of the row, so base and step come straight from the
        // file and default to 1; a non-numeric value throws NumberFormatException.
        val base = if (row.properties["base"] != null) row.properties["base"]!!.toInt() else 1
        val step = if (row.properties["step"] != null) row.properties["step"]!!.toInt() else 1
        // generate chooses a synthetic group; because step defaults to 1 here, the value and date
        // creators only pick a random step when the file sets step to 0.
        when (row.properties["generate"]) {
            "value" -> {
                newGroup = createValueGroup(row.name, size, base, step)
            }
            "time" -> {
                val unit = if (row.properties["unit"] == "hours") Calendar.HOUR else if (row.properties["unit"] == "minutes") Calendar.MINUTE else Calendar.SECOND
                // Time rows read step with no default, so a time row lacking a step attribute
                // throws NullPointerException.
                newGroup = createTimeGroup(row.name, size, unit, row.properties["step"]!!.toInt())
            }
            "date" -> {
                newGroup = createDateGroup(row.name, size, step)
            }
            else -> {
                // Any other generate value, or none, takes a sub-group of the loaded group named
                // like the row; with no such group newGroup stays null.
                available.find { group -> group.name == row.name }?.apply {
                    val subject = row.properties["subject"] == "true"
                    // values takes the row's listed items, ordered starts from index 0, anything
                    // else picks at random; subject is true only when the attribute reads true.
                    when (row.selection) {
                        "values" -> {
                            newGroup = namedSubGroup(row.items.toTypedArray(), size, isOrdered, subject)
                        }
                        "ordered" -> {
                            newGroup = orderedSubGroup(0, size, isOrdered, subject)
                        }
                        else -> {
                            newGroup = randomSubGroup(size, subject)
                        }
                    }
                }
            }
        }
        // A group of any other size is neither assigned to the row nor returned.
        if (newGroup != null && newGroup!!.items.size == size) {
            row.assign(newGroup!!)
            return newGroup
        }
        return null
    }

    // Load all groups from all xml files in the assets directory.
    private fun loadGroups() {
        // Load in all the xml from the assets directory.
        val fileNameMatch = Pattern.compile(".*\\.xml")
        // The path is relative to the process working directory.
        val dir = File("./src/test/assets")
        // Do nothing if the directory doesn't exist.
        if (!dir.exists() || !dir.isDirectory) {
            return
        }
        // Files load in the order File.list gives, which is unspecified, and when two files define
        // the same group name the first one loaded wins.
        dir.list()?.forEach { fileName ->
            if (fileNameMatch.matcher(fileName).matches()) {
                println("Found $fileName in $dir")
                loadGroup(FileInputStream("$dir/$fileName"))
            }
        }
    }

    // Tells us if we should update an incoming item group.
    // If we find a name match this returns true.
    private fun hasGroup(name: String): Boolean {
        for (g in available) {
            if (g.name == name) {
                return true
            }
        }
        return false
    }

    // Search all the existing available item groups for drawables that don't exist.
    // The resources directory should point at app/src/main/res/drawable/.
    fun checkDrawables(resourcePath: String) {
        for (g in available) {
            for (i in g.items) {
                if (i.symbol.startsWith("@") && i.symbol.length > 1) {
                    // Text after the first slash names the file, e.g. @drawable/star checks
                    // star.xml; resourcePath is concatenated directly, so it needs a trailing
                    // separator, and a symbol without a slash keeps its leading @.
                    val shortName = i.symbol.substring(i.symbol.indexOf('/') + 1)
                    val fileName = "$resourcePath$shortName.xml"
                    val drawableXml = File(fileName)
                    if (!drawableXml.exists()) {
                        println(drawableXml.absolutePath)
                    }
                }
            }
        }
    }

    // Get an array of all of the available symbols as drawable resources.
    fun getSymbols(): Array<String> {
        val list: MutableList<String> = LinkedList()
        for (g in available) {
            for (i in g.items) {
                // Only symbols of the form @ plus a name are collected, duplicates included.
                if (!i.symbol.startsWith("@") || i.symbol.length <= 1) {
                    continue
                }
                list.add(i.symbol)
            }
        }
        return list.toTypedArray()
    }

    // Load an xml file into the item groups.
    // Groups with the same name that already exist are ignored.
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun loadGroup(xmlFile: InputStream) {
        // Keep track of new groups that specifically need to be added so a group
        //   from this set cannot be added to itself.
        val list: MutableList<ItemGroup> = LinkedList()
        // The current set, row and group persist until the next node of that kind, so each row,
        // row-item and item attaches to the latest matching parent seen; a parent that fails to
        // parse sets its slot to null and its children are dropped.
        var workingNode = XmlHelper.open(xmlFile).getFirstChild()
        var currentItemSet: ItemSet? = null
        var currentSetRow: ItemSetRow? = null
        var currentItemGroup: ItemGroup? = null
        while (workingNode != null) {
            if (workingNode.nodeName == "itemset") {
                currentItemSet = parseItemSet(workingNode)
                if (currentItemSet != null) {
                    // Item sets are stored at once with no duplicate-name check.
                    sets.add(currentItemSet)
                }
            } else if (workingNode.nodeName == "row" && currentItemSet != null) {
                currentSetRow = parseItemSetRow(workingNode)
                if (currentSetRow != null) {
                    currentItemSet.rows.add(currentSetRow)
                }
            } else if (workingNode.nodeName == "row-item" && currentSetRow != null) {
                val name = XmlHelper.getAttribute(workingNode, "name")
                if (name != "") {
                    currentSetRow.items.add(name)
                }
            } else if (workingNode.nodeName == "group") {
                currentItemGroup = parseItemGroup(workingNode)
                if (currentItemGroup != null) {
                    list.add(currentItemGroup)
                }
            } else if (workingNode.nodeName == "item" && currentItemGroup != null) {
                val item = parseItem(workingNode, currentItemGroup)
                if (item != null) {
                    currentItemGroup.items.add(item)
                }
            }
            workingNode = XmlHelper.nextNode(workingNode, null)
        }
        // Now add in the new groups to the factory, yawwwwn.
        for (group in list) {
            // A group joins available only once the whole file is read, when it has items and no
            // group of that name exists, including one added earlier in this loop.
            if (group.items.size > 0 && !hasGroup(group.name)) {
                println("Loaded " + group.name + " with " + group.items.size + " items.")
                available.add(group)
            }
        }
    }

    private fun parseItemSet(workingNode: Node): ItemSet? {
        val name = XmlHelper.getAttribute(workingNode, "name")
        val maxRows = XmlHelper.getAttribute(workingNode, "max-rows")
        val maxCols = XmlHelper.getAttribute(workingNode, "max-cols")
        val rows = XmlHelper.getAttribute(workingNode, "rows")
        // max-rows and max-cols must parse as integers or toInt throws NumberFormatException; an
        // empty name drops the set.
        return if (name != "") ItemSet(name, maxRows.toInt(), maxCols.toInt(), rows) else null
    }

    private fun parseItemSetRow(workingNode: Node): ItemSetRow? {
        val name = XmlHelper.getAttribute(workingNode, "name")
        val index = XmlHelper.getAttribute(workingNode, "index")
        if (name != "") {
            // index must be an integer; all attributes, including name, index and selection, are
            // copied to properties, where createGroupForItemSetRow reads generate, base, step,
            // unit and subject.
            val row = ItemSetRow(name, index.toInt(), XmlHelper.getAttribute(workingNode, "selection"))
            for (i in 0..<workingNode.attributes.length) {
                val attr = workingNode.attributes.item(i)
                row.properties[attr.nodeName] = attr.nodeValue
            }
            return row
        }
        return null
    }

    private fun parseItemGroup(workingNode: Node): ItemGroup? {
        val name = XmlHelper.getAttribute(workingNode, "name")
        if (name != "") {
            val subject = XmlHelper.getAttribute(workingNode, "subject")
            // Any non-empty subject attribute makes a subject group, whatever its text; step is
            // kept as text.
            val group = ItemGroup(name, if (subject != "") ItemGroupType.SubjectGroup else ItemGroupType.GeneralGroup, null)
            val step = XmlHelper.getAttribute(workingNode, "step")
            if (step != "") {
                group.properties["step"] = step
            }
            return group
        }
        return null
    }

    private fun parseItem(workingNode: Node, currentItemGroup: ItemGroup): Item? {
        val name = XmlHelper.getAttribute(workingNode, "name")
        val symbol = XmlHelper.getAttribute(workingNode, "symbol")
        val value = XmlHelper.getAttribute(workingNode, "value")
        val action = XmlHelper.getAttribute(workingNode, "action")
        // An empty value gives 0 and an empty action gives null; a non-numeric value throws
        // NumberFormatException, and an item with no name is dropped.
        return if (name != "") Item(name, currentItemGroup, symbol, if (value == "") 0 else value.toInt(), if (action == "") null else action) else null
    }

    /**
     * Prints every set with that name, with each row and all of its properties, to standard
     * output.
     */
    fun showSet(name: String) {
        for (itemSet in sets) {
            if (itemSet.name == name) {
                println("Item Set: " + itemSet.name)
                println("  Max Rows: " + itemSet.maxRows)
                println("  Max Columns: " + itemSet.maxColumns)
                for (row in itemSet.rows) {
                    println("  " + row.index + ". " + row.name + " " + row.selection)
                    for (key in row.properties.keys) {
                        println("    $key: ${row.properties[key]}")
                    }
                }
            }
        }
    }
}
