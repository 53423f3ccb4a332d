// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: the real SDK's signatures
// for the members that the app calls; ads "load" at once, with no network, on the main thread.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * This does nothing, unlike the real SDK, which starts its setup.
     */
    @JvmStatic
    fun initialize(context: Context) {}
}
