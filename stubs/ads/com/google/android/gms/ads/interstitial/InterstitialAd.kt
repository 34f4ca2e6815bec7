// Stand-in for the ad SDK's interstitial (see ../Ads.kt): a blank ad that reports itself shown,
// then dismissed, so the caller's own callbacks run.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        callback?.onAdShowedFullScreenContent()
        callback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            callback.onAdLoaded(InterstitialAd())
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
