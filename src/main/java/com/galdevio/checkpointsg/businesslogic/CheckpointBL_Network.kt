/*
 * Reports whether the active network advertises internet capability, as an extension on
 * CheckpointBL. No active network, missing capabilities or any exception all give false.
 */
package com.galdevio.checkpointsg.businesslogic

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

fun CheckpointBL.isOnline(context: Context): Boolean {
    return try {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } catch (e: Exception) {
        false
    }

}
