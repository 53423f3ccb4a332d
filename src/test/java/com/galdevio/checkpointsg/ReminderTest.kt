/*
 * Tests the reminder flow, the location upload and the FAQ installation id against a running Parse
 * server reached over HTTP. Before each test, the PermissionAsked and Reminder classes are purged
 * and fine location is granted, so earlier tests leave no trace. Each test then launches
 * MainActivity through TestSupport. The notification permission is answered by calling
 * onRequestPermissionsResult directly. Results are read from the bottom sheet's title or fetched
 * from the server's REST API with the master key.
 */
package com.galdevio.checkpointsg

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.ImageButton
import android.widget.TextView
import com.galdevio.checkpointsg.view.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.parse.ParseInstallation
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

/** The reminder, the location report and the FAQ link's installationId, through MainActivity with the Parse backend stand-in running. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @Before
    fun forgetRemindersAndAllowLocation() {
        // The master-key purge endpoint empties a whole class, so a reminder or recorded
        // permission question from an earlier run cannot change the bell's starting state.
        TestSupport.parseServer("purge/PermissionAsked", "DELETE")
        TestSupport.parseServer("purge/Reminder", "DELETE")
        // The start's location request stays open otherwise, and Android answers a second request,
        // the notifications one, at once with an empty result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun sheetTitle() =
        (ShadowDialog.getLatestDialog() as? BottomSheetDialog)?.findViewById<TextView>(R.id.title)?.text?.toString()

    private fun bell(activity: MainActivity) = activity.findViewById<ImageButton>(R.id.notify_btn)

    /**
     * Compares the resource id the drawable was created from, which tells the on icon from the off
     * icon.
     */
    private fun bellIcon(activity: MainActivity) = shadowOf(bell(activity).drawable).createdFromResId

    private val permission = Manifest.permission.POST_NOTIFICATIONS

    private fun awaitNotificationPermissionRequest(activity: MainActivity) =
        TestSupport.waitUntil("the permission request") {
            // Matches any request that includes the notification permission, since the location
            // request may have come first.
            shadowOf(activity).lastRequestedPermission?.requestedPermissions?.contains(permission) == true
        }

    private fun answerNotificationPermission(activity: MainActivity, grant: Boolean) {
        awaitNotificationPermissionRequest(activity)
        // Granting on the shadow application as well keeps later permission checks in line with
        // the result delivered below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Request code 3 must match the code the activity used for the notification request, or
        // the activity will not treat this as its answer.
        activity.onRequestPermissionsResult(3, arrayOf(permission), intArrayOf(result))
    }

    private fun tapInSheet(id: Int, nextTitle: String) {
        // Clicks in the latest dialog, then waits for the title of the sheet that follows.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(id).performClick()
        TestSupport.waitUntil(nextTitle) { sheetTitle() == nextTitle }
    }

    @Test
    fun grantedPermissionLeadsToTheOptionsAndAReminderTurnsTheBellOnUntilCancelled() {
        val activity = TestSupport.launch(online = true).get()
        bell(activity).performClick()
        answerNotificationPermission(activity, grant = true)
        TestSupport.waitUntil("the options sheet") { sheetTitle() == "Queue reminder" }
        assertEquals("In 30 minutes", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_option1).text)

        tapInSheet(R.id.button_option1, "Reminder set")
        // The icon changes only after the reminder's server round trip, hence the wait.
        TestSupport.waitUntil("the bell on") { bellIcon(activity) == R.drawable.notifiy_on }

        bell(activity).performClick()
        // On the second tap, the test expects a non-empty cancel text, which marks an existing
        // reminder.
        TestSupport.waitUntil("the options with a cancel") {
            sheetTitle() == "Queue reminder" && ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_destructive).text.isNotEmpty()
        }
        tapInSheet(R.id.button_destructive, "Reminder cancelled")
        TestSupport.waitUntil("the bell off") { bellIcon(activity) == R.drawable.notifiy_off }
    }

    @Test
    fun deniedPermissionShowsNotificationsDisabled() {
        val activity = TestSupport.launch(online = true).get()
        bell(activity).performClick()
        answerNotificationPermission(activity, grant = false)
        TestSupport.waitUntil("the disabled dialog") { TestSupport.latestAlertTitle() == "Notifications Disabled in Settings" }
    }

    @Test
    fun anInvalidSessionShowsTheSetupErrorAndLogsOut() {
        val activity = TestSupport.launch(online = true).get()
        bell(activity).performClick()
        awaitNotificationPermissionRequest(activity)
        // Deleting every session on the server invalidates the current user's token, so the app's
        // next server call fails.
        for (session in TestSupport.parseServer("sessions").getAsJsonArray("results")) {
            TestSupport.parseServer("sessions/" + session.asJsonObject.get("objectId").asString, "DELETE")
        }
        bell(activity).performClick()
        TestSupport.waitUntil("the setup error") { TestSupport.latestAlertTitle() == "Unable to setup reminder at the moment" }
        assertNull(ParseUser.getCurrentUser())
    }

    @Test
    fun bellWhileOfflineShowsTheSetupError() {
        val activity = TestSupport.launch(online = false).get()
        bell(activity).performClick()
        // Offline, the alert appears synchronously on the tap, with no waiting.
        assertEquals("Unable to setup reminder at the moment", TestSupport.latestAlertTitle())
    }

    @Test
    fun aFixNearWoodlandsSavesOneUserOnlyRowAndAFarFixNone() {
        val controller = TestSupport.launch(online = true)
        val activity = controller.get()
        val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))
        // elapsedRealtimeNanos follows time, at 1,000,000 ns per ms, so the fix's clock readings
        // agree.
        fun fix(latitude: Double, longitude: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            elapsedRealtimeNanos = time * 1000000
        }
        fun rowsAt(latitude: Double) = TestSupport.parseServer(
            "classes/Location?where=" + URLEncoder.encode("{\"latitude\":$latitude}", "UTF-8")
        ).getAsJsonArray("results")

        val now = System.currentTimeMillis()
        val before = ParseUser.getCurrentUser()?.objectId
        // This first fix is the far one and must save no row.
        locationManager.simulateLocation(fix(1.3521, 103.8198, now))
        // Each fix logs in anonymously as a new user.
        TestSupport.waitUntil("the far fix's login") { ParseUser.getCurrentUser()?.objectId.let { it != null && it != before } }
        // The app asks for fixes at least 5 s apart.
        locationManager.simulateLocation(fix(1.4501, 103.7702, now + 10000))
        // Only the near fix at latitude 1.4501 is saved; the far one must still have 0 rows.
        TestSupport.waitUntil("the saved row") { rowsAt(1.4501).size() == 1 }
        assertEquals(0, rowsAt(1.3521).size())

        val row = rowsAt(1.4501)[0].asJsonObject
        assertEquals(ParseUser.getCurrentUser().objectId, row.getAsJsonObject("user").get("objectId").asString)
        // The ACL's only key is the user's id, so the row has no public read or write entry.
        assertEquals(setOf(ParseUser.getCurrentUser().objectId), row.getAsJsonObject("ACL").keySet())
        assertEquals("android", row.get("platform").asString)

        controller.pause().stop().destroy()
        // After destroy, the activity no longer receives GPS updates.
        assertFalse(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity))
    }

    @Test
    fun afterStartTheFaqLinkCarriesTheInstallationId() {
        val activity = TestSupport.launch(online = false).get()
        // Offline here only means the shadow network lacks INTERNET. The installation still
        // reaches the server, which assigns the objectId this test waits for.
        TestSupport.waitUntil("the installation") { ParseInstallation.getCurrentInstallation().objectId != null }
        activity.findViewById<ImageButton>(R.id.info_btn).performClick()
        val id = ParseInstallation.getCurrentInstallation().objectId
        assertEquals(true, shadowOf(activity).nextStartedActivity.dataString!!.endsWith("&installationId=$id"))
    }
}
