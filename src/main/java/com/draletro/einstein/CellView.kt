/*
 * Draws one cell of an elimination board as a square view and opens editing for it on tap. The row
 * picks both the item group from board.grid.groups and the board row, and the column completes the
 * cell. The cell's state is read from board.board[row][col], one entry per item, where a value of
 * 1 marks that item. When exactly one entry is 1 that item fills the cell; otherwise each marked
 * item appears in its own tile of a small grid. The view registers itself as a board listener and
 * redraws only when a reported change names its own column and row.
 */
package com.draletro.einstein

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import com.draletro.einstein.board.BoardListener
import com.draletro.einstein.board.EliminationBoard
import com.draletro.einstein.item.ItemGroup

class CellView : View, BoardListener {
    private lateinit var board: EliminationBoard
    private lateinit var group: ItemGroup
    private var row = 0
    private var col = 0
    /**
     * Tile grid columns and rows, chosen from the group size in initialize; for any other size
     * both stay 0, which makes onMeasure skip tile sizing and onDraw draw nothing.
     */
    private var tilesX = 0
    private var tilesY = 0
    /**
     * Side of one square tile in pixels, set in onMeasure to the smaller of the per-axis
     * divisions.
     */
    private var tileSize = 0
    private var backgroundPaint = Paint().apply { style = Paint.Style.FILL;color = Color.BLACK }
    private var borderPaint = Paint().apply { style = Paint.Style.STROKE;color = Color.BLACK;strokeWidth = 6F }
    /**
     * Text paint for a lone marked item; onMeasure sizes it from the whole inner side rather than
     * from one tile.
     */
    private var selectedPaint = TextPaint().apply { flags = Paint.ANTI_ALIAS_FLAG;textAlign = Paint.Align.CENTER;color = Color.BLACK }
    private var availablePaint = TextPaint().apply { flags = Paint.ANTI_ALIAS_FLAG;textAlign = Paint.Align.CENTER;typeface = Typeface.DEFAULT_BOLD;color = Color.BLACK }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    /**
     * Only this constructor calls initialize; views built through the three inflation constructors
     * have no board, so the lateinit fields stay unset and tilesX stays 0.
     */
    constructor(context: Context, board:EliminationBoard, row:Int, col:Int) : super(context) {
        initialize(board, row, col)
    }

    private fun initialize(board:EliminationBoard, row:Int, col:Int) {
        this.board = board
        this.group = board.grid.groups[row]
        this.row = row
        this.col = col
        this.backgroundPaint.color=Settings.getBackgroundColor(row)
        // Picks the smallest tile grid that holds every item: 3 or 4 items use 2x2, 5 or 6 use
        // 3x2, and 7 to 9 use 3x3.
        when (group.items.size) {
            3,4 -> {tilesX=2;tilesY=2}
            5,6 -> {tilesX=3;tilesY=2}
            7,8,9 -> {tilesX=3;tilesY=3}
        }
        // From here on, handleBoardChange invalidates this view whenever the board reports a
        // change at this cell.
        board.addListener(this)
        // A tap counts the entries equal to 1: exactly one asks for confirmation before resetting
        // the cell, and any other count opens CellFragment for it.
        setOnClickListener {
            var selectedCount = 0
            for (i in 0..<group.items.size) {
                if (board.board[row][col][i]==1) selectedCount+=1
            }
            if (selectedCount == 1) {
                // resetCell is given the column first and then the row, the reverse of this view's
                // own order.
                AlertDialog.Builder(context)
                    .setTitle("Reset Cell?")
                    .setMessage("Are you sure you want to reset this cell?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        board.resetCell(col, row)
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()

            } else {
                setBackgroundColor(Settings.hintPanelBackground)
                val cellFragment = CellFragment(board, row, col)
                // The cast requires this view to sit inside a GameActivity; any other context
                // throws ClassCastException.
                cellFragment.show((context as GameActivity).supportFragmentManager,cellFragment.getTAG())
                invalidate()
            }
        }
    }

    /**
     * Ignores the measure modes and makes the view a square whose side is the smaller of the two
     * offered sizes. With a side of 300, no padding and a 3x2 grid, tiles are min(300/3, 300/2) =
     * 100, tile text is 80 and single-item text is 240.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val chosenSize = if(widthSize < heightSize) widthSize else heightSize
        if (tilesX>0 && tilesY>0) {
            val availableSpace = chosenSize - paddingLeft - paddingRight
            val tileSizeX = availableSpace / tilesX
            val tileSizeY = availableSpace / tilesY
            tileSize =  if (tileSizeY < tileSizeX) tileSizeY else tileSizeX
            selectedPaint.textSize = availableSpace * 0.8F
            availablePaint.textSize = tileSize * 0.8F
        }
        setMeasuredDimension(chosenSize, chosenSize)
    }

    /**
     * Both layouts read the same entries: one entry equal to 1 is drawn as a single large centered
     * item, otherwise the tile grid shows each marked item in its slot; the border is drawn last
     * so it sits on top.
     */
    override fun onDraw(canvas: Canvas) {
        if (tilesX == 0 || tilesY == 0) return
        setBackgroundColor(Settings.hintPanelBackground)
        var selectedCount = 0
        var selectedIndex = -1
        for (i in 0..<group.items.size) {
            if (board.board[row][col][i]==1) {
                selectedCount+=1
                selectedIndex=i
            }
        }
        if (selectedCount == 1) {
            // The largest square that fits inside the padding, centered along the longer axis;
            // e.g. a 300 by 200 inner space gives a 200 square offset 50 from the left.
            val availableWidth = width - paddingLeft - paddingRight
            val availableHeight = height - paddingTop - paddingBottom
            val availableSize = if (availableWidth < availableHeight) availableWidth else availableHeight
            val left = paddingLeft + (availableWidth - availableSize) / 2F
            val top = paddingTop + (availableHeight - availableSize) / 2F
            val right = width - paddingRight - (availableWidth - availableSize) / 2F
            val bottom = height - paddingBottom - (availableHeight - availableSize) / 2F
            canvas.drawRect(
                left,
                top,
                right,
                bottom,
                backgroundPaint
            )
            // A symbol is text unless it starts with @ and has more characters after it; such
            // names are looked up as drawables in this app's package, and a lone @ is drawn as
            // plain text.
            if (!group.items[selectedIndex].symbol.startsWith("@") || group.items[selectedIndex].symbol.length<=1) {
                val x = width / 2F
                // The baseline sits fontMetrics.bottom above the square's bottom edge so
                // descenders stay inside it.
                val y = height - selectedPaint.fontMetrics.bottom - (availableHeight - availableSize) / 2F
                selectedPaint.color = Settings.foregroundColor
                canvas.drawText(group.items[selectedIndex].symbol, x, y, selectedPaint)
            } else {
                val resourceId = resources.getIdentifier(group.items[selectedIndex].symbol, "drawable", "com.draletro.einstein")
                // getIdentifier returns 0 when no such drawable exists, and then nothing is drawn
                // for the item.
                if (resourceId > 0) {
                    val drawable = ResourcesCompat.getDrawable(resources, resourceId, null)
                    if (drawable != null) {
                        val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                        if (ratio == 1F) {
                            drawable.setBounds(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
                        } else if (ratio < 1F) {
                            val scaledPadding = (availableSize.toFloat() * (1F - ratio)) / 2F
                            drawable.setBounds((left + scaledPadding).toInt(), top.toInt(), (right - scaledPadding).toInt(), bottom.toInt())
                        } else {
                            // Wider than tall: insets top and bottom by size * (1 - 1 / ratio) / 2,
                            // e.g. a size of 200 at ratio 2 gives 50 each side.
                            val scaledPadding = (availableSize.toFloat() * (1F - 1F / ratio)) / 2F
                            drawable.setBounds(left.toInt(), (top + scaledPadding).toInt(), right.toInt(), (bottom - scaledPadding).toInt())
                        }
                        drawable.draw(canvas)
                    }
                }
            }
        } else {
            // The tile block is centered in the full height and width, offset by the top and left
            // padding; textTop is the first row's baseline, raised by fontMetrics.bottom from the
            // tile's bottom edge.
            var top = paddingTop + ((height - tilesY * tileSize).toFloat()/2F)
            var textTop = tileSize + top - availablePaint.fontMetrics.bottom
            // Items fill the tiles row by row, so the item index equals r * tilesX + c.
            var index = 0
            for (r in 0..<tilesY) {
                var left = paddingLeft + ((width - tilesX * tileSize).toFloat()/2F)
                var textMiddle = left + tileSize*0.5F
                for (c in 0..<tilesX) {
                    // Skipping here also skips the index and position updates, so every tile after
                    // the last item stays empty, e.g. the sixth tile when 5 items use a 3x2 grid.
                    if (index >= group.items.size) continue
                    // The 2-pixel inset on each side leaves a 4-pixel gap between neighbouring
                    // tiles.
                    canvas.drawRect(
                        left+2F,
                        top+2F,
                        left + tileSize - 2F,
                        top + tileSize - 2F,
                        backgroundPaint
                    )
                    // Unmarked items keep only their background tile.
                    if (board.board[row][col][index]==1) {
                        if (group.items[index].symbol.startsWith("@") && group.items[index].symbol.length>1) {
                            val resourceId = resources.getIdentifier(group.items[index].symbol, "drawable", "com.draletro.einstein")
                            if (resourceId > 0) {
                                val drawable = ResourcesCompat.getDrawable(resources, resourceId, null)
                                if (drawable != null) {
                                    val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat()
                                    // Same aspect fitting as the single-item case, scaled to one
                                    // tile and anchored at its top-left corner.
                                    if (ratio == 1F) {
                                        drawable.setBounds(left.toInt(), top.toInt(), (left + tileSize).toInt(), (top + tileSize).toInt())
                                    } else if (ratio < 1F) {
                                        val scaledPadding = (tileSize.toFloat() * (1F - ratio)) / 2F
                                        drawable.setBounds((left + scaledPadding).toInt(), top.toInt(), (left - scaledPadding + tileSize).toInt(), (top + tileSize).toInt())
                                    } else {
                                        val scaledPadding = (tileSize.toFloat() * (1F - 1F / ratio)) / 2F
                                        drawable.setBounds(left.toInt(), (top + scaledPadding).toInt(), (left + tileSize).toInt(), (top - scaledPadding + tileSize).toInt())
                                    }
                                    drawable.draw(canvas)
                                }
                            } else {
                                // Only this grid path logs a missing drawable; the single-item
                                // path stays silent.
                                println("Resource needs to be imported: ${group.items[index].symbol}")
                            }
                        } else {
                            availablePaint.color = Settings.foregroundColor
                            canvas.drawText(group.items[index].symbol, textMiddle, textTop, availablePaint)
                        }
                    }
                    left+=tileSize
                    textMiddle+=tileSize
                    index++
                }
                top+=tileSize
                textTop+=tileSize
            }
        }
        borderPaint.color=Settings.cellBorder
        // The stroke is centered on a rectangle inset 1 pixel, so with width 6 part of it falls
        // outside the view and is clipped.
        canvas.drawRect(1F,1F,width-2F,height-2F,borderPaint)
    }

    /**
     * x is the column and y the row, the same order the click handler passes to resetCell.
     */
    override fun handleBoardChange(x: Int, y: Int, possibility: Int, value: Int) {
        if (y == this.row && x == this.col) {
            invalidate()
        }
    }

    override fun handleContradiction(contradiction: Boolean) {
        // no-op
    }

    override fun handleSolution(solved: Boolean) {
        // no-op
    }
}
