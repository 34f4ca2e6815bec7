package com.draletro.einstein.data

/**
 * A width and height, in points for PDF pages.
 */
class Dimension(val width: Int, val height: Int)
