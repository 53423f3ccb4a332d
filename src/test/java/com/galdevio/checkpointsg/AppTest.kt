/*
 * Checks two behaviours: a launch while offline ends in the offline alert, and AdMobBL's dismissal
 * listener runs at once without an interstitial but only after idling once one was loaded and
 * shown.
 */
package com.galdevio.checkpointsg

import android.app.Activity
import android.os.Looper
import com.galdevio.checkpointsg.businesslogic.AdMobBL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsOfflineWithTheOfflineDialog() {
        TestSupport.launch(online = false)
        TestSupport.waitUntil("the offline dialog") { TestSupport.latestAlertTitle() != null }
        assertEquals("Unable to download images at the moment", TestSupport.latestAlertTitle())
    }

    @Test
    fun theDismissedListenerRunsAtOnceWithoutAnInterstitialElseOnItsDismissal() {
        // A plain Activity is enough, since AdMobBL needs only a context and an activity to show
        // on.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adMob = AdMobBL()
        var dismissals = 0
        adMob.interstitialAdDismissedListener = { dismissals++ }
        // init has not run yet, so no ad is loaded and the listener runs synchronously.
        adMob.showInterstitialAd(activity)
        assertEquals(1, dismissals)

        adMob.init(activity)
        shadowOf(Looper.getMainLooper()).idle()
        adMob.showInterstitialAd(activity)
        // The show does not call the listener synchronously; the count reaches 2 only after the
        // main looper is idled.
        assertEquals(1, dismissals)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, dismissals)
        // The dismissal loaded the next one.
        adMob.showInterstitialAd(activity)
        // The count stays at 2 because a loaded ad was shown instead of the listener running at
        // once. That ad's dismissal waits on the looper.
        assertEquals(2, dismissals)
    }
}
