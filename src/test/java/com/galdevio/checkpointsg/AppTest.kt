package com.galdevio.checkpointsg

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun startsOfflineWithTheOfflineDialog() {
        TestSupport.launch(online = false)
        TestSupport.waitUntil("the offline dialog") { TestSupport.latestAlertTitle() != null }
        assertEquals("Unable to download images at the moment", TestSupport.latestAlertTitle())
    }
}
