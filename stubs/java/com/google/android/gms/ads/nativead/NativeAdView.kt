// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the real SDK's signatures
// for the members that the app calls; ads "load" at once, with no network, on the main thread.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    private var nativeAd: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        // This only stores the ad, while the real SDK also binds it to this view.
        this.nativeAd = nativeAd
    }

    fun destroy() {}
}
