package com.tornevan.handheldamr

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.stubs.server.CollectionServer
import com.tornevan.handheldamr.uploader.UploadService
import com.tornevan.handheldamr.utilities.ScriptDownloader
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the collection-server stand-in with a fresh state for each test, points the app at it
 * (amr.server), puts the device on Wi-Fi and forgets whoever a test before logged in.
 */
class ServerRule : ExternalResource() {
    lateinit var server: CollectionServer
    /** What the app's other threads threw and nothing caught: on a device each one ends the app. */
    private val crashes = CopyOnWriteArrayList<Throwable>()

    override fun before() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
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

    /** Stops the stand-in and starts it again on its port and state, as a server comes back. */
    fun restart() {
        server.stop()
        server = CollectionServer(File("stubs/server/data"), server.stateDir, URI(System.getProperty("amr.server")).port)
        server.start()
    }

    override fun after() {
        // The app's work still under way (a session closing, logs going out) ends in this test, and
        // the callbacks it posts run here, not in the next test's start.
        waitUntil { Thread.getAllStackTraces().none { (thread, frames) -> thread != Thread.currentThread() && frames.any { it.isApp() } } }
        server.stop()
        System.clearProperty("amr.server")
        Thread.setDefaultUncaughtExceptionHandler(null)
        crashes.firstOrNull()?.let { throw AssertionError("a background thread crashed", it) }
    }
}

private fun StackTraceElement.isApp() = className.startsWith("com.tornevan.handheldamr.") && !className.startsWith("com.tornevan.handheldamr.stubs.")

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

/** [waitUntil] with the clock moving on, so that frames, and the messages behind their barriers, run. */
fun waitRunning(condition: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    condition()
}

/** Runs the main looper for a moment of the clock. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Taps past the prompt views' 300 ms double-tap guard. */
fun View.tap() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    performClick()
}

/**
 * The session of [pin] (310001: every prompt type, 310002: three readings) opened on the stand-in as
 * the task list opens it: the session request, the script downloaded with ScriptDownloader,
 * User.login; then MainActivity with UploadService bound and started as Android does it. [close]
 * ends them.
 */
class SessionRun(val pin: String = "310001") {
    private val app = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<UploadService>? = null

    /** Opens the session, runs [before], starts MainActivity and waits for its first screen. */
    fun start(before: () -> Unit = {}): MainActivity {
        val email = "worker@example.com"
        val result = HttpClient.post("https://collect.example/amr/v6/pins/$pin/sessions",
                listOf("projectID" to "101", "email" to email), listOf("app_version" to "1.0", "os" to "android"))
                .use { JSONObject(it.body()!!.string()).getJSONObject("result") }
        val resources = File(app.filesDir, "AMR_DATA/resources").apply { mkdirs() }.absolutePath
        var downloaded = false
        ScriptDownloader(app, result.getString("scriptPath"), listOf("projectID" to "101"), pin, resources) { downloaded = true }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitRunning { downloaded }
        User.login(email, pin, "101", result.getString("number"), result.getString("project"), resources, result.getString("language"))
        before()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = startMain()
        waitRunning { main.shownFragment() != null }
        shadowOf(app).nextStartedService?.let { service!!.get().onStartCommand(it, 0, 1) }
        return main
    }

    /** Starts MainActivity on the session the last login stored, its UploadService bound as on a device. */
    fun startMain(): MainActivity {
        val svc = Robolectric.buildService(UploadService::class.java).create().also { service = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadService::class.java), svc.onBind(Intent()))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
    }

    /** Starts the session and submits the prompts before [corpusCode] as they stand, media ones skipped. */
    fun at(corpusCode: String): MainActivity {
        val main = start()
        while (main.getPrompt().corpusCode != corpusCode) {
            val prompt = main.getPrompt()
            when (prompt) {
                is InstructionPrompt -> prompt.file
                is AudioPrompt -> prompt.file.also { it.skipped = true }
                is ImagePrompt -> prompt.file.also { it.skipped = true }
                is VideoPrompt -> prompt.file.also { it.skipped = true }
                else -> null
            }?.let { File(it.filePath).createNewFile() }
            main.submitPrompt(prompt)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitUntil { main.shownFragment()?.view != null }
        return main
    }

    fun close() {
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
    }
}
