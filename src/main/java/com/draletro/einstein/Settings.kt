/*
 * Holds process-wide mutable flags and the current color style, and derives each board color from
 * that style at read time. Changing colorStyle therefore takes effect on the next getter call. The
 * values live only in memory and are not persisted here.
 */
package com.draletro.einstein

import android.graphics.Color

// This object will act as a global storage place for values we want to have accessible everywhere.
object Settings {
    var allowUnsolvable: Boolean = false
    var preventUI: Boolean = false

    val admobAppId = "YOUR_ADMOB_APP_ID"
    val bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID"
    val interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

    var showTextHints = true
    var playSounds = true
    var showAds = true
    var colorStyle = "Rainbow"
    var useDialog = true

    fun getBackgroundColor(row: Int): Int {
        // Rainbow gives each row from 0 to 8 its own color and any other row white; for example,
        // row 3 is green. Dark uses dark gray and every other style light gray for all rows.
        return if (colorStyle == "Rainbow") {
            when (row) {
                0 -> Color.MAGENTA
                1 -> Color.CYAN
                2 -> Color.RED
                3 -> Color.GREEN
                4 -> Color.YELLOW
                5 -> Color.BLUE
                6 -> Color.DKGRAY
                7 -> Color.LTGRAY
                8 -> Color.BLACK
                else -> Color.WHITE
            }
        } else if (colorStyle == "Dark") {
            Color.DKGRAY
        } else {
            Color.LTGRAY
        }
    }

    val foregroundColor: Int get() {
        return if (colorStyle == "Dark") Color.WHITE else Color.BLACK
    }

    fun getMarkThrough(row: Int): Int {
        // Row 2 is red under Rainbow, so its mark-through switches to black to stay visible; every
        // other case is red.
        return if ((colorStyle == "Rainbow") && (row == 2)) {
            Color.BLACK
        } else {
            Color.RED
        }
    }

    val hintPanelBackground: Int get() {
        return if (colorStyle == "Dark") {
            Color.BLACK
        } else {
            Color.DKGRAY
        }
    }

    val cellBorder: Int get() {
        return if (colorStyle == "Dark") Color.LTGRAY else Color.BLACK
    }

    val operatorBackground: Int get() {
        return Color.BLACK
    }

    val operatorForeground: Int get() {
        return Color.WHITE
    }
}
