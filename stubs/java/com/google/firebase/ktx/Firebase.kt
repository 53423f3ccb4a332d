// Stand-in for Firebase Analytics' Kotlin API, which no registry here serves: the members that the app
// calls; nothing is collected or sent.
package com.google.firebase.ktx

object Firebase
