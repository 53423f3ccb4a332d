/*
 * Gives the Robolectric tests the device state and timing the app expects. setOnline rewrites the
 * active network's capabilities, and launch resets shared LiveData before building MainActivity.
 * waitUntil polls a condition while draining the main looper. parseServer calls the backend
 * directly with the master key for setup and checks, and the alert helpers read and press
 * Robolectric's latest dialog.
 */
package com.galdevio.checkpointsg

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import org.robolectric.RuntimeEnvironment
import com.galdevio.checkpointsg.util.GlobalDynamicData
import com.galdevio.checkpointsg.view.MainActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part: the device's network, and the main looper run until the app's answers arrive. */
object TestSupport {

    fun setOnline(online: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // A new capabilities object starts without INTERNET, so leaving it out makes the active
        // network read as offline.
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    fun launch(online: Boolean): ActivityController<MainActivity> {
        // One activity a run watches the app's connectivity, as in the app.
        GlobalDynamicData.tickStatus = MutableLiveData()
        // isOnline starts true on every launch, so a value left from an earlier test cannot carry
        // over.
        GlobalDynamicData.isOnline = true
        setOnline(online)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Clears the intents the launch started, so tests reading nextStartedActivity see only the
        // results of their own clicks.
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller
    }

    fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            // Idles the main looper, then sleeps 20 ms so background threads such as OkHttp calls
            // and timers can post more work.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The condition is checked once more, so a result arriving at the deadline still passes; a
        // failure names what was awaited.
        assertTrue("timed out waiting for $what", condition())
    }

    /** A call to the Parse backend stand-in with its master key, as the server's own console would make. */
    fun parseServer(path: String, method: String = "GET"): JsonObject {
        val app = RuntimeEnvironment.getApplication()
        val request = Request.Builder().url(app.getString(R.string.parse_server_url) + path)
            .header("X-Parse-Application-Id", app.getString(R.string.parse_app_id))
            .header("X-Parse-Master-Key", "checkpointsg-master-key")
            .method(method, if (method == "GET") null else RequestBody.create(null, ByteArray(0)))
            .build()
        // use closes the response. A missing body or JSON that is not an object throws and fails
        // the test.
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    fun latestAlert() = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Presses a button of the latest alert, whose click is handled through the main looper. */
    fun press(button: Int) {
        latestAlert()!!.getButton(button).performClick()
        // The looper is idled once so the click's handler runs before the caller reads the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when there is no AlertDialog or it has no title.
     */
    fun latestAlertTitle() = latestAlert()?.let { shadowOf(it).title?.toString() }
}
