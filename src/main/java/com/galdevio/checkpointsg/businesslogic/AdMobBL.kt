/*
 * Wraps the Google Mobile Ads SDK behind one shared instance. init starts the SDK and loads a
 * single interstitial, which showInterstitialAd uses up. The next interstitial loads only when the
 * shown one is dismissed. Banners are sized to their frame in dp and loaded as a separate step.
 * Native ads fill a given NativeAdView and are recorded in GlobalDynamicData.allCurrentNativeAd,
 * so that cleanOldAds can destroy them all together later.
 */
package com.galdevio.checkpointsg.businesslogic

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import android.widget.TextView
import com.galdevio.checkpointsg.R
import com.galdevio.checkpointsg.util.Constant
import com.galdevio.checkpointsg.util.GlobalDynamicData
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdView

class AdMobBL {

    companion object {
        val shared = AdMobBL()
    }

    /**
     * Runs once for each showInterstitialAd call: at once when no ad is loaded, otherwise when the
     * shown ad is dismissed.
     */
    var interstitialAdDismissedListener: (() -> Unit)? = null
    /**
     * Holds at most one loaded ad. Only a successful load sets it, and showing clears it, so the
     * same ad is never shown twice.
     */
    private var interstitialAd: InterstitialAd? = null

    fun init(context: Context) {
        // init must run first: showInterstitialAd has nothing to show until the load started here
        // succeeds.
        MobileAds.initialize(context)
        loadInterstitialAd(context)
    }

    private fun loadInterstitialAd(context: Context) {
        // A failed load leaves interstitialAd as it was, because only onAdLoaded is handled.
        InterstitialAd.load(context, Constant.INTERSTITIAL_AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    this@AdMobBL.interstitialAd = interstitialAd
                }
            })
    }

    /*
        Without a loaded interstitial the listener runs at once, so whatever waits for the
        dismissal goes on.
     */
    fun showInterstitialAd(activity: Activity) {
        val ad = interstitialAd
        if (ad == null) {
            Log.i("T+CHECKPOINT LOG", "no interstitial ready")
            interstitialAdDismissedListener?.invoke()
            return
        }
        // Cleared before showing, so a second call while the ad is up finds no ad and runs the
        // listener at once.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAdDismissedListener?.invoke()
                // The next ad starts loading only after this dismissal, using the activity as the
                // context.
                loadInterstitialAd(activity)
            }
        }
        ad.show(activity)
    }

    fun getAdaptiveAdView(activity: Activity, frame: FrameLayout): AdView {
        val metrics = activity.resources.displayMetrics
        // The frame's width in dp, or the screen's while the frame is not laid out yet.
        val widthPixels = if (frame.width > 0) frame.width else metrics.widthPixels
        val adView = AdView(activity)
        adView.adUnitId = Constant.ADAPTIVE_AD_UNIT_ID
        // Dividing pixels by density gives dp, the unit the adaptive size expects. For example,
        // 1080 px at density 2.625 gives 411.4, and toInt makes it 411 dp.
        adView.setAdSize(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (widthPixels / metrics.density).toInt())
        )
        // The view comes back unloaded and not yet in any layout; loadBanner requests its ad.
        return adView
    }

    fun loadBanner(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadNativeAds(context: Context, nativeAdView: NativeAdView) {
        AdLoader.Builder(context, Constant.NATIVE_AD_UNIT_ID)
            .forNativeAd { nativeAd ->
                GlobalDynamicData.allCurrentNativeAd.add(nativeAd)
                val headline = nativeAdView.findViewById<TextView>(R.id.ad_headline)
                headline.text = nativeAd.headline
                // The headline view is registered as an asset before setNativeAd binds the ad to
                // the asset views.
                nativeAdView.headlineView = headline
                nativeAdView.setNativeAd(nativeAd)
            }
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun cleanOldAds() {
        // Destroying each ad releases it, and clear then drops the references, so a later call
        // does not destroy them again.
        GlobalDynamicData.allCurrentNativeAd.forEach { it.destroy() }
        GlobalDynamicData.allCurrentNativeAd.clear()
    }
}
