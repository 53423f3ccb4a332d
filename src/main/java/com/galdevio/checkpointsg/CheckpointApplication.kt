/*
 * Configures Parse from string resources when the process starts, before any activity can use it.
 * It then starts a daemon timer that posts the current time to GlobalDynamicData.tickStatus at
 * once and every 3 s after that.
 */
package com.galdevio.checkpointsg

import android.app.Application
import com.galdevio.checkpointsg.util.GlobalDynamicData
import com.parse.Parse
import kotlin.concurrent.timer

class CheckpointApplication : Application() {

    private val TICK_INTERVAL_IN_MS = 3000L

    override fun onCreate() {
        super.onCreate()

        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build()
        )

        // MainActivity's connectivity watch runs on each tick.
        timer("tickStatus", true, 0L, TICK_INTERVAL_IN_MS) {
            // postValue is used because the timer runs on its own thread. LiveData hands the value
            // to observers on the main thread, and posts made between two deliveries can merge
            // into one.
            GlobalDynamicData.tickStatus.postValue(System.currentTimeMillis())
        }
    }
}
