/*
 * Converts puzzle boards to and from a compact text form, and can wrap that text in gzip plus
 * Base64. serialize snapshots a Board into a SerializedBoard and writes its type, item set, hint
 * method, grid, hints and undo log as &-separated key=value sections. deserializeOnly splits such
 * text and fills an empty SerializedBoard through its parse methods. reconstruct then builds a
 * Board from that snapshot, and deserialize replays its undo log before returning it. compress and
 * decompress act only on strings, so they can be layered around the serial text independently.
 */
package com.draletro.einstein.data

import android.util.Base64

import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardChange
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.board.ComparisonBoard
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.hint.Hint
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.hint.HintType
import com.draletro.einstein.hint.ZebraHint
import com.draletro.einstein.item.ItemGrid

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object BoardSerializer {

    /**
     * Holds one hint as plain values. Its items are kept as grid coordinates rather than item
     * objects, so the hint can be written out and later rebound to a rebuilt grid.
     */
    class SerializedHint() {
        var hintType: String = ""
        val items: MutableList<Position> = LinkedList()
        var enabled: Boolean = true
        var not: Boolean = false
        var distance: Int = 0

        constructor(hint: Hint) : this() {
            hintType = hint.hintType.toString()
            not = hint.not
            distance = hint.distance
            enabled = hint.enabled
            hint.items.forEach {
                if (it.group == null || it.group!!.grid == null) {
                    println("Failed to load a Position because group or grid were null.")
                } else {
                    // x is the item's index inside its group and y is the group's index in the
                    // grid. getHint reads the pair back with grid[y, x].
                    val x = it.group!!.grid!!.indexOf(it)
                    val y = it.group!!.grid!!.indexOf(it.group!!)
                    items.add(Position(x, y))
                }
            }
        }

        /**
         * Item positions are resolved against the given grid, so the grid's groups and items must
         * be in the same order as when the hint was saved. The hint type name must be an exact
         * HintType constant, or valueOf throws.
         */
        fun getHint(grid: ItemGrid, maxSize: Int): Hint {
            val hintType = HintType.valueOf(this.hintType)
            val hint = Hint(hintType, not, distance, items.size, maxSize, enabled)
            items.forEach {
                hint.items.add(grid[it.y, it.x])
            }
            return hint
        }

        /**
         * Produces the form that parseHints reads, for example (TYPE,false,2,[(0,1),(3,2)],true),
         * with each position written as (x,y).
         */
        override fun toString(): String {
            var result = "($hintType,$not,$distance,["
            var first = true
            for (it in items) {
                if (first) {
                    first = false
                } else {
                    result += ","
                }
                result += "(${it.x},${it.y})"
            }
            result += "],$enabled)"
            return result
        }
    }

    /**
     * Holds a board as strings and plain lists. It is filled either from a live Board or by the
     * three parse methods, and reconstruct turns it back into a Board.
     */
    class SerializedBoard() {
        var type: String = ""
        var itemSet: String? = null
        var hintMethod: String = ""
        val undo: MutableList<BoardChange> = LinkedList()
        val groups: MutableList<String> = LinkedList()
        /**
         * Maps each group name to its item names. The groups list separately keeps the group
         * order, which a HashMap does not preserve.
         */
        val grid: MutableMap<String, MutableList<String>> = HashMap()
        val hints: MutableList<SerializedHint> = LinkedList()

        constructor(board: Board) : this() {
            itemSet = board.grid.itemSet
            // The simple class name is what reconstruct compares against "EliminationBoard" and
            // "ComparisonBoard".
            type = board::class.simpleName!!
            hintMethod = board.hintMethod.toString()

            // save undo log
            undo.addAll(board.getUndoStack())

            // save grid
            board.grid.groups.forEach {
                groups.add(it.name)
                grid[it.name] = LinkedList()
                it.items.forEach { item ->
                    grid[it.name]?.add(item.name)
                }
            }

            // save hints
            board.hints.forEach {
                hints.add(SerializedHint(it))
            }
        }

        /**
         * Reads text such as grid=[A[a,b],B[c]]. The prefix "grid=" builds up in sub at depth 0
         * and is dropped at the first '['. Text just before a '[' at depth 1 becomes a group name,
         * and at depth 2 each ',' or ']' ends an item name.
         */
        fun parseGrid(data: String) {
            var depth = 0
            var sub = ""
            var groupName = ""
            for ((i, c) in data.withIndex()) {
                when (c) {
                    ']' -> {
                        if (depth == 2 &&
                            sub.isNotEmpty() &&
                            i > sub.length) {
                            // An empty group such as A[] adds nothing here, because sub is still
                            // empty when its ']' arrives.
                            grid[groupName]?.add(sub)
                        }
                        depth--
                        // a closing bracket does not start a new token
                        sub += c
                    }
                    '[' -> {
                        if (depth == 1 &&
                            sub.isNotEmpty() &&
                            i > sub.length) {
                            groupName = sub
                            groups.add(sub)
                            grid.set(groupName, LinkedList())
                        }
                        depth++
                        sub = ""
                    }
                    ',' -> {
                        if (depth == 1) {
                            groupName = ""
                        } else if (depth == 2) {
                            grid[groupName]?.add(sub)
                        }
                        sub = ""
                    }
                    else -> {
                        sub += c
                    }
                }
            }
        }

        /**
         * Depth 1 is the hint list, 2 a hint, 3 its position list and 4 a single position. Tracing
         * (T,false,2,[(1,3)],true): the first three commas at depth 2 set type, not and distance,
         * the comma at depth 4 sets x=1, ')' sets y=3, and the final ')' sets enabled.
         */
        fun parseHints(data: String) {
            var depth = 0
            var sub = ""
            var hint: SerializedHint? = null
            var position: Position? = null
            var counter = 0
            for ((i, c) in data.withIndex()) {
                when (c) {
                    in listOf('[', '(') -> {
                        depth++
                        if (depth == 2) {
                            hint = SerializedHint()
                            hints.add(hint)
                        }
                        if (depth == 4) {
                            position = Position(0, 0)
                            hint?.items?.add(position)
                        }
                        // The counter is reset at every opening bracket, so hint fields must come
                        // before the position list. Once that list opens, the counter no longer
                        // lines up with them.
                        counter = 0
                        sub = ""
                    }
                    in listOf(']', ')') -> {
                        if (depth == 4 &&
                            sub.isNotEmpty() &&
                            i > sub.length) {
                            position?.y = sub.toInt()
                        } else if (depth == 2 &&
                            sub.isNotEmpty() &&
                            i > sub.length) {
                            hint?.enabled = sub.toBoolean()
                        }
                        if (depth == 2) {
                            println(hint.toString())
                        }
                        depth--
                        sub = ""
                    }
                    ',' -> {
                        // The empty check skips the comma that follows a position list's ']',
                        // since sub was cleared there. The counter still advances, but no hint
                        // field uses it after that point.
                        if (depth == 2 && sub.isNotEmpty()) {
                            when (counter) {
                                0 -> {
                                    hint?.hintType = sub
                                }
                                1 -> {
                                    hint?.not = sub == "true"
                                }
                                2 -> {
                                    hint?.distance = sub.toInt()
                                }
                                else -> { }
                            }
                        } else if (depth == 4) {
                            position?.x = sub.toInt()
                        }
                        sub = ""
                        counter++
                    }
                    else -> {
                        sub += c
                    }
                }
            }
        }

        /**
         * Reads entries written as (action,x,y,possibility,value). Commas at depth 2 fill the
         * first four fields in order, and the closing ')' parses value and appends one
         * BoardChange. Entries are added in the order they appear in the text.
         */
        fun parseUndo(data: String) {
            var depth = 0
            var sub = ""
            var action = ""
            var counter = 0
            var x = 0
            var y = 0
            var possibility = 0
            for ((i, c) in data.withIndex()) {
                when (c) {
                    in listOf('[', '(') -> {
                        depth++
                        if (depth == 2) {
                            counter = 0
                        }
                        sub = ""
                    }
                    in listOf(']', ')') -> {
                        if (depth == 2) {
                            // The value must be an integer, or toInt throws and parsing stops.
                            val value = sub.toInt()
                            undo.add(BoardChange(action, x, y, possibility, value))
                        }
                        depth--
                        // a closing bracket does not start a new token
                        sub += c
                    }
                    ',' -> {
                        if (depth == 2) {
                            when (counter) {
                                0 -> {
                                    action = sub
                                }
                                1 -> {
                                    x = sub.toInt()
                                }
                                2 -> {
                                    y = sub.toInt()
                                }
                                3 -> {
                                    possibility = sub.toInt()
                                }
                                else -> { }
                            }
                            sub = ""
                            counter++
                        } else {
                            // only commas inside an entry separate fields
                            sub += c
                        }
                    }
                    else -> {
                        sub += c
                    }
                }
            }
        }

        fun reconstruct(): Board? {
            var board: Board? = null
            // The flag tells BoardFactory whether the grid is for a comparison board.
            val grid = BoardFactory.getGrid(itemSet, groups, this.grid, type == "ComparisonBoard")
            println("Reconstructed grid:\n$grid")
            // Any other type string leaves board null, which deserialize turns into a
            // NullPointerException.
            if (type == "EliminationBoard") {
                println("Found EliminationBoard")
                board = EliminationBoard(grid)
            } else if (type == "ComparisonBoard") {
                println("Found ComparisonBoard")
                board = ComparisonBoard(grid)
            }
            board?.hintMethod = HintMethod.valueOf(hintMethod)
            hints.forEach {
                // The grid width is passed as the maxSize argument of each rebuilt hint.
                board?.hints?.add(it.getHint(grid, grid.width))
            }
            undo.forEach {
                // Undo events are only recorded here. They take effect when deserialize calls
                // replay.
                board?.addUndoEvent(it.action, it.x, it.y, it.possibility, it.value)
            }
            return board
        }
    }

    /**
     * Output looks like
     * type=EliminationBoard&itemSet=S&method=M&grid=[A[a,b]]&hints=[...]&undo=[...]. When
     * includeUndos is false, the undo section is still written, but as the empty list [].
     */
    fun serialize(board: Board, includeUndos: Boolean = true): String {
        val b = SerializedBoard(board)
        var serial = ""
        serial += "type=${b.type}"
        serial += "&itemSet=${board.grid.itemSet}"
        serial += "&method=${board.hintMethod}"
        serial += "&grid=["
        var first = true
        b.groups.forEach {
            if (first) {
                first = false
            } else {
                serial += ","
            }
            serial += "$it["
            var first2 = true
            b.grid[it]!!.forEach {
                if (first2) {
                    first2 = false
                } else {
                    serial += ","
                }
                serial += it
            }
            serial += "]"
        }
        serial += "]"
        serial += "&hints=["
        var first3 = true
        b.hints.forEach {
            if (first3) {
                first3 = false
            } else {
                serial += ","
            }
            serial += it.toString()
        }
        serial += "]"
        serial += "&undo=["
        var first4 = true
        if (includeUndos) {
            // The undo stack is written in reverse order. parseUndo keeps the written order, so a
            // round trip passes reconstruct the reverse of what getUndoStack returned.
            b.undo.reversed().forEach {
                if (first4) {
                    first4 = false
                } else {
                    serial += ","
                }
                serial += "(${it.action},${it.x},${it.y},${it.possibility},${it.value})"
            }
        }
        serial += "]"
        return serial
    }

    /**
     * The gzip stream must be closed before toByteArray, so that the gzip trailer is in the
     * buffer.
     */
    @Throws(IOException::class)
    fun compress(data: String): String {
        val bos = ByteArrayOutputStream(data.length)
        val gzip = GZIPOutputStream(bos)
        gzip.write(data.toByteArray())
        gzip.close()
        val compressed = bos.toByteArray()
        val result = Base64.encodeToString(compressed, 0, compressed.size, Base64.DEFAULT)
        bos.close()
        return result
    }

    /**
     * Base64.DEFAULT output may contain line breaks, but readLine strips line breaks only from the
     * unzipped text. Any failure, such as input that is not Base64 or not gzip, returns the input
     * unchanged, so uncompressed serial text passes straight through.
     */
    fun decompress(data: String): String {
        try {
            val compressed = Base64.decode(data, Base64.DEFAULT)
            val bais = ByteArrayInputStream(compressed)
            val gis = GZIPInputStream(bais)
            val br = BufferedReader(InputStreamReader(gis, "UTF-8"))
            var serial = ""
            var line: String? = br.readLine()
            while (line != null) {
                serial += line
                line = br.readLine()
            }
            br.close()
            gis.close()
            bais.close()
            return serial
        } catch (ex: Exception) {
            println(ex.message)
            return data
        }
    }

    /**
     * Throws if reconstruct returns null. The board is replayed from its undo log before
     * ZebraHint.getOverview is called.
     */
    fun deserialize(data: String): Board {
        val b = deserializeOnly(data)
        val board = b.reconstruct()
        board?.replay()
        ZebraHint.getOverview(board!!)
        return board
    }

    /**
     * Sections are matched by prefix, and the first matching branch wins. Unknown sections are
     * ignored, and missing ones leave the defaults in place. The parse methods receive the whole
     * section, including its key.
     */
    fun deserializeOnly(data: String): SerializedBoard {
        val sections: List<String> = data.split('&')
        val b = SerializedBoard()
        sections.forEach { section ->
            when (true) {
                section.startsWith("itemSet") -> {
                    println("Parsing itemSet: $section")
                    // Skips the eight characters of "itemSet=".
                    b.itemSet = section.substring(8)
                }
                section.startsWith("type=") -> {
                    println("Parsing type: $section")
                    b.type = section.substring(5)
                }
                section.startsWith("method=") -> {
                    println("Parsing method: $section")
                    b.hintMethod = section.substring(7)
                }
                section.startsWith("grid=") -> {
                    println("Parsing grid: $section")
                    b.parseGrid(section)
                }
                section.startsWith("hints=") -> {
                    println("Parsing hints: $section")
                    b.parseHints(section)
                }
                section.startsWith("undo=") -> {
                    println("Parsing undo: $section")
                    b.parseUndo(section)
                }
                else -> {}
            }
        }
        return b
    }
}
