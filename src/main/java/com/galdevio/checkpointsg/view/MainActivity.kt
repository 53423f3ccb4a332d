/*
 * Shows a scrolling list of checkpoint images fetched through CheckpointBL, with native ads placed
 * among them, in one column or in two-item rows depending on screen width, plus a banner whose
 * load starts a repeating header icon animation. onCreate wires the views, listeners and
 * connectivity observer. onStart checks connectivity, loads the data and asks for location, and
 * location fixes within 5000 m of either reference point are saved as Parse objects. Reminder
 * setup runs a Parse installation fetch, an anonymous login and a cloud function whose reply
 * either opens a bottom sheet of options, starts a notification permission request that leads to
 * an interstitial, or shows a denial dialog. The layout builders rebuild listImage, which
 * loadImage then fills with bitmaps.
 */
package com.galdevio.checkpointsg.view

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.parse.ParseACL
import com.parse.ParseAnonymousUtils
import com.parse.ParseCloud
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.galdevio.checkpointsg.R
import com.galdevio.checkpointsg.businesslogic.AdMobBL
import com.galdevio.checkpointsg.businesslogic.Box
import com.galdevio.checkpointsg.businesslogic.CheckpointBL
import com.galdevio.checkpointsg.businesslogic.isOnline
import com.galdevio.checkpointsg.util.GlobalDynamicData
import com.galdevio.checkpointsg.util.ImageData

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

/**
 * Implements LocationListener so the activity itself can be passed to requestLocationUpdates and
 * receive fixes in onLocationChanged; the other three listener callbacks are left empty.
 */
class MainActivity : ComponentActivity(), LocationListener {
    /**
     * Assigned only inside getLocation, so onDestroy checks isInitialized before removing updates.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Reference points set in onCreate; onLocationChanged measures each fix against both and saves
     * it only if one of them is within 5000 m.
     */
    private lateinit var woodlands: Location
    private lateinit var tuas: Location
    private lateinit var adView: AdView
    /**
     * Lets the global layout listener load the banner only on its first call, because that
     * listener fires on every layout pass.
     */
    private var initialLayoutComplete = false

    /**
     * Time between header icon ticks. Only two of the four states animate, so the icon tilts once
     * and returns once in every four ticks, 20 seconds in all.
     */
    private val ANIMATION_INTERVAL_IN_MS = 5000L
    private var animationTimer: Timer? = null

    /**
     * Current step of the four-state cycle that iconAnimateState advances on each timer tick.
     */
    private var headerIconState = HeaderIconState.IDLENORMAL
    /**
     * One entry per rendered image item with a non-empty id, holding its row view and, once
     * downloaded, its bitmap in oldImage so a rebuilt layout can show the cached picture at once.
     */
    var listImage = mutableListOf<ImageData>()
    /**
     * Latest boxes from CheckpointBL.getData; both layout builders iterate over it in order.
     */
    private var boxes = listOf<Box>()
    /**
     * Request codes that onRequestPermissionsResult uses to tell the location reply from the
     * notification reply.
     */
    private val locationPermissionCode = 2
    private val notificationPermissionCode = 3
    /**
     * Holds the option of the reminder request in flight, or the Int.MAX_VALUE string when none
     * is. The sentinel is not null, so a null option from the notify button still passes the guard
     * in showRemindersSetup. A second null tap before the reply then matches and is ignored.
     */
    private var lastReminderOptionSelected: String? = Int.MAX_VALUE.toString()
    /**
     * onStart runs on every return to the foreground, and this flag keeps getLocation from asking
     * or registering more than once per activity instance.
     */
    private var askedPermissionBeforeInThisSession = false
    private var imageLoaded = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * setupView must come before setupObserver, because the observer and the global layout
     * listener use the lateinit adView that setupView assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)

        // When an interstitial is dismissed, the reminder flow continues with a null option. This
        // passes the guard because the createReminder callback has already reset
        // lastReminderOptionSelected to the sentinel.
        AdMobBL.shared.init(this)
        AdMobBL.shared.interstitialAdDismissedListener = {
            Log.i("T+CHECKPOINT LOG", "interstitial dismissed detected")
            showRemindersSetup(null)
        }

        setupView()
        setupListener()
        setupObserver()

        // Assigned in onCreate, before onStart can register for location updates, so the points
        // are set before the first onLocationChanged.
        woodlands = Location("woodlands").apply {
            latitude = 1.452842
            longitude = 103.769177
        }

        tuas = Location("tuas").apply {
            latitude = 1.361565
            longitude = 103.618595
        }


    }

    /**
     * Called from onStart. It stores the connectivity result in GlobalDynamicData.isOnline so that
     * the tick observer in setupObserver can later spot a change in either direction.
     */
    private fun tryToLoadData() {
        if (CheckpointBL.shared.isOnline(this)) {
            GlobalDynamicData.isOnline = true
            loadCheckpointData()
            getLocation()
        } else {
            GlobalDynamicData.isOnline = false
            showNoNetworkDialog()
        }
    }


    /**
     * Non-cancelable notice with one OK button; it is shown at start when offline, on a failed
     * reload tap, and when the tick observer sees the connection drop.
     */
    private fun showNoNetworkDialog() {
        AlertDialog.Builder(this)
            .setTitle("Unable to download images at the moment")
            .setMessage("The internet connection appears to be offline")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }

    /**
     * Shown when the createReminder reply carries the title show_permission_denied.
     */
    private fun showNoNotificationsPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("Notifications Disabled in Settings")
            .setMessage("Make sure Checkpoint.sg has the permission to send push notifications")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }

    /**
     * The message is picked when the dialog is built: a retry hint if the device is online,
     * otherwise the offline text.
     */
    private fun showErrorInSetupReminderDialog() {
        AlertDialog.Builder(this)
            .setTitle("Unable to setup reminder at the moment")
            .setMessage(
                if (CheckpointBL.shared.isOnline(this))
                    "Please try again later"
                else
                    "The internet connection appears to be offline"
            )
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }


    /**
     * Every bottom-sheet choice goes back into showRemindersSetup, so the server can answer each
     * choice with a further set of options.
     */
    private fun handleOptionsPressed(optionID: String?) {
        showRemindersSetup(optionID)
    }


    /**
     * Shows server-supplied options in a bottom sheet. Any option whose title is empty is hidden,
     * and a tap on a shown option sends its ID back to the server through handleOptionsPressed.
     * The dismiss button closes the sheet without sending anything.
     */
    private fun showOptions(
        title: String,
        body: String,
        option1Title: String,
        option1ID: String,
        option2Title: String,
        option2ID: String,
        option3Title: String,
        option3ID: String,
        destructiveTitle: String,
        destructiveID: String
    ) {
        val bottomSheetDialog =  BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_options)

        bottomSheetDialog.findViewById<TextView>(R.id.title)?.text = title
        bottomSheetDialog.findViewById<TextView>(R.id.body)?.text = body

        // One listener serves all four option buttons and picks the ID by comparing the clicked
        // view's id.
        val onClickListener = View.OnClickListener {
            if (it.id == R.id.button_option1)
                handleOptionsPressed(option1ID)
            else if (it.id == R.id.button_option2)
                handleOptionsPressed(option2ID)
            else if (it.id == R.id.button_option3)
                handleOptionsPressed(option3ID)
            else if (it.id == R.id.button_destructive)
                handleOptionsPressed(destructiveID)

            // The sheet closes after every tap on these buttons, whichever branch ran.
            bottomSheetDialog.dismiss()
        }

        val button1 = bottomSheetDialog.findViewById<LinearLayout>(R.id.button_option1)
        val button2 = bottomSheetDialog.findViewById<LinearLayout>(R.id.button_option2)
        val button3 = bottomSheetDialog.findViewById<LinearLayout>(R.id.button_option3)
        val destructive = bottomSheetDialog.findViewById<LinearLayout>(R.id.button_destructive)

        button1?.setOnClickListener(onClickListener)
        button2?.setOnClickListener(onClickListener)
        button3?.setOnClickListener(onClickListener)
        destructive?.setOnClickListener(onClickListener)

        val line1 = bottomSheetDialog.findViewById<View>(R.id.line_1)
        val line2 = bottomSheetDialog.findViewById<View>(R.id.line_2)
        val line3 = bottomSheetDialog.findViewById<View>(R.id.line_3)

        val text1 = bottomSheetDialog.findViewById<TextView>(R.id.text_option1)
        val text2 = bottomSheetDialog.findViewById<TextView>(R.id.text_option2)
        val text3 = bottomSheetDialog.findViewById<TextView>(R.id.text_option3)
        val textDestructive = bottomSheetDialog.findViewById<TextView>(R.id.text_destructive)
        text1?.text = option1Title
        text2?.text = option2Title
        text3?.text = option3Title
        textDestructive?.text = destructiveTitle

        // Missing keys in the reply were turned into empty strings. For example, a reply without
        // option1Title hides button_option1 and its divider line_1.
        if (option1Title == "") {
            button1?.visibility = View.GONE
            line1?.visibility = View.GONE
        }

        if (option2Title == "") {
            button2?.visibility = View.GONE
            line2?.visibility = View.GONE
        }

        if (option3Title == "") {
            button3?.visibility = View.GONE
            line3?.visibility = View.GONE
        }

        // The destructive button has no divider of its own, so only the button is hidden.
        if (destructiveTitle == "") {
            destructive?.visibility = View.GONE
        }

        bottomSheetDialog.show()

        // Looked up after show(); clearing the container's background leaves only the inflated
        // layout's own drawing visible.
        val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.background = null

        // This button is outside the shared listener, so it only dismisses and no reminder request
        // is sent.
        val dismissButton = bottomSheetDialog.findViewById<LinearLayout>(R.id.button_dismiss)
        dismissButton?.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

    }

    /**
     * Asks the hasReminder cloud function whether a reminder exists. A true result sets the on
     * icon, and false or null sets the off icon. On an error the current icon is left as it is.
     */
    private fun refreshReminderIcon() {
        ParseCloud.callFunctionInBackground(
            "hasReminder", HashMap<String, String>()
        ) { result: Boolean?, e: com.parse.ParseException? ->
            if (e == null) {
                Log.i("T+CHECKPOINT LOG", "cloud code hasReminder response: $result")
                if (result == true) {
                    Log.i("T+CHECKPOINT LOG", "set notify on icon")
                    findViewById<ImageButton>(R.id.notify_btn).setImageResource(R.drawable.notifiy_on)
                } else {
                    Log.i("T+CHECKPOINT LOG", "set notify off icon")
                    findViewById<ImageButton>(R.id.notify_btn).setImageResource(R.drawable.notifiy_off)
                }
            } else {
                Log.i("T+CHECKPOINT LOG", "error in cloud code response$e")
            }
        }
    }

    /**
     * Runs one reminder step in this order: connectivity check, duplicate guard, installation
     * fetch, anonymous login, then the createReminder cloud call with the installation objectId
     * and the chosen option. Every path that ends the step resets lastReminderOptionSelected to
     * the sentinel, except an exception thrown inside the callbacks.
     */
    private fun showRemindersSetup(optionSelected: String?) {
        // When offline, no request starts, so the guard is reset at once to let the next tap
        // through.
        if (!CheckpointBL.shared.isOnline(this)) {
            Log.i("T+CHECKPOINT LOG", "showRemindersSetup called without internet..")
            showErrorInSetupReminderDialog()
            lastReminderOptionSelected = Int.MAX_VALUE.toString()
            return
        }
        // Drops a repeat of the option already in flight. For example, two quick taps on the
        // notify button both pass null, and the second one returns here.
        if (lastReminderOptionSelected == optionSelected) {
            Log.i("T+CHECKPOINT LOG", "do not keep calling same option $optionSelected")
            return
        } else {
            lastReminderOptionSelected = optionSelected
        }

        // The installation is fetched so that its objectId can go to the cloud function as
        // installationId.
        ParseInstallation.getCurrentInstallation().fetchInBackground<ParseInstallation> { installation, installationException ->
            Log.i("T+CHECKPOINT LOG", "context.lastReminderOptionSelected: $lastReminderOptionSelected")

            // An installation error ends the step: the user sees the error dialog, a stale session
            // is cleared if the error names one, and the guard is reset.
            if (installationException != null) {
                Log.i("T+CHECKPOINT LOG", "error in get current installation!$installationException")
                showErrorInSetupReminderDialog()
                handleParseException(installationException)
                lastReminderOptionSelected = Int.MAX_VALUE.toString()
                return@fetchInBackground
            }

            // The anonymous login gives the cloud call a user session. On a failure, the else
            // branch reports the error and resets the guard.
            ParseAnonymousUtils.logIn { user, loginException ->
                if (loginException == null && user != null) {
                    Log.i("T+CHECKPOINT LOG", "logged in as user: $user")

                    val params = HashMap<String, String?>()
                    params["installationId"] = installation.objectId
                    params["optionSelected"] = optionSelected

                    ParseCloud.callFunctionInBackground(
                        "createReminder", params
                    ) { response: HashMap<String, String?>?, e: com.parse.ParseException? ->
                        // Parse answers an error with a null result.
                        val result = response ?: HashMap()
                        // Reset before the reply is handled, so a choice made in the resulting
                        // bottom sheet, or the call after an interstitial, is not taken for a
                        // duplicate.
                        lastReminderOptionSelected = Int.MAX_VALUE.toString()
                        if (e == null) {
                            Log.i("T+CHECKPOINT LOG", "cloud code response: $result")

                            // Every field defaults to an empty string. An empty option title later
                            // hides that option's button in showOptions.
                            val title = result["title"] ?: ""
                            val body = result["body"] ?: ""
                            val option1Title = result["option1Title"] ?: ""
                            val option1ID = result["option1ID"] ?: ""
                            val option2Title = result["option2Title"] ?: ""
                            val option2ID = result["option2ID"] ?: ""
                            val option3Title = result["option3Title"] ?: ""
                            val option3ID = result["option3ID"] ?: ""
                            val destructiveTitle = result["destructiveTitle"] ?: ""
                            val destructiveID = result["destructiveID"] ?: ""

                            // The title field doubles as a command: two reserved values trigger a
                            // permission request or a denial dialog instead of a sheet.
                            if (title == "get_notifications_permission_then_show_interstitial") {
                                // Leads to handleNotificationsPermissionGranted or
                                // handleNotificationsPermissionDenied, either now or from
                                // onRequestPermissionsResult, and both continue the reminder flow.
                                getNotificationsPermission()
                            } else {
                                if (title == "show_permission_denied") {
                                    showNoNotificationsPermissionDialog()
                                } else {
                                    showOptions(
                                        title,
                                        body,
                                        option1Title,
                                        option1ID,
                                        option2Title,
                                        option2ID,
                                        option3Title,
                                        option3ID,
                                        destructiveTitle,
                                        destructiveID
                                    )
                                }
                            }
                        } else {
                            Log.i("T+CHECKPOINT LOG", "error in cloud code response$e")
                            showErrorInSetupReminderDialog()
                            handleParseException(e)
                        }

                        // The icon is refreshed after every createReminder reply, success or
                        // error, so it follows the server state.
                        refreshReminderIcon()
                    }
                } else {
                    // Reached when there is a login error or a null user.
                    Log.i("T+CHECKPOINT LOG", "error in get annony login!$loginException")
                    showErrorInSetupReminderDialog()
                    handleParseException(loginException!!)
                    lastReminderOptionSelected = Int.MAX_VALUE.toString()
                }
            }
        }
    }

    /**
     * On a non-null result, replaces boxes, rebuilds the grid, then starts image downloads into
     * the freshly built listImage. A null result leaves the current screen as it is.
     */
    private fun loadCheckpointData() {
        CheckpointBL.shared.getData() { result ->
            if (result != null) {
                boxes = result.result
                imageLoaded = 0
                reloadGridColumns()
                loadImage()
            }
        }
    }

    /**
     * Either asks for fine location permission or, if it is already granted, registers for GPS
     * updates. Any exception, such as a SecurityException from the location service, is logged and
     * swallowed.
     */
    private fun getLocation() {
        try {
            // The flag is set before the permission check, so even a denied request is not asked
            // again during this activity instance.
            if (askedPermissionBeforeInThisSession) {
                Log.i("T+CHECKPOINT LOG", "locations asked before. do not ask again")
                return
            }
            askedPermissionBeforeInThisSession = true
            // Assigned before the permission check, so onDestroy sees it initialized on both
            // paths.
            locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.i("T+CHECKPOINT LOG", "no permission. request location permissions")
                // The location branch of onRequestPermissionsResult only logs, and the flag above
                // is already set. Updates therefore start only when a new activity instance runs
                // getLocation with the permission already granted.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    locationPermissionCode
                )
            } else {
                Log.i("T+CHECKPOINT LOG", "has permission. request location updates")
                // GPS fixes no more often than every 5000 ms and only after at least 5 m of
                // movement, delivered to onLocationChanged.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000,
                    5F,
                    this
                )
            }
        } catch (e: Exception) {
            Log.i("T+CHECKPOINT LOG", "Exception caught gracefully in getLocation: $e")
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level, and when it
     * is already granted, the flow goes straight to the granted handler.
     */
    private fun getNotificationsPermission() {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.i("T+CHECKPOINT LOG", "no notifications permission. request permissions")
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        notificationPermissionCode
                    )
                } else {
                    Log.i(
                        "T+CHECKPOINT LOG",
                        "either build version <33 or already has notifications permission."
                    )
                    handleNotificationsPermissionGranted()
                }
            } else {
                Log.i(
                    "T+CHECKPOINT LOG",
                    "either build version <33 or already has notifications permission."
                )
                handleNotificationsPermissionGranted()
            }
        } catch (e: Exception) {
            Log.i("T+CHECKPOINT LOG", "Exception caught gracefully in getNotificationsPermission: $e")
        }
    }

    /**
     * Matches the error text case-insensitively. Logging out clears the stale session so the next
     * ParseAnonymousUtils.logIn starts a new one. Other errors are only logged.
     */
    private fun handleParseException(e: Exception) {
        Log.i("T+CHECKPOINT LOG", "handleParseException! $e")
        if (e.toString().contains("Invalid session token", true)) {
            Log.i("T+CHECKPOINT LOG", "handleParseException! detected invalid session token, logout now")
            ParseUser.logOut()
        }
    }

    /**
     * Shows the interstitial. Its dismissal listener, set in onCreate, then calls
     * showRemindersSetup(null) to continue the reminder flow.
     */
    private fun handleNotificationsPermissionGranted() {
        Log.i("T+CHECKPOINT LOG", "handleNotificationsPermissionGranted, proceed to show interstitial")
        AdMobBL.shared.showInterstitialAd(this)
    }

    /**
     * Sends the option permission_denied to createReminder, so the reply decides what to show,
     * such as the show_permission_denied dialog.
     */
    private fun handleNotificationsPermissionDenied() {
        Log.i("T+CHECKPOINT LOG", "handleNotificationsPermissionDenied")
        showRemindersSetup("permission_denied")
    }

    /**
     * Logs in anonymously for each fix, then saves the fix only when it is within 5000 m of at
     * least one reference point. The ACL is tied to the current user.
     */
    override fun onLocationChanged(location: Location) {
        Log.i(
            "T+CHECKPOINT LOG",
            "onLocationChanged Latitude: " + location.latitude + " , Longitude: " + location.longitude
        )
        ParseAnonymousUtils.logIn { user, e ->
            try {
                if (e == null && user != null) {
                    Log.i("T+CHECKPOINT LOG", "Parse Anonymous login success")

                    // distanceTo returns metres as a Float, which is rounded to the nearest whole
                    // metre.
                    val distanceToWoodlands: Int = location.distanceTo(woodlands).roundToInt()
                    val distanceToTuas: Int = location.distanceTo(tuas).roundToInt()
                    Log.i("T+CHECKPOINT LOG", "distanceToWoodlands $distanceToWoodlands")
                    Log.i("T+CHECKPOINT LOG", "distanceToTuas $distanceToTuas")
                    // A fix is skipped only when both distances exceed 5000. For example, 6000 m
                    // to Tuas and 4000 m to Woodlands is still saved.
                    if (distanceToTuas > 5000 && distanceToWoodlands > 5000) {
                        Log.i("T+CHECKPOINT LOG", "distance too far. not saving location")
                    } else {
                        Log.i("T+CHECKPOINT LOG", "saving location...")
                        val parseLocation = ParseObject("Location")
                        parseLocation.put("latitude", location.latitude)
                        parseLocation.put("longitude", location.longitude)
                        parseLocation.put("speed", location.speed)
                        parseLocation.put("user", user)
                        parseLocation.put("distanceToWoodlands", distanceToWoodlands)
                        parseLocation.put("distanceToTuas", distanceToTuas)
                        parseLocation.put("appBuild", "400000")
                        parseLocation.put("appVersion", "4.0.0")
                        parseLocation.put("platform", "android")
                        // The ACL is built for ParseUser.getCurrentUser(), the user that the
                        // anonymous login just produced.
                        parseLocation.acl = ParseACL(ParseUser.getCurrentUser())
                        parseLocation.saveInBackground { saveException ->
                            if (saveException != null) {
                                Log.i("T+CHECKPOINT LOG", "Location saved failed, exception: $saveException")
                                // A failed save logs out, so the next fix's anonymous login starts
                                // with a fresh session.
                                ParseUser.logOut()
                            } else {
                                Log.i(
                                    "T+CHECKPOINT LOG",
                                    "Location saved successfully " + parseLocation.objectId
                                )
                            }
                        }
                    }
                } else {
                    Log.i("T+CHECKPOINT LOG", "Parse Anonymous login failed, e $e")
                    Log.i("T+CHECKPOINT LOG", "Parse Anonymous login failed, user $user")
                }
            } catch (e: Exception) {
                Log.i("T+CHECKPOINT LOG", "Exception caught gracefully in onLocationChanged: $e")
            }
        }
    }

    /**
     * Dispatches on the request code. Each request in this class asks for a single permission, so
     * the first grant result decides. An empty array, as after a cancelled request, counts as
     * denied.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        Log.i("T+CHECKPOINT LOG", "onRequestPermissionsResult$requestCode")
        if (requestCode == locationPermissionCode) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                Log.i("T+CHECKPOINT LOG", "Location Permission Granted")
            } else {
                Log.i("T+CHECKPOINT LOG", "Location Permission Denied")
            }
        } else if (requestCode == notificationPermissionCode) {
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                Log.i("T+CHECKPOINT LOG", "notifications Permission Granted")
                // A grant here or a denial here both continue the reminder flow that
                // getNotificationsPermission started.
                handleNotificationsPermissionGranted()
            } else {
                Log.i("T+CHECKPOINT LOG", "notifications Permission Denied")
                handleNotificationsPermissionDenied()
            }
        }
    }

    /**
     * Starts one download per listImage entry. On each completion it sets every item's progress
     * bar to the share of downloads finished so far, and it puts the bitmap into the view with the
     * matching id. For example, with 4 entries the first completion sets every bar to 25. The
     * counter is local, so each call counts from zero.
     */
    private fun loadImage() {
        var loadedCount = 0

        listImage.forEach { image ->
            Log.i("T+CHECKPOINT LOG", "load image id " + image.id)
            CheckpointBL.shared.loadImage(image.id, callback = { id, bmp ->
                Log.i("T+CHECKPOINT LOG", "loaded image id $id")
                loadedCount += 1

                listImage.forEach { image ->
                    val view = image.view
                    if (view != null) {
                        val progressBar = view.findViewById<ProgressBar>(R.id.loading_pb)
                        // Float division before truncation: 3 of 4 gives 0.75 × 100 = 75.
                        progressBar.progress = ((loadedCount.toFloat() / listImage.size) * 100).toInt()
                        if (image.id == id) {
                            // Kept so that a later rebuild, for example after rotation, shows this
                            // bitmap at once instead of the loading drawable.
                            image.oldImage = bmp
                            view.findViewById<ImageView>(R.id.cp_img).setImageBitmap(bmp)
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the single-column layout: one row per box, appended to content_container. It then
     * replaces listImage with entries for the new rows.
     */
    private fun createLayout() {
        findViewById<LinearLayout>(R.id.content_container).removeAllViews()

        // Old native ads are cleaned up before new ones are loaded into freshly inflated ad views.
        AdMobBL.shared.cleanOldAds()

        val listImageNew = mutableListOf<ImageData>()

        boxes.forEach {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Boxes flagged replaceByNative become native ad views and get no listImage entry, so
            // loadImage never touches them.
            if (it.replaceByNative == true) {
                val adView = inflater.inflate(R.layout.native_ads_item, null) as NativeAdView
                AdMobBL.shared.loadNativeAds(this, adView)
                findViewById<LinearLayout>(R.id.content_container).addView(adView)
            } else {
                val rowView = inflater.inflate(R.layout.grid_item, null)

                val placeTxt = if (it.title != null && it.title!!.isNotEmpty()) "\u25BC " + it.title else ""
                rowView.findViewById<TextView>(R.id.place_txt).text = placeTxt

                val boxId = it.id ?: ""
                // Searches the previous listImage, which is still the old list at this point, for
                // this id. If that entry already has a bitmap, the new row shows it instead of a
                // blank image.
                val previousImages = listImage.filter { item -> item.id == boxId }

                if (previousImages.isNotEmpty()) {
                    val image = previousImages[0]
                    // A known id with no downloaded bitmap yet shows the loading drawable. An id
                    // with no previous entry keeps whatever grid_item's layout defines.
                    if (image.oldImage == null) {
                       Log.i("T+CHECKPOINT LOG", "putting loading image for image id $boxId")
                       rowView.findViewById<ImageView>(R.id.cp_img).setImageResource(R.drawable.loading)
                    } else {
                        Log.i("T+CHECKPOINT LOG", "putting cached old image for image id $boxId")
                        rowView.findViewById<ImageView>(R.id.cp_img).setImageBitmap(image.oldImage)
                    }
                }

                val link = it.link
                // Only links containing http get a tap handler, which opens them with ACTION_VIEW.
                // Rows without such a link are not clickable.
                if (link != null && link.contains("http")) {
                    rowView.findViewById<ImageView>(R.id.cp_img).setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                }

                findViewById<LinearLayout>(R.id.content_container).addView(rowView)

                // Rows without an id have nothing to download, so they are left out of listImage.
                if (boxId.isNotEmpty()) {
                    // only add to array if need to load image else no need to add
                    val imageData = ImageData()
                    imageData.id = boxId
                    imageData.view = rowView
                    listImageNew.add(imageData)

                    Log.i("T+CHECKPOINT LOG", "adding data $boxId into listImageNew array")
                }
            }
        }

        // Replaced only after the loop, because the loop reads the old list for cached bitmaps.
        this.listImage = mutableListOf<ImageData>()

        listImageNew.forEach { image ->
            this.listImage.add(image)
        }
    }

    /**
     * Builds the two-column layout. Boxes are placed in order into horizontal rows of two, with ad
     * items and image items counted alike, and each child takes half the row width. Cached bitmaps
     * and listImage are handled as in createLayout.
     */
    private fun createLandscapeLayout() {
        findViewById<LinearLayout>(R.id.content_container).removeAllViews()

        AdMobBL.shared.cleanOldAds()

        val listImageNew = mutableListOf<ImageData>()


        var rowView = LinearLayout(this)
        rowView.orientation = LinearLayout.HORIZONTAL
        // weightSum 2 with each child at weight 1 gives each item half the row. A lone last item
        // also takes only half instead of stretching across the row.
        rowView.weightSum = 2f
        var itemsInRow = 0
        boxes.forEach {
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

            if (it.replaceByNative == true) {
                val adView = inflater.inflate(R.layout.native_ads_item, null) as NativeAdView
                AdMobBL.shared.loadNativeAds(this, adView)
                adView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
                rowView.addView(adView)
            } else {
                val gridItem = inflater.inflate(R.layout.grid_item, null)

                val placeTxt = if (it.title != null && it.title!!.isNotEmpty()) "\u25BC " + it.title else ""
                gridItem.findViewById<TextView>(R.id.place_txt).text = placeTxt

                val boxId = it.id ?: ""
                val previousImages = listImage.filter { item -> item.id == boxId }

                if (previousImages.isNotEmpty()) {
                    val image = previousImages[0]
                    if (image.oldImage == null) {
                        gridItem.findViewById<ImageView>(R.id.cp_img).setImageResource(R.drawable.loading)
                    } else {
                        gridItem.findViewById<ImageView>(R.id.cp_img).setImageBitmap(image.oldImage)
                    }
                }

                val link = it.link
                if (link != null && link.contains("http")) {
                    gridItem.findViewById<ImageView>(R.id.cp_img).setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                }

                gridItem.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f
                )
                rowView.addView(gridItem)


                if (boxId.isNotEmpty()) {
                    // only add to array if need to load image else no need to add
                    val imageData = ImageData()
                    imageData.id = boxId
                    imageData.view = gridItem
                    listImageNew.add(imageData)
                }
            }
            // Native ads count toward the row too, so an ad and an image can share a row.
            itemsInRow += 1
            // For example, 5 boxes give rows of 2 and 2 here, and the fifth box is added after the
            // loop as a half-filled row.
            if (itemsInRow == 2) {
                findViewById<LinearLayout>(R.id.content_container).addView(rowView)
                itemsInRow = 0

                rowView = LinearLayout(this)
                rowView.orientation = LinearLayout.HORIZONTAL
                rowView.weightSum = 2f
            }
        }
        // add the last, half-filled row
        if (itemsInRow > 0) {
            findViewById<LinearLayout>(R.id.content_container).addView(rowView)
        }
        this.listImage = mutableListOf<ImageData>()

        Log.i("T+CHECKPOINT LOG", "listImage array reset")
        listImageNew.forEach { image ->
            this.listImage.add(image)
        }
    }

    /**
     * On a configuration change the grid is rebuilt for the new width, then downloads are started
     * again for the rebuilt listImage.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        reloadGridColumns()
        loadImage()
    }

    /**
     * Creates the adaptive banner and places it in its frame. The banner loads later, in the first
     * global layout pass.
     */
    private fun setupView() {
        adView = AdMobBL.shared.getAdaptiveAdView(this, findViewById(R.id.adaptive_ad_frame))
        findViewById<FrameLayout>(R.id.adaptive_ad_frame).addView(adView)
        // Each successful banner load, including reloads when the connection returns, restarts the
        // header icon animation.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                startAnimation()
            }
        }
    }

    /// load 2 grid if screen wider than 640dp and load 1 grid if insufficient width
    private fun reloadGridColumns() {
        imageLoaded = 0
        // The width is in dp. For example, 1080 px at density 2.625 is about 411 dp, which gives
        // one column, while 1600 px at density 2.0 is 800 dp, which gives two.
        if (width > 640) {
            createLandscapeLayout()
        } else {
            createLayout()
        }

        // The reminder icon is refreshed from the server after every rebuild.
        refreshReminderIcon()
    }

    /**
     * Recomputed on every read from the current display metrics, so after rotation it gives the
     * new width in dp.
     */
    private val width: Float
        get() {
            val displayMetrics = resources.displayMetrics
            val dpWidth = displayMetrics.widthPixels / displayMetrics.density
            Log.i("T+CHECKPOINT LOG", "width = $dpWidth")
            return dpWidth
        }

    /**
     * Advances a four-step cycle and animates only on NORMAL, which tilts and shifts the icon, and
     * on REVERSE, which returns it to rest. The two idle steps give a pause of one tick between
     * moves. Each animation lasts 1000 ms, well inside the 5000 ms tick.
     */
    internal fun iconAnimateState(headIcon: View) {
        headerIconState = when (headerIconState) {
            HeaderIconState.IDLENORMAL -> HeaderIconState.NORMAL
            HeaderIconState.NORMAL -> HeaderIconState.IDLEREVERSE
            HeaderIconState.IDLEREVERSE -> HeaderIconState.REVERSE
            HeaderIconState.REVERSE -> HeaderIconState.IDLENORMAL
        }

        if (headerIconState == HeaderIconState.IDLENORMAL || headerIconState == HeaderIconState.IDLEREVERSE) {
            return
        }

        // Pose for NORMAL: rotated 18° counter-clockwise and shifted slightly left and up, in
        // pixels.
        var rotation = -18f
        var translationX = -1.8f
        var translationY = -8f

        // REVERSE animates back to the view's untransformed position.
        if (headerIconState == HeaderIconState.REVERSE) {
            rotation = 0f
            translationX = 0f
            translationY = 0f
        }

        ObjectAnimator.ofPropertyValuesHolder(
            headIcon,
            PropertyValuesHolder.ofFloat(View.ROTATION, rotation),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationX),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY)
        ).apply {
            duration = 1000
        }.start()
    }

    private fun startAnimation() {
        // The TimerTask runs on the timer's own thread, so view access is posted to the UI thread.
        // A banner that loads again replaces the timer, and onDestroy cancels it.
        animationTimer?.cancel()
        // A named, non-daemon timer. The initial delay of 0 makes the first tick run at once,
        // moving IDLENORMAL to NORMAL, so the icon tilts as soon as the banner loads.
        animationTimer = Timer("checkpointTimer", false)
        animationTimer?.scheduleAtFixedRate(
            object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        val headIcon = findViewById<ImageView>(R.id.animated_head_icon)
                        iconAnimateState(headIcon)
                    }
                }
            }, 0L, ANIMATION_INTERVAL_IN_MS
        )
    }

    /**
     * Second step of the rating prompt, reached from the Not Really answer. Sure opens a feedback
     * page, and both buttons close the dialog.
     */
    private fun showRejectedRateDialog() {
        AlertDialog.Builder(this)
            .setTitle("Feedback")
            .setMessage("Would you mind giving us some feedback?")
            .setCancelable(false)
            .setPositiveButton("Sure") { dialog, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/example.page")))
                dialog.cancel()
            }
            .setNegativeButton("No Thanks") { dialog, _ ->
                dialog.cancel()
            }
            .create()
            .show()
    }

    /**
     * Wires the header buttons: reload, reminders, help page, rating prompt and an external page.
     */
    private fun setupListener() {
        // A reload when online fetches data and rebuilds the grid, but it does not change
        // GlobalDynamicData.isOnline. That flag is managed by onStart and the tick observer.
        findViewById<ImageButton>(R.id.reload_btn).setOnClickListener {
            if (CheckpointBL.shared.isOnline(this)) {
                loadCheckpointData()
            } else {
                showNoNetworkDialog()
            }
        }

        findViewById<ImageButton>(R.id.facebook_btn).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/example.page")))
        }

        // Starts the reminder flow with a null option, which the server treats as the first step.
        findViewById<ImageButton>(R.id.notify_btn).setOnClickListener {
            showRemindersSetup(null)
        }

        findViewById<ImageButton>(R.id.info_btn).setOnClickListener {
            // The base path ends in a question mark, and each parameter is appended with an
            // ampersand. The version and build values are fixed strings, so that check always adds
            // them.
            var path = "http://www.app.example/faq?"

            try {
                val appVersion = "4.0.0"

                if (appVersion != "") {
                    path += "&appVersion=" + appVersion + "&appBuild=" + 400000
                }

                // installationId is added only when the current installation has an objectId. Any
                // exception while building the path is logged, and the page still opens with what
                // was built.
                if (ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().objectId != null) {
                    path += ("&installationId=" + ParseInstallation.getCurrentInstallation().objectId);
                }
            }catch(error: Exception){
                Log.i("T+CHECKPOINT LOG", "error getting version" + error);
            }

            Log.i("T+CHECKPOINT LOG", "open faq path: $path");

            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(path)))
        }

        // Two-step rating prompt. Yes opens the app's store page through the market scheme. Not
        // Really opens showRejectedRateDialog.
        findViewById<ImageButton>(R.id.feedback_btn).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("Enjoy Using Checkpoint.SG?")
                .setCancelable(false)
                .setPositiveButton("Yes") { dialog, _ ->
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.galdevio.checkpointsg")
                        )
                    )
                    dialog.cancel()
                }
                .setNegativeButton("Not Really") { dialog, _ ->
                    showRejectedRateDialog()
                    dialog.cancel()
                }
                .create()
                .show()
        }
    }

    /**
     * Reacts to each tick only when connectivity differs from the stored
     * GlobalDynamicData.isOnline flag. Going offline shows the no-network dialog. Coming back
     * online reloads the banner and the checkpoint data. The observer is tied to this activity's
     * lifecycle.
     */
    private fun setupObserver() {
        GlobalDynamicData.tickStatus.observe(this, { tick ->
            if (GlobalDynamicData.isOnline) {
                if (!CheckpointBL.shared.isOnline(this)) {
                    showNoNetworkDialog()
                    GlobalDynamicData.isOnline = false
                }
            } else {
                // Reloading the banner here triggers onAdLoaded again, which restarts the icon
                // animation timer.
                if (CheckpointBL.shared.isOnline(this)) {
                    AdMobBL.shared.loadBanner(adView)
                    loadCheckpointData()
                    GlobalDynamicData.isOnline = true
                }
            }
        })

        val view: View = findViewById<FrameLayout>(R.id.adaptive_ad_frame)
        // The banner is first loaded once its frame has been laid out. The flag stops later layout
        // passes from loading it again.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            if (initialLayoutComplete) {
                return@addOnGlobalLayoutListener
            }

            initialLayoutComplete = true

            AdMobBL.shared.loadBanner(adView)
        }
    }

    /**
     * The banner is paused before super.onPause and resumed after super.onResume, so it only runs
     * while the activity is in the foreground.
     */
    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    /**
     * Runs on every start. Data is reloaded each time, but location is asked for only once per
     * activity instance.
     */
    override fun onStart() {
        super.onStart()

        tryToLoadData()

        // Refreshes the current installation in the background. Only success is logged, and a
        // failure is ignored.
        ParseInstallation.getCurrentInstallation().fetchInBackground<ParseInstallation> { _, installationException ->
            if (installationException == null) {
                Log.i("T+CHECKPOINT LOG", "installation successfully fetched on resume")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}

    /**
     * Releases the banner, native ads, animation timer and location updates before calling
     * super.onDestroy().
     */
    override fun onDestroy() {
        adView.destroy()
        AdMobBL.shared.cleanOldAds()
        animationTimer?.cancel()
        if (::locationManager.isInitialized) locationManager.removeUpdates(this)
        super.onDestroy()
        // Every destruction removes the camera pictures kept in the app's files (see
        // CheckpointBL.checkFileExist) and the cache directory, after super.onDestroy(). Other
        // files, such as Parse's, stay.
        filesDir.listFiles { file -> file.extension == "jpg" }?.forEach { it.delete() }
        cacheDir.deleteRecursively()
    }
}
