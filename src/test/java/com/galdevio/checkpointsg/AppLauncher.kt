/*
 * Runs the whole app as a JUnit test under Robolectric and prints a text view of the checkpoint
 * list once every picture has arrived.
 */
package com.galdevio.checkpointsg

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: README's run command. Does the host's part (the manifest's Application, a network with internet,
 * MainActivity launched, its looper run until the pictures arrive), then prints one look at the screen.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        val activity = TestSupport.launch(online = true).get()
        // Waits up to a minute instead of the default 20 s. It also requires a non-empty list,
        // because all() on an empty list is true.
        TestSupport.waitUntil("the pictures", 60000) {
            activity.listImage.isNotEmpty() && activity.listImage.all { it.oldImage != null }
        }
        val rows = activity.findViewById<LinearLayout>(R.id.content_container)
        println("Checkpoint.SG, ${rows.childCount} rows:")
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            // Native ad rows carry only a headline, so the picture lookup is skipped for them.
            if (row is NativeAdView) {
                println("  [native ad] " + row.findViewById<TextView>(R.id.ad_headline).text)
                continue
            }
            val bitmap = (row.findViewById<ImageView>(R.id.cp_img).drawable as? BitmapDrawable)?.bitmap
            val picture = when {
                bitmap == null -> "no picture"
                // A bitmap counts as shown only when it is the very object that this row's
                // listImage entry holds. Any other bitmap prints as loading.
                activity.listImage.any { it.view === row && it.oldImage === bitmap } -> "picture shows (${bitmap.width}x${bitmap.height})"
                else -> "loading"
            }
            println("  \"" + row.findViewById<TextView>(R.id.place_txt).text + "\": " + picture)
        }
    }
}
