/*
 * Checks the app's first step: with nobody logged in, as ServerRule leaves things, SplashActivity
 * starts WorkerLoginActivity.
 */
package com.tornevan.handheldamr

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun splashSendsNobodyToWorkerLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The intent SplashActivity started during setup, which this call consumes.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(WorkerLoginActivity::class.java.name, next.component!!.className)
    }
}
