// Stand-in for Firebase Analytics' Kotlin API, which no registry here serves: the members that the app
// calls; nothing is collected or sent.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
