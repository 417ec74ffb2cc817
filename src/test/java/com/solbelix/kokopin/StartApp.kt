package com.solbelix.kokopin

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as a user would, location allowed, and prints what the screen shows (every window). */
@RunWith(AndroidJUnit4::class)
class StartApp : ScreenTest() {
    @Test
    fun start() {
        see("ここをピン")
        Thread.sleep(500) // the update check at start answers from its own thread
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
