// Stand-in for the ad SDK (com.google.android.gms.ads), which no registry serves: only the members
// the game calls. No ad network is reached; banners show as a plain labelled box.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    /** Nothing to set up here, so the listener is told at once. */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

/** A banner: a grey box labelled "Ad" once an ad is loaded. */
class AdView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    var isPaused = false
        private set

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
