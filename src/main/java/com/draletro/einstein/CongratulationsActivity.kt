/*
 * Shows the end-of-game result passed in the intent and returns to MainActivity, optionally
 * through an interstitial ad. A success extra equal to "false" shows a loss message and plays one
 * sound; any other value, including none, shows the message extra and plays a fanfare. When
 * Settings.showAds is set, an ad is requested at creation and either tap target tries to show it.
 * After the ad closes or fails, showInterstitialAd calls itself again, so that second call takes
 * the branch that opens MainActivity.
 */
package com.draletro.einstein

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.draletro.einstein.data.SoundHelper

class CongratulationsActivity : AppCompatActivity() {
    /**
     * Set only by the load callback and cleared once the ad is shown or fails; null also means the
     * load has not finished, so a tap before then goes straight back.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_congratulations)
        MobileAds.initialize(this) {}
        loadAd()
        val congratulationsTextView = findViewById<TextView>(R.id.congratulationsTextView)
        val congratulationsImageView = findViewById<ImageView>(R.id.congratulationsImage)
        val messageTextView = findViewById<TextView>(R.id.messageTextView)
        val continueButton = findViewById<Button>(R.id.continueButton)
        val success = intent.extras?.getString("success")
        println("Received $success")
        // Only the exact string "false" counts as a loss; on a win the title and image keep their
        // layout values.
        if (success == "false") {
            congratulationsTextView.text = "You didn't win."
            congratulationsImageView.setImageResource(R.drawable.emoji_u1f577)
            messageTextView.text = "Try again!"
            SoundHelper.playWopWop(this)
        } else {
            val message = intent.extras?.getString("message")
            println("Received $message")
            messageTextView.text = message
            SoundHelper.playFanfare(this)
        }
        congratulationsImageView.setOnClickListener {
            if (Settings.showAds) {
                showInterstitialAd()
            } else {
                val intent = Intent(applicationContext, MainActivity::class.java)
                // NEW_TASK with CLEAR_TOP brings back an existing MainActivity in the task by
                // finishing the activities above it, this one included.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        continueButton.setOnClickListener {
            if (Settings.showAds) {
                showInterstitialAd()
            } else {
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
    }

    private fun loadAd() {
        if (Settings.showAds) {
            val adRequest = AdRequest.Builder().build()
            // Loading runs asynchronously, so interstitialAd stays null until onAdLoaded runs.
            InterstitialAd.load(this, Settings.interstitialAdUnitId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            })
        }
    }

    /**
     * Shows the loaded ad if there is one and otherwise navigates. The callbacks null the ad
     * before calling back in, so that second call always reaches the navigation branch;
     * onAdShowedFullScreenContent only clears the reference and leaves navigation to the
     * dismissal.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null && Settings.showAds) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    println("Ad dismissed")
                    interstitialAd = null
                    showInterstitialAd()
                }
                // If showing fails, the ad is dropped and this call goes to MainActivity as well.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    println("Ad failed to show.")
                    interstitialAd = null
                    showInterstitialAd()
                }
                override fun onAdShowedFullScreenContent() {
                    println("Ad shown.  Clearing object.")
                    interstitialAd = null
                }
            }
            interstitialAd?.show(this)
        } else {
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
    }
}
