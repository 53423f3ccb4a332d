// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: only the
// members that the app calls, doing the work through OkHttp and Gson and answering on the main thread.
package com.androidnetworking.interfaces

import android.graphics.Bitmap
import com.androidnetworking.error.ANError

interface ParsedRequestListener<T> {
    fun onResponse(response: T)
    fun onError(anError: ANError)
}

interface BitmapRequestListener {
    fun onResponse(response: Bitmap)
    fun onError(anError: ANError)
}
