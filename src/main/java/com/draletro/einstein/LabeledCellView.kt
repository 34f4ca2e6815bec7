/*
 * Renders one square cell of a comparison-puzzle board in a role chosen by CellType: a tappable
 * mark grid, a row or column of item labels, a random picture, or a plain cell. initialize turns
 * the given row and column into board coordinates and attaches the touch or click handler for the
 * role. onMeasure fixes the cell and tile sizes and the text sizes, and onDraw sends drawing to
 * the routine for the role. Taps on a selector grid change the shared ComparisonBoard and its undo
 * history, then redraw. The board-taking constructor must run before measuring, because onMeasure
 * and the drawing code read board.
 */
package com.draletro.einstein

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import com.draletro.einstein.board.ComparisonBoard

class LabeledCellView : View {
    enum class CellType {
        HorizontalLabel,
        VerticalLabel,
        SelectorGrid,
        Fascinator,
        EmptyCell,
        StatusCell
    }

    /**
     * Shared puzzle state, set only by initialize; selector taps change it and drawing reads it.
     */
    private lateinit var board: ComparisonBoard

    private var cellType: CellType = CellType.EmptyCell
    /**
     * First index into board.board, picking which grid of marks this cell shows and edits.
     */
    private var possibility: Int = 0
    /**
     * Board coordinates after translation in initialize; -1 for roles with no board position.
     */
    private var row: Int = 0
    private var col: Int = 0

    /**
     * Set in onMeasure and read by the selector touch handler to decide whether to open the
     * enlarged dialog.
     */
    private var tooSmall: Boolean = false

    /**
     * Side of the square view in pixels; tileSize is that divided by grid.width, e.g. 300 / 5 =
     * 60.
     */
    private var cellSize: Float = 0F
    private var tileSize: Float = 0F

    private lateinit var labelPaint: TextPaint
    private lateinit var tilePaint: TextPaint
    private lateinit var borderPaint: Paint

    init {
        labelPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.RIGHT
            color = Color.WHITE
        }

        tilePaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.CENTER
            color = Color.BLACK
        }

        borderPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.BLACK
            strokeWidth = 6f
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, board: ComparisonBoard, row: Int, col: Int, possibility: Int, cellType: CellType, isDialog: Boolean = false) : super(context) {
        initialize(board, row, col, possibility, cellType, isDialog)
    }

    private fun initialize(board: ComparisonBoard, row: Int, col: Int, possibility: Int, cellType: CellType, isDialog: Boolean) {
        this.board = board
        this.cellType = cellType
        this.possibility = possibility

        when (cellType) {
            CellType.HorizontalLabel -> {
                this.row = row - 1
                this.col = -1
            }
            CellType.VerticalLabel -> {
                // Counts from the far end, e.g. grid.height 4 and col 1 give row 3.
                this.row = board.grid.height - col
                this.col = -1
            }
            CellType.SelectorGrid -> {
                this.row = row - 1
                // Same mirroring as the vertical labels, e.g. grid.height 4 and col 2 give col 2.
                this.col = board.grid.height - col

                setOnTouchListener { _, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        // Tile indices come from the touch position, e.g. tileSize 60 and y 130
                        // give mrow 2.
                        val mrow = (motionEvent.y / tileSize).toInt()
                        val mcol = (motionEvent.x / tileSize).toInt()

                        // Cells too small to tap precisely open an enlarged copy in a dialog
                        if (!isDialog && Settings.useDialog && tooSmall) {
                            // The dialog copy receives the translated row and col, and isDialog
                            // keeps that copy from opening another dialog.
                            LabeledCellFragment(board, this.row, this.col, possibility).apply {
                                show((this@LabeledCellView.context as GameActivity).supportFragmentManager, TAG)
                            }
                            invalidate()
                        } else if (board.board[possibility][mrow][mcol] == 2) {
                            board.removeUndo(mcol, mrow, possibility)
                            board.replay()
                        } else {
                            board.toggle(this.col, this.row, mcol, mrow)
                            // The value is read back after toggle, so the undo event records the
                            // new state of the tile.
                            board.addUndoEvent("set", mcol, mrow, this.possibility, board.board[this.possibility][mrow][mcol])
                        }

                        performClick()
                        playSoundEffect(SoundEffectConstants.CLICK)
                        invalidate()
                    }

                    // Returning true consumes every event of the gesture, including the ones that
                    // are not ACTION_DOWN.
                    true
                }
            }
            CellType.StatusCell -> {
                this.row = -1
                this.col = -1

                setOnTouchListener { _, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        performClick()
                        playSoundEffect(SoundEffectConstants.CLICK)
                        invalidate()
                    }

                    true
                }
            }
            CellType.EmptyCell,
            CellType.Fascinator -> {
                this.row = -1
                this.col = -1

                // Both of these roles show board.overview in a dialog when clicked.
                setOnClickListener {
                    AlertDialog.Builder(context)
                        .setTitle("Description")
                        .setMessage(board.overview)
                        .setPositiveButton(android.R.string.ok) { _, _ ->

                        }
                        .show()
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        // The smaller side is used for both, so the view stays square, e.g. 400 by 300 gives 300.
        val chosenDimension =
            if (widthSize < heightSize)
                widthSize
            else
                heightSize

        cellSize = chosenDimension.toFloat()
        tileSize = cellSize / board.grid.width

        // Marks drawn at 80% of a tile count as too small below 28 px, i.e. tileSize under 35; 300
        // / 10 = 30 gives 24, so true.
        tooSmall = tileSize * .8f < 28f

        tilePaint.textSize = tileSize * .8f
        labelPaint.textSize = tileSize * .6f

        println("LabeledCellView.onMeasure() -> $tileSize")

        setMeasuredDimension(cellSize.toInt(), cellSize.toInt())
    }

    override fun onDraw(canvas: Canvas?) {
        // tileSize stays 0 until the first measure, so nothing is drawn before then.
        if (canvas == null || tileSize.toInt() == 0)
            return

        setBackgroundColor(Color.DKGRAY)

        when (cellType) {
            CellType.SelectorGrid -> drawSelectorGrid(canvas)
            CellType.Fascinator -> drawFascinator(canvas)
            CellType.EmptyCell -> drawEmptyCell(canvas)
            CellType.VerticalLabel -> drawVerticalLabel(canvas)
            CellType.HorizontalLabel -> drawHorizontalLabel(canvas)
            CellType.StatusCell -> drawStatusCell(canvas)
        }

        // strokeWidth is reset here because drawSelectorGrid leaves it at 1 for its grid lines.
        if (cellType != CellType.EmptyCell) {
            borderPaint.strokeWidth = 6f
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), borderPaint)
        }
    }

    private fun drawSelectorGrid(canvas: Canvas?) {
        setBackgroundColor(Color.WHITE)

        // Each pass draws one horizontal and one vertical line at the same offset, from one tile
        // in up to width times tileSize, which is the far edge.
        var linePos = tileSize
        // Text baseline of the first row: the tile's bottom minus the font's descent, so glyphs
        // stay inside the tile.
        var pos = paddingTop + tileSize - tilePaint.fontMetrics.bottom

        for (i in 0 until board.grid.width) {
            // Starts at the tile centre because tilePaint is centre-aligned.
            var x = tileSize/2

            for (j in 0 until board.grid.width) {
                // Any value other than 1 or 2 leaves the tile blank.
                when (board.board[possibility][i][j]) {
                    1 -> {
                        tilePaint.color = Color.RED
                        canvas?.drawText("✘", x, pos, tilePaint)
                    }
                    2 -> {
                        tilePaint.color = Color.GREEN
                        canvas?.drawText("✔", x, pos, tilePaint)
                    }
                }

                x += tileSize
            }

            pos += tileSize

            borderPaint.strokeWidth = 1f

            canvas?.drawLine(paddingLeft.toFloat(), linePos, width.toFloat() - paddingRight, linePos, borderPaint)
            canvas?.drawLine(linePos, paddingTop.toFloat(), linePos, height.toFloat() - paddingBottom, borderPaint)

            linePos += tileSize
        }
    }

    // Draws a randomly chosen drawable resource of the app
    private fun drawFascinator(canvas: Canvas?) {
        // Reflection over R.drawable yields every drawable id, and a new one is picked on each
        // draw, so the picture can change with every redraw.
        val drawables = R.drawable::class.java.fields

        val ids = drawables.map { it.getInt(null) }

        ResourcesCompat.getDrawable(resources, ids.random(), null)?.let { drawable ->
            canvas?.let {
                drawable.bounds = Rect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
                drawable.draw(it)
            }
        }
    }

    private fun drawEmptyCell(canvas: Canvas?) {
        setBackgroundColor(Color.DKGRAY)
    }

    private fun drawVerticalLabel(canvas: Canvas?) {
        // Rotates about the centre so labels read upward; the rotation back at the end restores
        // the canvas for the border.
        canvas?.rotate(-90f, width / 2.toFloat(), height / 2.toFloat())
        labelPaint.textAlign = Paint.Align.LEFT

        // Rows outside the grid, such as -1, draw no labels.
        if (row >= 0 && row < board.grid.height) {
            // One group per row and one item name per tile, so group.items needs at least
            // grid.width entries.
            val group = board.grid.groups[row]

            val x = (paddingLeft + 4).toFloat()
            var y = tileSize - labelPaint.fontMetrics.bottom

            for (i in 0 until board.grid.width) {
                scaleText(canvas, group.items[i].name, x, y)

                y += tileSize
            }
        }

        canvas?.rotate(90f, width / 2.toFloat(), height / 2.toFloat())
    }

    private fun drawHorizontalLabel(canvas: Canvas?) {
        labelPaint.textAlign = Paint.Align.RIGHT

        if (row >= 0 && row < board.grid.height) {
            val group = board.grid.groups[row]

            // Right-aligned text ends 4 px from the right edge.
            val x = cellSize - paddingRight - 4
            var y = tileSize - labelPaint.fontMetrics.bottom

            for (i in 0 until board.grid.width) {
                scaleText(canvas, group.items[i].name, x, y)

                y += tileSize
            }
        }
    }

    // Shrinks the label text until it fits the cell, draws it, then restores the text size
    private fun scaleText(canvas: Canvas?, text: String, sx: Float, sy: Float) {
        val newRect = Rect()
        // labelPaint is shared by every label, so the size is restored after each shrink.
        val tempSize = labelPaint.textSize

        labelPaint.getTextBounds(text, 0, text.length, newRect)

        // Shrinks by 2 per step until the text is no wider than the cell.
        while (newRect.width() > cellSize){
            labelPaint.textSize = labelPaint.textSize - 2
            labelPaint.getTextBounds(text, 0, text.length, newRect)
        }

        canvas?.drawText(text, sx, sy, labelPaint)

        labelPaint.textSize = tempSize
    }

    private fun drawStatusCell(canvas: Canvas?) {
        setBackgroundColor(Color.DKGRAY)
    }
}
