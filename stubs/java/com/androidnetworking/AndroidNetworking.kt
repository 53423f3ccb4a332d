// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: only the
// members that the app calls, doing the work through OkHttp and Gson and answering on the main thread.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {
    @JvmStatic
    fun get(url: String) = ANRequest.GetRequestBuilder(url)
}
