/*
 * Process-wide mutable state: the cached signing secret, an observable tick value, the online flag
 * and lists of loaded native ads.
 */
package com.galdevio.checkpointsg.util

import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.nativead.NativeAd

object GlobalDynamicData {
    var secret: String = ""
    var tickStatus: MutableLiveData<Long> = MutableLiveData()
    var isOnline: Boolean = true

    var listNativeAdsLoaded: MutableList<Int> = mutableListOf()
    var allCurrentNativeAd: MutableList<NativeAd> = mutableListOf()
}
