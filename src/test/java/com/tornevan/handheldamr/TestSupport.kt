package com.tornevan.handheldamr

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.stubs.server.CollectionServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.nio.file.Files

/**
 * Starts the collection-server stand-in with a fresh state for each test, points the app at it
 * (amr.server), puts the device on Wi-Fi and forgets whoever a test before logged in.
 */
class ServerRule : ExternalResource() {
    lateinit var server: CollectionServer

    override fun before() {
        server = CollectionServer(File("stubs/server/data"), Files.createTempDirectory("amr-state").toFile())
        System.setProperty("amr.server", server.start())
        User.logout()
        User.removeToken()
        User.removeTaskId()
        Logger.setSender(null)
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    override fun after() {
        server.stop()
        System.clearProperty("amr.server")
    }
}

/** Runs the main looper while background threads work, until [condition] holds. */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** The message of the alert dialog shown last, or null. */
fun latestAlertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

/** The fragment shown in the activity's view_container. */
fun FragmentActivity.shownFragment(): Fragment? = supportFragmentManager.findFragmentById(R.id.view_container)
