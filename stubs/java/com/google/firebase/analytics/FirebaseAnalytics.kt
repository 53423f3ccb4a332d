// Stand-in for Firebase Analytics' Kotlin API, which no registry here serves: the members that the app
// calls; nothing is collected or sent.
package com.google.firebase.analytics

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = false

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    internal companion object {
        val instance = FirebaseAnalytics()
    }
}
