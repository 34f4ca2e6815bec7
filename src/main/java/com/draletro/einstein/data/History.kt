/*
 * Keeps one SQLite row per played puzzle and builds HTML pages from those rows. saveGame inserts a
 * row, or updates it once the board has a positive boardId. Each row stores the serialized board
 * and a win code: 0 for unfinished, 1 for solved with valid hints, 2 for solved otherwise.
 * hasSaveGame and loadGame read code-0 rows, and completeGame saves first and then ranks the game
 * among the ten fastest code-1 rows of the same size and method. stats, history and showTiles
 * return HTML strings, and the links in history call functions on a script object named Android.
 */
package com.draletro.einstein.data

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.draletro.einstein.board.Board
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.hint.Hint
import com.draletro.einstein.hint.HintMethod

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class History(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    init {
        println("History.constructor()")
    }

    /***************************************************************************
     *   Data Operations
     **************************************************************************/
    fun hasSaveGame() : Boolean {
        println("History.hasSaveGame()")
        var found = false
        val db: SQLiteDatabase = readableDatabase
        val cursor =
            db.rawQuery("SELECT COUNT(1) FROM ${HISTORY_TABLE} WHERE win = 0", null)
        if (cursor.moveToFirst()) {
            // Move to first row
            if (cursor.getInt(0) > 0)
                found = true
        }
        cursor.close()
        return found
    }

    fun saveGame(board: Board) {
        println("History.saveGame()")
        val values = ContentValues().apply {
            // The timestamp is rewritten on every save, so created holds the latest save time; the
            // fixed-width text sorts in time order, which the ORDER BY created clauses in loadGame
            // and history rely on.
            put(CREATED_COL, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().time))
            put(TIME_COL, board.time)
            put(METHOD_COL, board.hintMethod.toString())
            put(WIDTH_COL, board.grid.width)
            put(HEIGHT_COL, board.grid.height)
            // 0 = unfinished, 1 = solved with valid hints, 2 = solved but hints not satisfied
            put(WIN_COL, when (board.isSolved()) {
                true -> when (board.validateHints()) {
                    true -> 1
                    else -> 2
                }
                else -> 0
            })
            put(MISTAKES_COL, board.mistakeCount)
            put(UNDO_COL, board.undoCount)
            put(RESTARTS_COL, board.resetCount)
            put(PERSIST_COL, BoardSerializer.serialize(board))
        }
        // AUTOINCREMENT ids start at 1, so a positive boardId means a row exists; a failed insert
        // returns -1, leaving boardId non-positive so the next save inserts again.
        if (board.boardId > 0)
            writableDatabase.update(HISTORY_TABLE, values, "${ID_COL} = ?", arrayOf(board.boardId.toString()))
        else
            board.boardId = writableDatabase.insert(HISTORY_TABLE, null, values)
    }

    @SuppressLint("Range")
    fun completeGame(board: Board) : String {
        println("History.completeGame()")
        var ret = "Keep trying!  You'll get it!"
        // Saving first gives the board its final win code and a row id, which the ranking loop
        // must find among the fastest wins.
        saveGame(board)
        val db: SQLiteDatabase = readableDatabase
        val cursor =
            db.rawQuery("SELECT ${ID_COL}, ${TIME_COL} FROM $HISTORY_TABLE WHERE ${WIN_COL} = 1 AND ${METHOD_COL} = ? AND ${WIDTH_COL} = ? AND ${HEIGHT_COL} = ? ORDER BY $TIME_COL LIMIT 10", arrayOf(board.hintMethod.toString(), board.grid.width.toString(), board.grid.height.toString()))
        // Rank of this game among the ten fastest wins; 11 when it is not among them
        var rank = 1
        // The loop stops at the row whose id equals boardId, adding one to rank per row before it;
        // ++rank > 0 is always true and only hosts the increment. With times 100, 120, 150 and
        // this game at 120, the first row fails, rank becomes 2, the second matches.
        if (cursor.moveToFirst()) {
            while (board.boardId != cursor.getLong(0) && ++rank > 0 && cursor.moveToNext());
        }
        cursor.close()
        // Unsolved keeps the first message, solved with failing hints gets the second, and a valid
        // solution gets a rank message only for rank 10 or less, otherwise the plain praise.
        if (board.isSolved()) {
            ret = "That wasn't quite right.  Keep trying!  You'll get it."
            if (board.validateHints()) {
                ret = "You did good.  Keep it up!"
                ret = when {
                    rank == 1 -> "Amazing!  That was your best time on a ${board.grid.width}x${board.grid.height} ${board.hintMethod.toString()} puzzle."
                    rank == 2 -> "Superb!  That was your second best time on a ${board.grid.width}x${board.grid.height} ${board.hintMethod.toString()} puzzle."
                    rank == 3 -> "Excellent!  That was your third best time on a ${board.grid.width}x${board.grid.height} ${board.hintMethod.toString()} puzzle."
                    rank <= 10 -> "Great!  That was one of your top 10 best times on a ${board.grid.width}x${board.grid.height} ${board.hintMethod.toString()} puzzle."
                    else -> ret
                }
            }
        }
        return ret
    }

    @SuppressLint("Range")
    fun loadGame() : Board? {
        println("History.loadGame()")
        var board: Board? = null
        val db: SQLiteDatabase = readableDatabase
        val cursor =
            db.rawQuery("SELECT ${ID_COL}, ${METHOD_COL}, ${MISTAKES_COL}, ${UNDO_COL}, ${RESTARTS_COL}, ${PERSIST_COL} FROM ${HISTORY_TABLE} WHERE ${WIN_COL} = 0 ORDER BY ${CREATED_COL} DESC LIMIT 1", null)
        if (cursor.moveToFirst()) {
            // The columns read next overwrite the id, hint method and the three counters of the
            // deserialized board.
            board = BoardSerializer.deserialize(cursor.getString(5))
            board?.boardId = cursor.getLong(0)
            // valueOf accepts only a constant name and throws IllegalArgumentException otherwise,
            // so this holds while the toString stored by saveGame yields that name.
            board?.hintMethod = HintMethod.valueOf(cursor.getString(1))
            board?.mistakeCount = cursor.getInt(2)
            board?.undoCount = cursor.getInt(3)
            board?.resetCount = cursor.getInt(4)
        }
        cursor.close()
        return board
    }

    fun delete(id: Int) {
        println("History.delete")
        val db: SQLiteDatabase = writableDatabase
        db.delete(HISTORY_TABLE, "${ID_COL} = ?", arrayOf(id.toString()))
    }

    fun clearHistory() {
        println("History.clearHistory")
        val db: SQLiteDatabase = writableDatabase
        // The clause 1 matches every row; a non-null clause makes delete return the number of rows
        // removed.
        db.delete(HISTORY_TABLE, "1", null)
    }

    /**
     * Stats view
     */
    @SuppressLint("Range")
    fun stats(): String {
        println("History.stats")
        // Subquery t counts finished games (codes 1 and 2) per size and method, and w gives
        // fastest time, average and code-1 wins; the inner join drops groups with no code-1 win.
        // Code-1 times 60 and 90 plus one code-2 game give fastest 60, average 75, 2 wins of 3
        // games.
        val query = "SELECT " +
                "t.${WIDTH_COL}, " +
                "t.${HEIGHT_COL}, " +
                "t.${METHOD_COL}, " +
                "w.fastest, " +
                "w.average, " +
                "w.wins, " +
                "t.games " +
                "FROM (" +
                "SELECT $WIDTH_COL, $HEIGHT_COL, $METHOD_COL, COUNT(${ID_COL}) as games FROM $HISTORY_TABLE WHERE $WIN_COL > 0 GROUP BY $WIDTH_COL, $HEIGHT_COL, $METHOD_COL" +
                ") t, (" +
                "SELECT $WIDTH_COL, $HEIGHT_COL, $METHOD_COL, MIN($TIME_COL) as fastest, AVG($TIME_COL) as average, COUNT(${ID_COL}) as wins FROM $HISTORY_TABLE WHERE $WIN_COL = 1 GROUP BY $WIDTH_COL, $HEIGHT_COL, $METHOD_COL" +
                ") w WHERE w.$WIDTH_COL = t.$WIDTH_COL AND w.$HEIGHT_COL = t.$HEIGHT_COL AND w.$METHOD_COL = t.$METHOD_COL ORDER BY t.$METHOD_COL, t.$HEIGHT_COL, t.$WIDTH_COL"
        val db: SQLiteDatabase = readableDatabase
        var html = ""
        val cursor = db.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            html += "<h1>Gameplay Stats</h1>\n"
            while (true) {
                html += "<h2>${cursor.getInt(0)}x${cursor.getInt(1)} ${cursor.getString(2)}</h2>\n"
                html += "<p>"
                html += "<b>Fastest Time</b>: ${Numbers.secondsToTime(cursor.getLong(3))}<br />\n"
                // AVG yields a real; getLong reads it as whole seconds, dropping the fraction.
                html += "<b>Average Time</b>: ${Numbers.secondsToTime(cursor.getLong(4))}<br />\n"
                html += "<b>Games Played</b>: ${cursor.getInt(5)} wins/${cursor.getInt(6)} games played<br />\n"
                html += "</p>"
                if (!cursor.moveToNext()) {
                    break
                }
            }
        }
        else {
            html = "<h1>Gameplay Stats</h1>\n"
            html += "<p>No history found.</p>"
        }
        cursor.close()
        return html
    }

    fun showTiles(board: Board): String {
        println("History.showTiles()")
        var html: String
        var css = "<link rel=\"stylesheet\" href=\"inline-images.css\" />"
        css += "<style type=\"text/css\">"
        css += ".tile { border: 2px solid black; width: 64px; height: 64px; text-align: center; }"
        css += ".title { margin-left: 75px; width: 50%;  }"
        css += "</style>"
        html = "$css<h1>Game Tiles</h1>\n"
        for (group in board.grid.groups) {
            html += "<h3>${group.name}</h3>\n"
            html += "<ul>\n"
            for (item in group.items) {
                html += "<li>"
                // A symbol starting with @ and longer than one character becomes a styled cell
                // whose class is the text after its first ten characters, from the linked
                // inline-images.css; such symbols need at least ten characters or substring
                // throws. Plain symbols show their name only when it differs.
                html += if (item.symbol.startsWith("@") && item.symbol.length > 1) {
                    "<table><tr><td class=\"${item.symbol.substring(10)} tile\" /><td> ${item.name}</td></table>"
                } else {
                    "<table><tr><td class=\"tile\">${item.symbol}</td><td> ${if (item.name != item.symbol) item.name else ""}</td></tr></table>"
                }
                html += "</li>"
            }
            html += "</ul>\n"
        }
        return html
    }

    /**
     * History view
     */
    @SuppressLint("Range")
    fun history(filterWidth: Int? = null, filterHeight: Int? = null, filterMethod: String? = null): String {
        // Builds a full page: a filter link per distinct size and method, then up to 30 rows
        // newest first, each with hints, Load and delete links and saved figures.
        println("History.history($filterWidth, $filterHeight, $filterMethod)")
        var html: String
        var css = "<style type=\"text/css\">\n"
        css += ".hint { white-space: nowrap; }\n"
        css += ".operator { background-color: black; color: white; text-align: center; display: inline-block; width: 1.5em; height: 1.5em; }\n"
        css += ".row1 { background-color: #ff00ff; text-align: center; display: inline-block; width: 1.5em; height: 1.5em; }\n"
        css += ".row2 { background-color: #00ffff; text-align: center; display: inline-block; width: 1.5em; height: 1.5em; }\n"
        css += ".row3 { background-color: #ff6666; text-align: center; display: inline-block; width: 1.5em; height: 1.5em; }\n"
        css += ".row4 { background-color: #00ff00; text-align: center; display: inline-block; width: 1.5em; height: 1.5em; }\n"
        css += ".row5 { background-color: yellow; text-align: center; display: inline-block; width: 1.5em; height: 1.5em;  }\n"
        css += ".row6 { background-color: blue; text-align: center; display: inline-block; width: 1.5em; height: 1.5em;  }\n"
        // buildHintHTML writes row plus the group index plus one, so groups 0 to 5 map to row1 to
        // row6 and an item without group or grid gets row0.
        css += ".row0 { background-color: lightgray; text-align: center; display: inline-block; width: 1.5em; height: 1.5em;  }\n"
        // Absolute positioning without offsets keeps the mark in place without taking width, so it
        // overlays the span that follows.
        css += ".not { position: absolute; width: 1.5em; height: 1.5em; background-image: url('data:image/svg+xml;base64,PCFET0NUWVBFIHN2ZyBQVUJMSUMgIi0vL1czQy8vRFREIFNWRyAxLjEvL0VOIiAiaHR0cDovL3d3dy53My5vcmcvR3JhcGhpY3MvU1ZHLzEuMS9EVEQvc3ZnMTEuZHRkIj4KPHN2ZyB2ZXJzaW9uPSIxLjEiIHhtbG5zPSJodHRwOi8vd3d3LnczLm9yZy8yMDAwL3N2ZyIgd2lkdGg9IjEwMCUiIGhlaWdodD0iMTAwJSIgeG1sOnNwYWNlPSJwcmVzZXJ2ZSI+Cgk8bGluZSB4MT0iMCIgeTE9IjAiIHgyPSIxMDAlIiB5Mj0iMTAwJSIgc3R5bGU9InN0cm9rZTogcmdiKDI1NSwwLDApOyBzdHJva2Utd2lkdGg6IDIiIC8+Cgk8bGluZSB4MT0iMTAwJSIgeTE9IjAiIHgyPSIwIiB5Mj0iMTAwJSIgc3R5bGU9InN0cm9rZTogcmdiKDI1NSwwLDApOyBzdHJva2Utd2lkdGg6IDIiIC8+Cjwvc3ZnPgoK'); }"
        css += "</style>\n"
        html = "<!DOCTYPE html>\n"
        html += "<html>\n"
        html += "<head>\n"
        html += css
        html += "<link rel=\"stylesheet\" href=\"inline-images.css\" />\n"
        html += "</head>\n"
        html += "<body>\n"
        html += "<h1>Gameplay History</h1>\n<p><a href=\"javascript:Android.filterHistory(null, null, null);\">All</a>"
        val db: SQLiteDatabase = readableDatabase
        val cursor = db.rawQuery("SELECT DISTINCT $WIDTH_COL, $HEIGHT_COL, $METHOD_COL FROM $HISTORY_TABLE", null)
        if (cursor.moveToFirst()) {
            do {
                html += " :: <a href=\"javascript:Android.filterHistory('${cursor.getInt(0)}', '${cursor.getInt(1)}', '${cursor.getString(2)}');\">${cursor.getInt(0)}x${cursor.getInt(1)} ${cursor.getString(2)}</a>"
            } while (cursor.moveToNext())
            html += "</p>\n"
        }
        cursor.close()
        // Filtering applies only when all three values are given; width and height go into the SQL
        // directly, while the method is bound as a parameter.
        val filtered = null != filterWidth && null != filterHeight && null != filterMethod
        val query = "SELECT ${ID_COL}, $CREATED_COL, $WIDTH_COL, $HEIGHT_COL, $METHOD_COL, $TIME_COL, $WIN_COL, $MISTAKES_COL, $UNDO_COL, $RESTARTS_COL, $PERSIST_COL " +
                "FROM $HISTORY_TABLE ${if (filtered) "WHERE $WIDTH_COL = $filterWidth AND $HEIGHT_COL = $filterHeight AND $METHOD_COL = ? " else ""}" +
                "ORDER BY $CREATED_COL DESC LIMIT 30"
        val recent = db.rawQuery(query, if (filtered) arrayOf(filterMethod) else null)
        if (recent.moveToFirst()) {
            html += "<p>Click \u2672 to delete an entry. Only the most recent 30 games are shown.</p>\n"
            do {
                try {
                    // reset and clearUndo act on this freshly deserialized board only; nothing
                    // here writes back to the table.
                    val board = BoardSerializer.deserialize(recent.getString(10))
                    board.reset()
                    board.clearUndo()
                    html += "<table><tr><td>"
                    // A failure while drawing hints puts the message in the cell and the entry
                    // still renders; other failures reach the outer catch, which replaces the
                    // entry and moves on. A null message appends the text null.
                    try {
                        for (h in board.hints) {
                            html += buildHintHTML(h)
                        }
                    }
                    catch (e: Exception) {
                        html += e.message
                    }
                    html += "</td><td>\n"
                    // Only a board whose class is exactly EliminationBoard is labelled Sherlock;
                    // subclasses get the other label.
                    html += "<b>${recent.getInt(2)}x${recent.getInt(3)} ${recent.getString(4)} ${if (board.javaClass == EliminationBoard::class.java) "Sherlock" else "Paper and Pencil"}</b><br />\n"
                    // Every character but ASCII letters and digits is a \uXXXX escape, which neither
                    // the link's URL decoding nor the attribute's HTML decoding changes, so the
                    // script string is the saved board unchanged.
                    html += "<a href=\"javascript:Android.loadGame('${recent.getString(10).map { if (it.isLetterOrDigit() && it.code < 128) "$it" else "\\u%04x".format(it.code) }.joinToString("")}');\">Load</a>"
                    html += "<a href=\"javascript:Android.deleteHistory(${recent.getInt(0)});\"> \u2672</a><br />\n"
                    // Codes 1 and 2 each get their own marker before the time; unfinished games
                    // get none.
                    html += "<b>Time:</b> ${
                        if (recent.getInt(6) == 1) "\u265a " else if (recent.getInt(6) == 2) "\u2620 " else ""
                    } ${Numbers.secondsToTime(recent.getLong(5))}<br />\n"
                    html += "<b>Played:</b> ${recent.getString(1)}<br />\n"
                    html += "<b>Mistakes:</b> ${recent.getInt(7)}<br />\n"
                    html += "<b>Undo Pressed:</b> ${recent.getInt(8)}<br />\n"
                    html += "<b>Restarted:</b> ${recent.getInt(9)}<br />\n"
                    html += "</td></tr></table>\n"
                    html += "<hr />\n"
                }
                catch (e: Exception) {
                    html += "<p>${e.message}</p>"
                }
            } while (recent.moveToNext())
        }
        else {
            html += "<p>No history found.</p>"
        }
        html += "</body>\n</html>\n"
        recent.close()
        return html
    }

    /**
     * Walks hint.items with ndx as a position in a combined sequence of items and operators: after
     * the item at ndx, operatorAt(ndx + 1) is checked and ndx jumps past any operator found. For A
     * left of B, A sits at 0, the operator at 1, B at 2.
     */
    private fun buildHintHTML(hint: Hint): String {
        var ret = ""
        var ndx = 0
        ret += "<span class=\"hint\">"
        for (item in hint.items) {
            // A missing group or grid gives -1, which the row class turns into row0.
            val row = item.group?.grid?.indexOf(item.group!!) ?: -1
            // Negated hints get the mark before every operator; when the first item has no
            // operator after it, the second item sits at position 1 and takes the mark here.
            if ((ndx == 1) && hint.not) {
                ret += "<span class=\"not\">&nbsp;</span>"
            }
            ret += if (item.symbol.startsWith("@") && item.symbol.length > 1) {
                "<span class=\"row${row + 1} ${item.symbol.substring(10)}\">&nbsp;</span>"
            } else {
                "<span class=\"row${row + 1}\">${item.symbol}</span>"
            }
            var next = ndx + 1
            val operator = hint.operatorAt(next)
            if (null != operator) {
                if (hint.not) {
                    ret += "<span class=\"not\">&nbsp;</span>"
                }
                // The at operator shows distance plus one, so 0 reads 1, and its next++ consumes
                // one more position: with A at 0 and at in position 1, the next item is read from
                // position 3.
                ret += when (operator) {
                    "beside" -> "<span class=\"operator\">\u2194</span>"
                    "left of" -> "<span class=\"operator\">\u2190</span>"
                    "n-left of" -> "<span class=\"operator\">\u2026</span>"
                    "separator" -> "<span class=\"operator\">:</span>"
                    "or" -> "<span class=\"operator\">?</span>"
                    "equal" -> "<span class=\"operator\">\u2195</span>"
                    "at" -> "<span class=\"operator\">@</span><span class=\"operator\">${hint.distance + 1}</span>".also { next++ }
                    else -> "<span class=\"operator\">${operator}</span>"
                }
                // Skip past the operator position as well
                ndx = next
            }
            ndx++
        }
        ret += "</span><br />"
        return ret
    }

    /***************************************************************************
     *  SQL statements
     **************************************************************************/
    override fun onCreate(db: SQLiteDatabase?) {
        println("History.onCreate")
        // AUTOINCREMENT never reuses deleted ids and starts at 1, which keeps the boardId > 0 test
        // in saveGame valid.
        db?.execSQL("CREATE TABLE $HISTORY_TABLE (" +
                "${ID_COL} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$CREATED_COL TEXT, " +
                "$TIME_COL INTEGER, " +
                "$METHOD_COL TEXT, " +
                "$WIDTH_COL INTEGER, " +
                "$HEIGHT_COL INTEGER, " +
                "$WIN_COL INTEGER, " +
                "$MISTAKES_COL INTEGER, " +
                "$UNDO_COL INTEGER, " +
                "$RESTARTS_COL INTEGER, " +
                "$PERSIST_COL TEXT);"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        println("History.onUpgrade")
        db?.execSQL("DROP TABLE IF EXISTS $HISTORY_TABLE")
        onCreate(db)
    }

    companion object {
        private const val HISTORY_TABLE = "history"
        private const val DATABASE_NAME = "${HISTORY_TABLE}"
        /**
         * Raising this number makes onUpgrade drop and recreate the table, discarding all stored
         * games.
         */
        private const val DATABASE_VERSION = 1
        private const val ID_COL = "id"
        private const val CREATED_COL = "created"
        private const val TIME_COL = "time"
        private const val METHOD_COL = "method"
        private const val WIDTH_COL = "width"
        private const val HEIGHT_COL = "height"
        private const val WIN_COL = "win"
        private const val MISTAKES_COL = "mistakes"
        private const val UNDO_COL = "undo"
        private const val RESTARTS_COL = "restarts"
        private const val PERSIST_COL = "persist"
    }
}
