package com.draletro.einstein.board

import android.content.Context
import android.os.Environment

import com.draletro.einstein.data.ImageHelper
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.hint.ZebraHint
import com.draletro.einstein.item.Item
import com.draletro.einstein.item.ItemFactory
import com.draletro.einstein.item.ItemGrid
import com.draletro.einstein.item.ItemSet

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.HashMap
import java.util.LinkedList
import java.util.regex.Pattern

/**
 * A helper class for board creation.
 */
object BoardFactory {

    private val itemFactory = ItemFactory()

    fun randomItemSet(): ItemSet? {
        return itemFactory.randomItemSet(arrayOf("Flowix"))
    }

    /**
     * Initializes the [ItemFactory] by loading all XML assets as item groups.
     */
    fun initialize(context: Context) {
        // matches() requires the whole asset name to end in ".xml".
        val pattern = Pattern.compile(".*\\.xml")
        // Only the root asset directory is listed, and !! throws if the listing is null.
        for (assetName in context.assets.list("")!!) {
            if (pattern.matcher(assetName).matches()) {
                println("Found $assetName")
                val inputStream = context.assets.open(assetName)
                itemFactory.loadGroup(inputStream)
            }
        }
    }

    /**
     * Returns an item grid loaded from the specified item set.
     * @param rows The number of rows of the grid.
     * @param cols The number of columns of the grid.
     * @param itemSet The name of the item set.
     * @param forceOrderedGroup Whether or not to force an ordered group.
     * @return An item grid of the specified size.
     */
    fun newGrid(rows: Int, cols: Int, itemSet: String, forceOrderedGroup: Boolean = false): ItemGrid {
        return itemFactory.loadItemSet(itemSet, rows, cols, forceOrderedGroup)
    }

    /**
     * Returns an exact grid from the named groups and items.
     */
    fun getGrid(itemSet: String?, groups: List<String>, items: Map<String, List<String>>,
        firstGroupOrdered: Boolean): ItemGrid {
        return itemFactory.named(itemSet, groups, items, firstGroupOrdered)
    }

    /**
     * Returns a new board of the specified size and board type.
     */
    fun newBoard(rows: Int, cols: Int, itemSet: String, boardType: String): Board {
        // Only "Sherlock" gives an elimination board. Any other type gives a comparison board with
        // a forced ordered group.
        val board = if (boardType == "Sherlock") {
            EliminationBoard(newGrid(rows, cols, itemSet))
        } else {
            ComparisonBoard(newGrid(rows, cols, itemSet, true))
        }
        // The overview is computed again after newGame, because the hints change.
        ZebraHint.getOverview(board)
        return board
    }

    /**
     * Starts a new game on the board using the specified hint method.
     */
    fun newGame(board: Board, hintMethod: String?, allowUnsolvable: Boolean = true) {
        // A null or unrecognised method falls back to the Zebra puzzle. irrelevantHints is always
        // false, so the solvable path always prunes surplus hints.
        when (hintMethod) {
            "Equal Only" -> board.newGame(HintMethod.EqualOnlyPuzzle, false, allowUnsolvable)
            "Sherlock" -> board.newGame(HintMethod.SherlockPuzzle, false, allowUnsolvable)
            "Red Baron" -> board.newGame(HintMethod.RedBaronPuzzle, false, allowUnsolvable)
            "Flowix" -> board.newGame(HintMethod.FlowixPuzzle, false, allowUnsolvable)
            else -> board.newGame(HintMethod.ZebraPuzzle, false, allowUnsolvable)
        }
        ZebraHint.getOverview(board)
    }

    /**
     * Returns a list of items not yet referenced by a board's hints.
     * @param board The board game.
     * @return A list of unreferenced items
     */
    fun unreferencedItems(board: Board): Array<Item> {
        // This map is used as a set of names. Items match by name alone, so same-named items in
        // different groups count as referenced together.
        val referenced = HashMap<String?, Int>()
        // Every item of the ordered group counts as referenced, even if no hint mentions it.
        val orderedGroup = board.grid.orderedGroup
        if (orderedGroup != null) {
            for (item in orderedGroup.items) {
                if (!referenced.containsKey(item.name)) {
                    referenced[item.name] = 1
                }
            }
        }
        for (hint in board.hints) {
            for (item in hint.items) {
                if (!referenced.containsKey(item.name)) {
                    referenced[item.name] = 1
                }
            }
        }
        val unreferenced = LinkedList<Item>()
        for (group in board.grid.groups) {
            for (item in group.items) {
                if (!referenced.containsKey(item.name)) {
                    unreferenced.add(item)
                }
            }
        }
        return unreferenced.toTypedArray()
    }

    @Throws(IOException::class)
    fun buildInlineCSS(context: Context) {
        val css = context.openFileOutput("inline-images.css", Context.MODE_PRIVATE)
        val writer = css.bufferedWriter(Charset.defaultCharset())
        for (symbol in itemFactory.getSymbols()) {
            // This throws for symbols shorter than 10 characters.
            val name = symbol.substring(10)
            val data = ImageHelper.buildInlineImage(context, symbol, 64, 64)
            // Rules are written with no separator between them.
            writer.write(".$name { width: 64px; height: 64px; background: url(data:image/png;base64,$data); }")
        }
        writer.close()
        css.close()

        // Also copy the file to the app's external downloads directory.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // getExternalFilesDir returns null when external storage is unavailable, and the copy is
        // then skipped.
        if (dir != null) {
            val filepath = dir.absolutePath+"/inline-images.css"
            println(filepath)
            val src = context.openFileInput("inline-images.css")
            val dst = FileOutputStream(File(filepath))
            src.channel.transferTo(0, src.channel.size(), dst.channel)
            src.close()
            dst.close()
        }
    }

}
