/*
 * Renders randomly generated logic-grid puzzles into an Android PdfDocument and saves the result
 * in app-private storage. buildPDF creates every board first, then steps a logical page index
 * through drawPage. drawPage splits each sheet into quarters or halves and rotates the canvas, so
 * each panel lands either upright or turned for folding. A panel holds a puzzle (title, staircase
 * grid, QR code and footer), a clue sheet or a cover, and the same logical page number both picks
 * its board through nextBoard and is printed on it. The grid helpers share one Paint per board and
 * change its colour, size and stroke, so the order in which they are called matters.
 */
package com.draletro.einstein.text

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.format.DateFormat

import com.draletro.einstein.board.Board
import com.draletro.einstein.board.BoardFactory
import com.draletro.einstein.data.Dimension
import com.draletro.einstein.hint.HintMethod
import com.draletro.einstein.hint.ZebraHint
import com.draletro.einstein.item.ItemGroup

import java.util.Date
import java.util.LinkedList

object BoardPDF {
    /**
     * Subtracted step by step from a label or item text size until the text fits its space.
     */
    private const val MIN_TEXT_SIZE = 1.0f
    /**
     * Printed in every footer.
     */
    private const val FOOTER_URL = "https://www.puzzlemaker.example/Einstein"
    /**
     * Encoded into the QR code that drawPuzzle places beside every grid.
     */
    private const val URL = "https://www.puzzlemaker.example/Einstein/"

    // /////////////////////////////////////////////////////////////////
    // PDF creation.

    fun write(context: Context, puzzleCount: Int, pageCount: Int, pageSize: String?, rows: Int, cols: Int, hintMethod: HintMethod, bookletStyle: Boolean): String {
        // The whole document is drawn in memory before the file is opened, so an exception while
        // drawing creates no file.
        val document = buildPDF(puzzleCount, pageCount, pageSize, rows, cols, hintMethod, bookletStyle)
        // The name has one-second resolution, and MODE_PRIVATE replaces any existing file with the
        // same name.
        val name =
            "einstein." + DateFormat.format("yyyyMMdd-HHmmss", Date()).toString() + ".pdf"
        val out = context.openFileOutput(name, Context.MODE_PRIVATE)
        try {
            document.writeTo(out)
        } finally {
            // The stream and the document are both closed even if writeTo throws, and the document
            // cannot be used after this.
            out.close()
            document.close()
        }

        // Only the bare name is returned, and the file sits in the app's private files directory.
        return name
    }

    /**
     * Returns an open document that the caller must close. As an example, booklet mode with
     * puzzleCount 2 and pageCount 2 builds 4 boards with limit 8 and increment 2. It draws sheets
     * for (index 0, end 8) and (index 2, end 6), then stops when index 4 meets limit 4. Plain mode
     * with the same counts draws index 1 and index 5, keeping end at 8.
     */
    fun buildPDF(puzzleCount: Int, pageCount: Int, pageSize: String?, rows: Int, cols: Int, hintMethod: HintMethod, bookletStyle: Boolean): PdfDocument {
        val page = PrintHelper.getPageDimension(pageSize)
        val document = PdfDocument()
        val boards = generateBoards((puzzleCount * pageCount), rows, cols, hintMethod)

        // Booklet mode starts at 0 so the first sheet carries the covers, while plain mode starts
        // at 1 so that logical page 2 is the first puzzle.
        var index = if (bookletStyle) 0 else 1
        // Each board takes two logical pages, one for the puzzle and one for its clues.
        var limit = (puzzleCount * pageCount) * 2
        val increment = if (bookletStyle) puzzleCount else (puzzleCount * 2)
        while (index < limit) {
            drawPage(document, boards, page, index, limit, puzzleCount, bookletStyle)

            index += increment
            if (bookletStyle) {
                // Towards the center from both directions.
                limit -= increment
            }
        }

        return document
    }

    /**
     * Each board gets a random item set and a new game before any drawing happens. A null item set
     * only repeats the loop.
     */
    private fun generateBoards(count: Int, rows: Int, cols: Int, method: HintMethod): MutableList<Board> {
        val list = LinkedList<Board>()
        while (list.size < count) {
            val itemSet = BoardFactory.randomItemSet() ?: continue

            val board =
                BoardFactory.newBoard(rows, cols, itemSet.name, "Paper and Pencil")

            // drawHints later reads board.hints, so the game must exist before the board is
            // stored.
            board.newGame(method, false, true)
            ZebraHint.getOverview(board)

            list.add(board)
        }

        return list
    }

    /**
     * Maps a logical page to a board by integer division. Pages 2 and 3 (a puzzle and its clues)
     * both give index 0, pages 4 and 5 give 1, and page 1 also gives 0 because the division
     * truncates toward zero. An index past the list falls back to the first board.
     */
    private fun nextBoard(boards: MutableList<Board>, page: Int): Board {
        val index = ((page - 2) / 2)

        return boards.get(if (index < boards.size) index else 0)
    }

    /**
     * A puzzlesPerPage of 2 splits the sheet into four quarters, and any other value splits it
     * into two halves. index is the sheet's first logical page, and end is the highest logical
     * page still unplaced in booklet mode.
     */
    private fun drawPage(document: PdfDocument, boards: MutableList<Board>, page: Dimension, index: Int, end: Int, puzzlesPerPage: Int, booklet: Boolean) {
        if (puzzlesPerPage == 2) {
            val pageNumber = (index + 1)

            // Booklet pages are numbered beginning with cover front and back.
            val info = PdfDocument.PageInfo.Builder(page.width, page.height, pageNumber).create()
            val pdfPage = document.startPage(info)

            println("Mini booklet - 4 puzzles.")

            // Each quarter is half the width and half the height, and every draw here uses top =
            // height/2, which is the bottom half of the sheet.
            val size = Dimension((page.width / 2), (page.height / 2))
            if (booklet) {
                if (index == 0) {
                    // On the cover sheet the closing page (numbered end) goes bottom-left and the
                    // title goes bottom-right. Later sheets put puzzle end bottom-left and the
                    // clues for pageNumber bottom-right.
                    drawClosingPage(pdfPage, 0, (page.height / 2), size, end)
                    drawTitlePage(pdfPage, (page.width / 2), (page.height / 2), size, pageNumber)
                } else {
                    drawPuzzle(pdfPage, nextBoard(boards, end), 0, (page.height / 2), size, end)
                    drawHints(pdfPage, nextBoard(boards, pageNumber), (page.width / 2), (page.height / 2), size, pageNumber)
                }
                // A 180° turn about the centre maps the bottom-left quarter to the top-right and
                // the bottom-right quarter to the top-left, upside down. For the first booklet
                // sheet with end 8, the top half then gets the clues of page 7 (board 2) and the
                // puzzle of page 2 (board 0).
                pdfPage.canvas.rotate(180.0f, (pdfPage.canvas.width / 2.0f), (pdfPage.canvas.height / 2.0f))
                drawHints(pdfPage, nextBoard(boards, (end - 1)), (page.width / 2), (page.height / 2), size, (end - 1))
                drawPuzzle(pdfPage, nextBoard(boards, (index + 2)), 0, (page.height / 2), size, (index + 2))
            } else {
                // Upper half.
                drawHints(pdfPage, nextBoard(boards, (index + 2)), (page.width / 2), (page.height / 2), size, (index + 2))
                // With index 1, clues page 3 and puzzle page 2 both show board 0 in the bottom
                // half. After the 180° turn, pages 5 and 4 show board 1 in the top half.
                drawPuzzle(pdfPage, nextBoard(boards, pageNumber), 0, (page.height / 2), size, pageNumber)
                // Lower half, upside down.
                pdfPage.canvas.rotate(180.0f, (pdfPage.canvas.width / 2.0f), (pdfPage.canvas.height / 2.0f))
                drawHints(pdfPage, nextBoard(boards, (index + 4)), (page.width / 2), (page.height / 2), size, (index + 4))
                drawPuzzle(pdfPage, nextBoard(boards, (index + 3)), 0, (page.height / 2), size, (index + 3))
            }

            // PdfDocument allows only one open page, so this must come before the next startPage.
            document.finishPage(pdfPage)
        } else {
            // Booklet pages are numbered beginning with cover front and back.
            val info = PdfDocument.PageInfo.Builder(page.width, page.height, (index + 1)).create()
            val pdfPage = document.startPage(info)
            // After the 90° turn each half is a landscape panel whose width is half the sheet's
            // height and whose height is the sheet's width.
            var size = Dimension((page.height / 2), page.width)
            // The turned frame is centred on the sheet, so its top-left corner sits at ((w−h)/2,
            // (h−w)/2). For example, a 612×792 sheet gives (−90, 90).
            var paddingHorizontal = ((page.width - page.height) / 2)
            var paddingVertical = ((page.height - page.width) / 2)

            // This turn must happen before any drawing, and it is never undone because the page
            // finishes right after.
            pdfPage.canvas.rotate(90.0f, (pdfPage.canvas.width / 2.0f), (pdfPage.canvas.height / 2.0f))

            if (booklet) {
                if (index == 0) {
                    drawClosingPage(pdfPage, paddingHorizontal, paddingVertical, size, end)
                    drawTitlePage(pdfPage, (paddingHorizontal + (page.height / 2)), paddingVertical, size, (index + 1))
                } else if (index % 2 == 0) {
                    drawPuzzle(pdfPage, nextBoard(boards, end), paddingHorizontal, paddingVertical, size, end)
                    drawHints(pdfPage, nextBoard(boards, (index + 1)), (paddingHorizontal + (page.height / 2)), paddingVertical, size, (index + 1))
                } else {
                    drawPuzzle(pdfPage, nextBoard(boards, (index + 1)), paddingHorizontal, paddingVertical, size, (index + 1))
                    drawHints(pdfPage, nextBoard(boards, end), (paddingHorizontal + (page.height / 2)), paddingVertical, size, end)
                }
            } else {
                // The puzzle on page index+1 and its clues on page index+2 share a board, for
                // example pages 2 and 3 both use board 0.
                drawPuzzle(pdfPage, nextBoard(boards, (index + 1)), paddingHorizontal, paddingVertical, size, (index + 1))
                drawHints(pdfPage, nextBoard(boards, (index + 2)), (paddingHorizontal + (page.height / 2)), paddingVertical, size, (index + 2))
            }
            document.finishPage(pdfPage)
        }
    }

    /**
     * Covers carry only a footer, and the title cover's footer is mirrored so the page number sits
     * on the opposite side.
     */
    private fun drawTitlePage(page: PdfDocument.Page, left: Int, top: Int, size: Dimension, pageNumber: Int) {
        drawFooter(page, left, top, size, pageNumber, true)
    }

    private fun drawClosingPage(page: PdfDocument.Page, left: Int, top: Int, size: Dimension, pageNumber: Int) {
        drawFooter(page, left, top, size, pageNumber, false)
    }

    /**
     * drawBoard leaves the top-left cell empty, and drawBarcode puts the QR code there.
     */
    private fun drawPuzzle(page: PdfDocument.Page, board: Board, left: Int, top: Int, size: Dimension, pageNumber: Int) {
        drawTitle(page, left, top, size, pageNumber)
        drawBoard(page, board, left, top, size)
        drawBarcode(page, board, left, top, size)
        drawFooter(page, left, top, size, pageNumber, false)
    }

    private fun drawTitle(page: PdfDocument.Page, left: Int, top: Int, size: Dimension, pageNumber: Int) {
        // The padding is an eighth of the panel width, and inset serves as the title text size.
        // For a panel width of 396, the padding is 49.5 and the size is (396−72)/7 ≈ 46.3.
        val padding = ((size.width - (size.width * 0.75f)) / 2.0f)
        val inset = ((size.width - 72f) / 7f)

        val textStyle = Paint()
        textStyle.setTextSize(inset)
        textStyle.setTextAlign(Paint.Align.CENTER)
        textStyle.setColor(Color.BLACK)

        // Main title.
        page.canvas.drawText("Einstein's Riddle!", (left + (size.width / 2.0f)), (top + padding + (textStyle.textSize / 2.0f)), textStyle)
        // Sub-title.
        textStyle.setTextSize(inset / 2.0f)
        // The puzzle number comes from the logical page, so page 2 gives 1 and page 4 gives 2.
        page.canvas.drawText(("Puzzle " + (((pageNumber - 2) / 2) + 1)), (left + (size.width / 2.0f)), (top + padding + ((textStyle.textSize + (1.5f * inset)) / 2.0f)), textStyle)
    }

    private fun drawFooter(page: PdfDocument.Page, left: Int, top: Int, size: Dimension, pageNumber: Int, flip: Boolean) {
        // Text sits on a baseline 36 points above the panel bottom, an eighth of the width in from
        // each side. When flip is set, the URL goes left and the page number goes right.
        val padding = ((size.width - (size.width * 0.75f)) / 2.0f)

        val textStyle = Paint()
        textStyle.setTextSize(((size.width - 72f) / 36f))
        textStyle.setColor(Color.BLACK)

        if (flip) {
            textStyle.setTextAlign(Paint.Align.LEFT)
            page.canvas.drawText(FOOTER_URL, (left + padding), (top + size.height - 36.0f), textStyle)
            textStyle.setTextAlign(Paint.Align.RIGHT)
            page.canvas.drawText(("Page: " + pageNumber), (left + size.width - padding), (top + size.height - 36.0f), textStyle)
        } else {
            textStyle.setTextAlign(Paint.Align.LEFT)
            page.canvas.drawText(("Page: " + pageNumber), (left + padding), (top + size.height - 36.0f), textStyle)
            textStyle.setTextAlign(Paint.Align.RIGHT)
            page.canvas.drawText(FOOTER_URL, (left + size.width - padding), (top + size.height - 36.0f), textStyle)
        }
    }

    private fun drawBarcode(page: PdfDocument.Page, board: Board, left: Int, top: Int, size: Dimension) {
        // This uses the same cell-size formula as drawBoard, but in integer arithmetic.
        val gridSize = ((size.width - 72) / board.grid.height)
        val x = (left + 34.0f)
        // This top edge matches drawBoard's grid, and together with x = left+34 it shifts the code
        // 2 points up and left of the empty corner cell.
        val y = (top + ((size.height - (board.grid.height * gridSize)) / 2.0f) - 2.0f)
        val image = PrintHelper.qrCode(URL, gridSize, gridSize)

        // Position at given coordinates:
        //   0, 0 is at the top-left corner.
        //   canvas.width, canvas.height is at the bottom-right corner.
        val matrix = Matrix()
        matrix.preTranslate(x, y)
        page.canvas.drawBitmap(image, matrix, null)
    }

    private fun drawBoard(page: PdfDocument.Page, board: Board, left: Int, top: Int, size: Dimension) {
        val borderStyle = Paint()
        borderStyle.setStrokeWidth(0.5f)
        borderStyle.setStrokeCap(Paint.Cap.SQUARE)
        borderStyle.setColor(Color.BLACK)

        // The grid is grid.height cells wide including the label column, and each cell splits into
        // grid.width blocks inside a 2-point margin. For example, a panel width of 408 with a 5×5
        // grid gives gridSize 67.2 and blockSize 12.64.
        val gridSize = ((size.width - 72).toFloat() / board.grid.height.toFloat())
        val blockSize = ((gridSize - 4) / board.grid.width.toFloat())
        // y centres the grid in height, and x is the offset from left.
        val y = (top + ((size.height - (board.grid.height * gridSize)) / 2))
        val x = (left + 36f)

        // X axis.
        var ax = (x + gridSize)
        // Column headers show groups height−1 down to 1 and start one cell to the right of x,
        // which keeps the top-left corner empty.
        var index = (board.grid.height - 1)
        while (index > 0) {
            drawVerticalLabels(page, board.grid.groups[index], ax, y, gridSize, blockSize, borderStyle)
            ax += gridSize
            index -= 1
        }

        // Y axis.
        val last = (board.grid.height - 1)
        var ay = (y + gridSize)
        // Rows show groups 0 to height−2, and row hIndex draws last−hIndex blocks, forming a
        // staircase where each pair of groups meets once. For height 4, the columns are groups 3,
        // 2 and 1, and rows 0, 1 and 2 get 3, 2 and 1 blocks.
        for (hIndex in 0..<last) {
            drawHorizontalLabels(page, board.grid.groups[hIndex], x, ay, gridSize, blockSize, borderStyle)

            index = (last - 1)
            ax = (x + gridSize)
            while (index >= hIndex) {
                drawGridBlock(page, board, ax, ay, gridSize, blockSize, borderStyle)
                ax += gridSize
                index -= 1
            }

            ay += gridSize
        }
    }

    /**
     * The stroke width is set on the shared Paint, and later draws keep it.
     */
    private fun outlineBlock(page: PdfDocument.Page, rx: Float, ry: Float, gridSize: Float, borderStyle: Paint) {
        borderStyle.setStrokeWidth(1.0f)
        page.canvas.drawLine(rx, ry, (rx + gridSize), ry, borderStyle)
        page.canvas.drawLine((rx + gridSize), ry, (rx + gridSize), (ry + gridSize), borderStyle)
        page.canvas.drawLine(rx, (ry + gridSize), (rx + gridSize), (ry + gridSize), borderStyle)
        page.canvas.drawLine(rx, ry, rx, (ry + gridSize), borderStyle)
    }

    /**
     * Fills a black strip blockSize/2 wide along the cell's left edge, since a new Paint fills by
     * default. It then writes the group name in white along the strip, shrinking the text from
     * blockSize/2 until it is no wider than gridSize−4. The Paint is left white and centred, so
     * callers set black again before drawing anything else.
     */
    private fun drawGroupLabel(page: PdfDocument.Page, group: ItemGroup, rx: Float, ry: Float, gridSize: Float, blockSize: Float, borderStyle: Paint) {
        borderStyle.setColor(Color.BLACK)
        page.canvas.drawRect(rx, ry, (rx + (blockSize / 2.0f)), (ry + gridSize), borderStyle)

        val x = (rx + (blockSize / 4.0f))
        val y = (ry + (gridSize / 2.0f))
        // The matching +90 at the end restores the caller's orientation.
        page.canvas.rotate(-90.0f, x, y)

        borderStyle.setColor(Color.WHITE)
        borderStyle.setTextAlign(Paint.Align.CENTER)
        borderStyle.setTextSize((blockSize / 2.0f))
        while (borderStyle.measureText(group.name) > (gridSize - 4.0f)) {
            borderStyle.setTextSize((borderStyle.textSize - MIN_TEXT_SIZE))
        }
        // The baseline sits half a text height below the pivot, which centres the name across the
        // strip.
        page.canvas.drawText(group.name, x, (ry + ((gridSize + borderStyle.textSize) / 2.0f)), borderStyle)

        page.canvas.rotate(90.0f, x, y)
    }

    /**
     * The first 90° turn puts the group strip along the top of the column header. After the −180°
     * turn the frame is at −90° overall for the item names, and the final +90° brings the total
     * back to zero.
     */
    private fun drawVerticalLabels(page: PdfDocument.Page, group: ItemGroup, rx: Float, ry: Float, gridSize: Float, blockSize: Float, borderStyle: Paint) {
        page.canvas.rotate(90.0f, (rx + (gridSize / 2.0f)), (ry + (gridSize / 2.0f)))

        drawGroupLabel(page, group, rx, ry, gridSize, blockSize, borderStyle)

        // Turn the other way for the item names.
        page.canvas.rotate(-180.0f, (rx + (gridSize / 2.0f)), (ry + (gridSize / 2.0f)))

        borderStyle.setColor(Color.BLACK)
        borderStyle.setTextAlign(Paint.Align.LEFT)

        // The first baseline is ry+2+(blockSize+t)/2, which centres item i in the band of
        // drawGridBlock's block i. For example, blockSize 12.64 and t 10.11 give ry+13.38.
        var dy = (blockSize + 2)
        var index = 0
        while (index < group.items.size) {
            borderStyle.setTextSize((0.8f * blockSize))
            // The size restarts at 0.8·blockSize for each item and shrinks until the name fits the
            // cell width minus the strip and 2 points.
            while (borderStyle.measureText(group.items[index].name) > ((gridSize - (blockSize / 2.0f)) - 2.0f)) {
                borderStyle.setTextSize((borderStyle.textSize - MIN_TEXT_SIZE))
            }
            page.canvas.drawText(group.items[index].name, (rx + 2.0f), (ry + dy - ((blockSize - borderStyle.textSize) / 2.0f)), borderStyle)

            dy += blockSize
            index += 1
        }

        // Restore the original orientation.
        page.canvas.rotate(90.0f, (rx + (gridSize / 2.0f)), (ry + (gridSize / 2.0f)))

        outlineBlock(page, rx, ry, gridSize, borderStyle)
    }

    /**
     * The strip stays on the left without rotation, and the names are right-aligned 2 points in
     * from the cell's right edge.
     */
    private fun drawHorizontalLabels(page: PdfDocument.Page, group: ItemGroup, rx: Float, ry: Float, gridSize: Float, blockSize: Float, borderStyle: Paint) {
        drawGroupLabel(page, group, rx, ry, gridSize, blockSize, borderStyle)

        borderStyle.setColor(Color.BLACK)
        borderStyle.setTextAlign(Paint.Align.RIGHT)

        var dy = (blockSize + 2)
        var index = 0
        while (index < group.items.size) {
            borderStyle.setTextSize((0.8f * blockSize))
            while (borderStyle.measureText(group.items[index].name) > ((gridSize - (blockSize / 2.0f)) - 2.0f)) {
                borderStyle.setTextSize((borderStyle.textSize - MIN_TEXT_SIZE))
            }
            page.canvas.drawText(group.items[index].name, (rx + gridSize - 2.0f), (ry + dy - ((blockSize - borderStyle.textSize) / 2.0f)), borderStyle)

            dy += blockSize
            index += 1
        }

        outlineBlock(page, rx, ry, gridSize, borderStyle)
    }

    /**
     * Draws grid.width+1 lines in each direction at offsets 2, 2+blockSize and so on, up to
     * gridSize−2. For a width of 5 and gridSize 67.2, the lines fall at 2 through 65.2. The lines
     * use whatever colour the Paint holds, which the label drawers leave black.
     */
    private fun drawGridBlock(page: PdfDocument.Page, board: Board, rx: Float, ry: Float, gridSize: Float, blockSize: Float, borderStyle: Paint) {
        borderStyle.setStrokeWidth(1.0f)

        var dy = 2.0f
        var index = 0
        while (index <= board.grid.width) {
            page.canvas.drawLine((rx + 2.0f), (ry + dy), (rx + gridSize - 2.0f), (ry + dy), borderStyle)
            page.canvas.drawLine((rx + dy), (ry + 2.0f), (rx + dy), (ry + gridSize - 2.0f), borderStyle)
            dy += blockSize
            index += 1
        }

        outlineBlock(page, rx, ry, gridSize, borderStyle)
    }

    private fun drawHints(page: PdfDocument.Page, board: Board, left: Int, top: Int, size: Dimension, pageNumber: Int) {
        // Text size is estimated from the number of hints so that everything
        // fits on the page, capped at 11.
        val estimate = (size.height / ((board.hints.size * 2.75f) + 10f))

        // For example, 20 hints on a height of 612 give 612/65 ≈ 9.4, while 10 hints give 16.3,
        // which is capped to 11.
        val textSize = (if (estimate > 11.0f) 11.0f else estimate)

        val textStyle = Paint()
        textStyle.setColor(Color.BLACK)

        var dx = (left + 36f)
        var dy = (top + 36f)

        // Overview text.
        textStyle.setTextSize(textSize)
        // wrapText returns the next baseline, so each block stacks below the one before it.
        dy = wrapText(page, ZebraHint.getOverview(board), dx, dy, (size.width - 72f), textStyle, true)
        // Sub-title.
        textStyle.setTextSize((1.5f * textSize))
        textStyle.setTextAlign(Paint.Align.CENTER)
        page.canvas.drawText(("Puzzle " + (((pageNumber - 2) / 2) + 1) + " Clues"), (left + (size.width / 2.0f)), (dy + textStyle.textSize), textStyle)

        // Hint text.
        dy += (2.5f * textStyle.textSize)
        // dy has already moved down 2.5 times the subtitle size, which is 3.75 clue sizes.
        textStyle.setTextSize(textSize)
        textStyle.setTextAlign(Paint.Align.LEFT)
        var index = 0
        while (index < board.hints.size) {
            // The clue's number prefix, up to the first space, sets the hanging indent in
            // wrapText.
            val clue = ((index + 1).toString() + ". " + ZebraHint.getHintText(board.hints[index]))

            dy = wrapText(page, clue, dx, dy, (size.width - 72f), textStyle, false)

            index += 1
        }

        drawFooter(page, left, top, size, pageNumber, true)
    }

    /**
     * Draws input from baseline dy, breaking at spaces so that each line is at most wrapLength
     * wide and advancing 1.2 times the text size per line. It returns the baseline that follows
     * the last line. Every line after the first is shifted right by the indent.
     */
    private fun wrapText(page: PdfDocument.Page, input: String, dx: Float, dy: Float, wrapLength: Float, textStyle: Paint, first: Boolean): Float {
        var ex = dy

        // Hanging indent.
        val indent = (if (first) 0f else textStyle.measureText(input.substring(0, input.indexOf(' '))))
        val length = input.length
        var start = 0
        var end = length
        while (start < end) {
            // end moves back to the previous space, dropping one word at a time until the line
            // fits.
            while (textStyle.measureText(input.substring(start, end)) > wrapLength) {
                end = input.lastIndexOf(' ', (end - 1))
            }
            page.canvas.drawText(input.substring(start, end), (if (start > 0) (dx + indent) else dx), ex, textStyle)
            ex += (1.2f * textStyle.textSize)

            // The next line starts at the space where this one broke, so its text begins with that
            // space.
            start = end
            end = length
        }

        return ex
    }
}
