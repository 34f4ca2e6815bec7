/*
 * Draws a single Hint as a horizontal strip of square tiles, with one tile per item, followed by
 * an operator tile when the hint has an operator after that item, and by a distance tile for
 * AtHint hints. onMeasure picks the tile size from the height and hint.cellsNeeded(), and onDraw
 * lays the tiles left to right at that size. Tapping the view toggles hint.enabled and redraws it,
 * which switches the strip between full and faint opacity.
 */
package com.draletro.einstein

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.draletro.einstein.hint.Hint
import com.draletro.einstein.hint.HintType

class HintView : View {
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
    }

    /**
     * Set in onMeasure and read by onDraw, so drawing relies on a measure pass having run first.
     */
    private var tileSize: Int =0
    /**
     * Only initialize assigns this, and both onMeasure and onDraw read it.
     */
    private lateinit var hint: Hint
    private val backgroundPaint = Paint().apply {
        this.style = Paint.Style.FILL
        this.color = Color.BLACK
    }
    private val linePaint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.color = Color.RED
        this.strokeWidth = 6.0f
    }
    private val operatorText = TextPaint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
    }

    /**
     * The only constructor that supplies a Hint and installs the tap handler.
     */
    constructor(context: Context, hint: Hint) : super(context) {
        initialize(hint)
    }

    private fun initialize(hint: Hint) {
        this.hint = hint
        this.setOnClickListener() {
            this.hint.enabled = !this.hint.enabled
            this.invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The default height is 48 scaled pixels, and the parent's height wins when it is exact or
        // tighter.
        var myHeight = (48 * resources.displayMetrics.scaledDensity).toInt()
        val hParMode = MeasureSpec.getMode(heightMeasureSpec)
        val hParSize = MeasureSpec.getSize(heightMeasureSpec)
        if (hParMode == MeasureSpec.EXACTLY || (hParMode == MeasureSpec.AT_MOST && hParSize < myHeight)) {
            myHeight = hParSize
        }
        // The preferred width is one square per cell: for example, a height of 144 with 3 cells
        // prefers 432.
        val preferredWidth = myHeight * this.hint.cellsNeeded()
        val wParMode = MeasureSpec.getMode(widthMeasureSpec)
        val wParSize = MeasureSpec.getSize(widthMeasureSpec)
        // AT_MOST takes the smaller of preferred and offered, EXACTLY takes the offer, and
        // UNSPECIFIED takes preferred; so 432 preferred against an AT_MOST of 400 gives 400.
        val myWidth = if (wParMode == MeasureSpec.AT_MOST) (if (preferredWidth >= wParSize) wParSize else preferredWidth) else if (wParMode == MeasureSpec.EXACTLY) wParSize else preferredWidth
        // Continuing that example, 400 / 3 gives a tile of 133, and the tile is capped at the
        // height so it stays square inside the view.
        tileSize = myWidth / this.hint.cellsNeeded()
        if (myHeight < tileSize) {
            tileSize = myHeight
        }
        operatorText.textSize = tileSize * 0.8f
        this.setMeasuredDimension(myWidth, myHeight)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return
        alpha = if (hint.enabled) 1.0f else 0.1f
        var left = this.paddingLeft.toFloat()
        // Centres the tile row vertically when the measured height exceeds the tile.
        var top = (height-tileSize)/2.0f
        var index = 0
        // position counts the cells drawn so far, used to find the operator that follows an item
        var position = 0
        for (item in hint.items) {
            val group = item.group
            if (group != null) {
                val grid = group.grid
                if (grid != null) {
                    // The tile colour comes from the group's position in its grid; items without a
                    // group or grid fall back to white.
                    index = grid.indexOf(group)
                    backgroundPaint.color = Settings.getBackgroundColor(index)
                } else
                    backgroundPaint.color = Color.WHITE
            } else {
                backgroundPaint.color = Color.WHITE
            }
            canvas.drawRect(left, top, left + tileSize, top + tileSize, backgroundPaint)
            var hasSymbol = false
            // A symbol starting with "@" is looked up as a drawable by name, and any other symbol
            // is drawn as centred text.
            if (item.symbol.startsWith("@") && item.symbol.length>1){
                val id = resources.getIdentifier(item.symbol, "drawable", "com.draletro.einstein")
                if (id > 0) {
                    val icon = ResourcesCompat.getDrawable(resources, id, null)
                    if (icon != null) {
                        // Keeps the icon's aspect ratio inside the square: a 0.5 ratio on a 100 px
                        // tile gives a delta of 25, so the icon is 50 wide; a ratio of 2 gives a
                        // delta of 25 top and bottom, so it is 50 high.
                        val scale = icon.intrinsicWidth.toFloat() / icon.intrinsicHeight.toFloat()
                        if (scale == 1.0f) {
                            icon.bounds = Rect(left.toInt(), top.toInt(), (tileSize + left).toInt(), (tileSize + top).toInt())
                        } else if (scale < 1.0f) {
                            val delta = (1.0f - scale) * tileSize / 2.0f
                            icon.bounds = Rect((left + delta).toInt(), top.toInt(), (left - delta + tileSize).toInt(), (tileSize + top).toInt())
                        } else {
                            val delta = (1.0f - 1.0f / scale) * tileSize / 2.0f
                            icon.bounds = Rect(left.toInt(), (top + delta).toInt(), (tileSize + left).toInt(), (top - delta + tileSize).toInt())
                        }
                        icon.draw(canvas)
                    }
                }
            }else {
                operatorText.color = Settings.foregroundColor
                // The baseline sits fontMetrics.bottom above the tile's lower edge so descenders
                // stay inside the tile.
                canvas.drawText(item.symbol, left + tileSize / 2.0f, top + tileSize - operatorText.fontMetrics.bottom, operatorText)
            }
            var nextIndex = position +1
            // Items and operators share one index sequence: the operator after the item at
            // position p is looked up at p + 1.
            val operator = hint.operatorAt(nextIndex)
            var symbol = ""
            when (operator) {
                "equal" -> {
                    hasSymbol = true
                    symbol = "↕"
                }
                "beside" -> {
                    hasSymbol = true
                    symbol = "↔"
                }
                "left of" -> {
                    hasSymbol = true
                    symbol = "←"
                }
                "at" -> {
                    hasSymbol = true
                    symbol = "@"
                }
                "or" ->{
                    hasSymbol = true
                    symbol = "?"
                }
                "n-left of" -> {
                    hasSymbol = true
                    symbol = "…"
                }
                "separator" -> {
                    hasSymbol = true
                    symbol = ":"
                }
                else -> {
                    // Unknown operator names are drawn as their own text; null means no operator
                    // tile.
                    hasSymbol = operator != null
                    symbol = operator ?: ""
                }
            }
            if (hasSymbol) {
                left += tileSize
                backgroundPaint.color = Settings.operatorBackground
                canvas.drawRect(left, top, left + tileSize, top + tileSize, backgroundPaint)
                operatorText.color = Settings.operatorForeground
                canvas.drawText(symbol, left + tileSize / 2.0f, top + tileSize - operatorText.fontMetrics.bottom, operatorText)
                // With an operator tile drawn, the cross-out below uses mark colour 0 instead of
                // the item's group colour.
                index = 0
            } else {
                // No operator tile was drawn, so the index advances by one slot only.
                nextIndex = position
            }
            // For negated hints this crosses out the operator tile when one was drawn, otherwise
            // the item tile when nextIndex is 1.
            if (nextIndex == 1 || hasSymbol) {
                if (hint.not) {
                    linePaint.color = Settings.getMarkThrough(index)
                    canvas.drawLine(left, top, left + tileSize, top + tileSize, linePaint)
                    canvas.drawLine(left + tileSize, top, left, top + tileSize, linePaint)
                }
            }
            if (hint.hintType == HintType.AtHint){
                nextIndex++
                val number = (hint.distance+1).toString()
                left += tileSize
                // The distance tile reuses whatever fill colour backgroundPaint was left with by
                // the item or operator tile, and shows distance + 1.
                canvas.drawRect(left, top, left + tileSize, top + tileSize, backgroundPaint)
                canvas.drawText(number, left + tileSize / 2.0f, top + tileSize - operatorText.fontMetrics.bottom, operatorText)
            }
            // Trace: item A at 0 with an operator gives position 2; item B at 2 without one gives
            // position 3.
            position = nextIndex + 1
            left += tileSize
        }
        linePaint.color = Settings.cellBorder
        // The border is stroked with linePaint's 6 px width around the padded area.
        canvas.drawRect(this.paddingLeft.toFloat(), this.paddingTop.toFloat(), width.toFloat() - this.paddingRight, height.toFloat() - this.paddingBottom, linePaint)
    }
}
