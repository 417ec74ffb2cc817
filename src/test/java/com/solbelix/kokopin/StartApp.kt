package com.solbelix.kokopin

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as a user would, location allowed, and prints what the first screen shows. */
@RunWith(AndroidJUnit4::class)
class StartApp : ScreenTest() {
    @Test
    fun start() {
        see("ここをピン")
        println(compose.onRoot().printToString(Int.MAX_VALUE))
    }
}
