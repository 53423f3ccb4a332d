// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: only the
// members that the app calls, doing the work through OkHttp and Gson and answering on the main thread.
package com.androidnetworking.common

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.BitmapRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

class ANRequest private constructor(private val request: Request) {

    class GetRequestBuilder(private val url: String) {
        private val request = Request.Builder().url(url)

        fun doNotCacheResponse(): GetRequestBuilder {
            request.cacheControl(okhttp3.CacheControl.FORCE_NETWORK)
            return this
        }

        fun build() = ANRequest(request.build())
    }

    fun <T> getAsObject(objectClass: Class<T>, listener: ParsedRequestListener<T>) =
        execute({ Gson().fromJson(it.charStream(), objectClass) }, listener::onResponse, listener::onError)

    fun getAsBitmap(listener: BitmapRequestListener) =
        execute({ BitmapFactory.decodeStream(it.byteStream()) }, listener::onResponse, listener::onError)

    /** An HTTP error, a failed call or a body that does not parse answers onError. */
    private fun <T> execute(parse: (ResponseBody) -> T?, onResponse: (T) -> Unit, onError: (ANError) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = answer { onError(ANError(e)) }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    response.use {
                        // A non-2xx reply reaches onError with its code only in the cause's
                        // message, whereas the library sets the error code and body on ANError.
                        if (!it.isSuccessful) throw IOException("HTTP " + it.code())
                        parse(it.body()!!) ?: throw IOException("unreadable body")
                    }
                } catch (e: Exception) {
                    return answer { onError(ANError(e)) }
                }
                answer { onResponse(result) }
            }
        })
    }

    private fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private val client = OkHttpClient()
    }
}
