/*
 * Holds the ad unit identifiers used when requesting interstitial, native and adaptive ads.
 */
package com.galdevio.checkpointsg.util

object Constant {
    const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000002"
    const val NATIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000003"
    const val ADAPTIVE_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000001"
}
