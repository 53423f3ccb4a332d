/*
 * Drives MainActivity through Robolectric against the test data and the stub libraries, checking
 * what the user sees and which intents start. Each test launches through TestSupport, which resets
 * the shared tick LiveData and sets the network state. TestSupport then polls the main looper
 * until the asynchronous picture and ad loads arrive. The expected layout is six rows: four with
 * pictures at 0, 1, 3 and 5, a native ad at 2, and a box without an id at 4.
 */
package com.galdevio.checkpointsg

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galdevio.checkpointsg.businesslogic.CheckpointBL
import com.galdevio.checkpointsg.util.GlobalDynamicData
import com.galdevio.checkpointsg.view.MainActivity
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The camera grid, the buttons, the banner and the lifecycle, through MainActivity with the camera API stand-in (stubs/camera). */
@RunWith(RobolectricTestRunner::class)
class CameraTest {

    private fun rows(activity: MainActivity) = activity.findViewById<LinearLayout>(R.id.content_container)

    /**
     * Four is the number of rows with pictures (0, 1, 3 and 5), and every one of them must hold a
     * bitmap.
     */
    private fun picturesArrived(activity: MainActivity) =
        activity.listImage.size == 4 && activity.listImage.all { it.oldImage != null }

    /**
     * Null when the image view has no drawable or one that is not a BitmapDrawable.
     */
    private fun picture(row: View) = (row.findViewById<ImageView>(R.id.cp_img).drawable as? BitmapDrawable)?.bitmap

    /**
     * Online by default, since pictures arrive only over the network.
     */
    private fun loaded(online: Boolean = true): MainActivity {
        val activity = TestSupport.launch(online).get()
        TestSupport.waitUntil("the pictures") { picturesArrived(activity) }
        return activity
    }

    @Test
    fun gridFillsAndEveryPictureArrives() {
        val activity = loaded()
        val rows = rows(activity)
        assertEquals(6, rows.childCount)
        assertEquals("\u25BC Woodlands Causeway (Towards Johor)", rows.getChildAt(0).findViewById<TextView>(R.id.place_txt).text)
        val nativeAd = rows.getChildAt(2) as NativeAdView
        // The native headline is set by a posted callback, so it is awaited separately from the
        // pictures.
        TestSupport.waitUntil("the native ad") { nativeAd.findViewById<TextView>(R.id.ad_headline).text.isNotEmpty() }
        // The box without an id loads no picture; every picture's bar counts all loads.
        assertNull(rows.getChildAt(4).findViewById<ImageView>(R.id.cp_img).drawable)
        for (i in listOf(0, 1, 3, 5)) {
            assertEquals(100, rows.getChildAt(i).findViewById<ProgressBar>(R.id.loading_pb).progress)
            // assertSame proves the row shows the exact bitmap that listImage holds, not an equal
            // one.
            assertSame(activity.listImage.single { it.view === rows.getChildAt(i) }.oldImage, picture(rows.getChildAt(i)))
        }
    }

    @Test
    fun reloadOfflineShowsTheDialogAndOnlineFillsTheGrid() {
        val activity = TestSupport.launch(online = false).get()
        // Counting first makes the assertion below about this click alone, whatever dialogs the
        // launch showed.
        val dialogs = ShadowDialog.getShownDialogs().size
        activity.findViewById<ImageButton>(R.id.reload_btn).performClick()
        // The alert appears synchronously on the click, with no looper idling.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        assertEquals("Unable to download images at the moment", TestSupport.latestAlertTitle())

        // Only the shadow network changes here; the next reload click picks up the new state.
        TestSupport.setOnline(true)
        activity.findViewById<ImageButton>(R.id.reload_btn).performClick()
        TestSupport.waitUntil("the pictures") { picturesArrived(activity) }
    }

    @Test
    fun tappingALinkedPictureOpensItsLink() {
        val activity = loaded()
        // Tapping row 1 starts nothing, while row 0 opens its link with ACTION_VIEW.
        rows(activity).getChildAt(1).findViewById<ImageView>(R.id.cp_img).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        rows(activity).getChildAt(0).findViewById<ImageView>(R.id.cp_img).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.example.com/woodlands", intent.dataString)
    }

    @Test
    fun aWideScreenGetsTwoColumnsKeepingThePictures() {
        val controller = TestSupport.launch(online = true)
        val activity = controller.get()
        TestSupport.waitUntil("the pictures") { picturesArrived(activity) }
        val first = picture(rows(activity).getChildAt(0))

        // The wider qualifiers and the new configuration passed to the controller make the same
        // activity lay out the six rows as three pairs.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp")
        controller.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        val rows = rows(activity)
        assertEquals(3, rows.childCount)
        val pair = rows.getChildAt(0) as ViewGroup
        assertEquals(2, pair.childCount)
        // The left picture of the first pair is the same bitmap object, so the layout change
        // reuses bitmaps that were already loaded.
        assertSame(first, picture(pair.getChildAt(0)))
        TestSupport.waitUntil("the pictures again") { picturesArrived(activity) }
    }

    @Test
    fun theTickShowsTheDialogOnceWhenOfflineAndReloadsWhenBack() {
        val activity = loaded()
        val dialogs = ShadowDialog.getShownDialogs().size
        TestSupport.setOnline(false)
        // Setting value on the main thread notifies the activity's observer synchronously, as a
        // tick from the application's timer would once delivered.
        GlobalDynamicData.tickStatus.value = 1L
        GlobalDynamicData.tickStatus.value = 2L
        // Two offline ticks add only one dialog, so the alert follows the change to offline, not
        // every tick.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)

        // Keeps the old list reference. The wait below needs a different list object, which shows
        // that a reload replaced the list.
        val before = activity.listImage
        TestSupport.setOnline(true)
        GlobalDynamicData.tickStatus.value = 3L
        TestSupport.waitUntil("the reload") { activity.listImage !== before && picturesArrived(activity) }
    }

    @Test
    fun theBannerStartsTheHeaderIconAndItsCycle() {
        // Lists live threads with the name checkpointTimer, the name this test expects for the
        // animation timer.
        fun animationTimers() = Thread.getAllStackTraces().keys.filter { it.name == "checkpointTimer" }.toSet()
        // Subtracts timers already alive from earlier tests in the same JVM, so only this launch's
        // timers count.
        val earlierTimers = animationTimers()
        val controller = TestSupport.launch(online = false)
        val activity = controller.get()
        val icon = activity.findViewById<ImageView>(R.id.animated_head_icon)
        TestSupport.waitUntil("the tilt") {
            // Advancing the looper clock in 100 ms steps runs the posted animation steps until the
            // icon reaches -18 degrees.
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
            icon.rotation == -18f
        }
        // Coming back online loads the banner again. Its timer replaces the first, and destroying ends it.
        TestSupport.setOnline(true)
        GlobalDynamicData.tickStatus.value = 1L
        shadowOf(activity.mainLooper).idle()
        controller.pause().stop().destroy()
        TestSupport.waitUntil("the timers' end") { (animationTimers() - earlierTimers).isEmpty() }

        // iconAnimateState alone, on an activity without a banner: tilt, hold, back, rest.
        val quiet = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val view = View(quiet)
        // Each call moves the cycle one step. Idling 1100 ms after each call lets any delayed
        // rotation finish before the value is read.
        val rotations = (1..4).map {
            quiet.iconAnimateState(view)
            shadowOf(quiet.mainLooper).idleFor(Duration.ofMillis(1100))
            view.rotation
        }
        assertEquals(listOf(-18f, -18f, 0f, 0f), rotations)
    }

    @Test
    fun facebookFaqAndFeedbackButtons() {
        val activity = TestSupport.launch(online = false).get()
        val shadow = shadowOf(activity)
        activity.findViewById<ImageButton>(R.id.facebook_btn).performClick()
        assertEquals("https://facebook.com/example.page", shadow.nextStartedActivity.dataString)
        activity.findViewById<ImageButton>(R.id.info_btn).performClick()
        // The FAQ URL begins with the version name and code. startsWith ignores the installationId
        // suffix that ReminderTest checks.
        assertTrue(shadow.nextStartedActivity.dataString!!.startsWith("http://www.app.example/faq?&appVersion=4.0.0&appBuild=400000"))

        activity.findViewById<ImageButton>(R.id.feedback_btn).performClick()
        // The positive button on the first feedback alert opens the store page.
        TestSupport.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.galdevio.checkpointsg", shadow.nextStartedActivity.dataString)

        activity.findViewById<ImageButton>(R.id.feedback_btn).performClick()
        // The negative button leads to a second alert titled Feedback, whose positive button opens
        // the page's message link.
        TestSupport.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Feedback", TestSupport.latestAlertTitle())
        TestSupport.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("https://m.me/example.page", shadow.nextStartedActivity.dataString)
    }

    @Test
    fun destroyingTheActivityClearsThePicturesAndAdsButKeepsParsesFiles() {
        val controller = TestSupport.launch(online = true)
        TestSupport.waitUntil("the native ad") { GlobalDynamicData.allCurrentNativeAd.isNotEmpty() }
        val file = File(controller.get().filesDir, "woodlands-causeway.jpg").apply { writeText("x") }
        // A file in filesDir named after a box id is what checkFileExist finds, as the first
        // element of its result shows.
        assertTrue(CheckpointBL.shared.checkFileExist(controller.get(), "woodlands-causeway").first)
        // Where Parse keeps its push history.
        val pushState = File(controller.get().filesDir, "com.parse/push").apply { parentFile!!.mkdirs(); writeText("{}") }
        controller.pause().stop().destroy()
        // Destroying removes the picture files but keeps Parse's files under com.parse, so the
        // cleanup does not wipe all of filesDir.
        assertFalse(file.exists())
        assertTrue(pushState.exists())
        assertTrue(GlobalDynamicData.allCurrentNativeAd.isEmpty())
    }

    @Test
    fun defaultDataIsThirtyEmptyBoxes() {
        val boxes = CheckpointBL.shared.getDefaultData()
        assertEquals(30, boxes.size)
        assertTrue(boxes.all { it.id == null && it.title == null })
    }
}
