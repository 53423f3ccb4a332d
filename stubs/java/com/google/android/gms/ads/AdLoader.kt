// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the real SDK's signatures
// for the members that the app calls; ads "load" at once, with no network, on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?) {

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            this.listener = listener
            return this
        }

        fun build() = AdLoader(listener)
    }

    fun loadAd(adRequest: AdRequest) {
        // Posts one fixed ad for every request, unlike the SDK, which fetches an ad over the
        // network and can fail.
        Handler(Looper.getMainLooper()).post { listener?.onNativeAdLoaded(NativeAd("Test native ad")) }
    }
}
