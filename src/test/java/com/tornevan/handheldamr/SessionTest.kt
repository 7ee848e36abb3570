/*
 * Covers the session life cycle against the CollectionServer that ServerRule starts: picking a
 * project and task, downloading and unpacking the script, resuming, failures, zoom, abandoning and
 * the drawer. The helpers build on each other. loggedInWith runs WorkerLoginTask and shows a
 * fragment, and openTask uses it to tap a project and then a task until MainActivity is asked to
 * start. startSession then starts MainActivity through SessionRun.startMain and waits for the
 * first prompt. Most work runs on background threads, so each check after a tap goes through
 * waitUntil, which also runs the main looper.
 */
package com.tornevan.handheldamr

import android.app.AlertDialog
import android.os.AsyncTask
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.httprequests.Project
import com.tornevan.handheldamr.httprequests.Task
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.ui.HelpViewFragment
import com.tornevan.handheldamr.ui.ProjectFragment
import com.tornevan.handheldamr.ui.SettingsFragment
import com.tornevan.handheldamr.ui.TaskFragment
import com.tornevan.handheldamr.ui.WorkerLoginTask
import com.tornevan.handheldamr.ui.promptviews.AudioPromptView
import com.tornevan.handheldamr.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamr.ui.promptviews.PromptView
import com.tornevan.handheldamr.utilities.ScriptDownloader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val server = ServerRule()
    /**
     * A getter, so each use reads the application of the current Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val run = SessionRun()

    @After
    fun end() = run.close()

    @Test
    fun projectListOpensActiveProjectsOnly() {
        val host = loggedInWith(ProjectFragment())
        val list = host.findViewById<RecyclerView>(R.id.list)
        // The list shows the server's projects in this order, including one this worker cannot
        // open.
        assertEquals(listOf("Street Sounds", "Daily Conversations", "Night Recordings"),
                (0..2).map { list.row(it).findViewById<TextView>(R.id.content).text.toString() })
        // Tapping row 2 only raises the qualification alert; no session starts.
        list.row(2).performClick()
        assertEquals(app.getString(R.string.qualification_error_message), latestAlertMessage())
        list.row(1).performClick()
        // The session opens asynchronously, and the next activity is started only after the script
        // has been fetched.
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        // Opening a project logs the user in on its pin, opens the session on the server and
        // unpacks script.csv into the resource path.
        assertEquals("900001", User.pin)
        assertEquals("open", server.server.sessionStatus("900001"))
        assertTrue(File(User.resourcePath, "script.csv").exists())
    }

    /** The project list (closed) and the task list (back) left while a picked session's script downloads. */
    @Test
    fun listLeftWhileTheScriptDownloadsStartsNoSession() {
        var asked = false
        // The gateway sees every request; for the script download it notes the request and holds
        // it for 500 ms, which leaves time to leave the list. It returns false for all requests.
        server.server.gateway = { r -> if (r.path.endsWith("/script")) { asked = true; Thread.sleep(500) }; false }
        // fragment to (its list, the row of a session, the layout holding its toolbar)
        for ((fragment, ids) in listOf(ProjectFragment() to Triple(R.id.list, 1, R.id.projects_layout),
                TaskFragment.newInstance(1, "101") to Triple(R.id.task_list, 0, R.id.task_layout))) {
            val (list, row, layout) = ids
            asked = false
            // Each round starts logged out, since loggedInWith logs in again.
            User.logout()
            val host = loggedInWith(fragment)
            host.findViewById<RecyclerView>(list).row(row).performClick()
            // The script request has reached the server and is being held, so the session is now
            // opening.
            waitUntil { asked }
            val toolbar = host.findViewById<ViewGroup>(layout).getChildAt(0) as Toolbar
            (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
            waitUntil { User.isLoggedIn() }
            // Leaving replaced the fragment, and the download that finishes afterwards must not
            // start MainActivity.
            assertTrue(host.shownFragment() !== fragment)
            assertNull(shadowOf(host).nextStartedActivity)
        }
    }

    /** Both list adapters pass a row tap to a listener given after they are built. */
    @Test
    fun rowTapReachesTheListenerSetAfterConstruction() {
        val list = FrameLayout(app)
        val taps = ArrayList<String>()
        // The second argument is null, so a tap can reach the test only through the listener set
        // afterwards.
        val projects = ProjectsAdapter(listOf(Project("101", "Street Sounds", "static", "ACTIVE")), null)
        projects.setOnKotlinItemClickListener(object : ProjectsAdapter.IKotlinItemClickListener {
            override fun onItemClickListener(position: Int) { taps += "project $position" }
        })
        val tasks = TaskRecyclerViewAdapter(listOf(Task("310001", 1, "S-101-1", "1", "Every prompt type")), null)
        tasks.setOnKotlinItemClickListener(object : TaskRecyclerViewAdapter.IKotlinItemClickListener {
            override fun onItemClickListener(position: Int) { taps += "task $position" }
        })
        // createViewHolder and bindViewHolder are called directly, so the listener is tested
        // without a RecyclerView.
        projects.createViewHolder(list, 0).also { projects.bindViewHolder(it, 0) }.itemView.performClick()
        tasks.createViewHolder(list, 0).also { tasks.bindViewHolder(it, 0) }.itemView.performClick()
        assertEquals(listOf("project 0", "task 0"), taps)
    }

    @Test
    fun taskOpensSessionAtFirstPrompt() {
        val main = startSession("310001")
        assertEquals("310001", User.taskId)
        assertTrue(File(User.resourcePath, "settings.json").exists())
        assertTrue(main.shownFragment() is InstructionPromptView)
        // The expected title is prompt_title with its #PROMPT_INDEX# placeholder replaced, as
        // title() builds it.
        assertEquals(title("0 / 4"), main.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun scriptZipEntryLeavingItsFolderIsRefused() {
        // A zip holding script.csv and an entry whose ../ name would land outside dest.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { z ->
                listOf("script.csv", "../evil.txt").forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() }
            }
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back below for the amr.server
        // property.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path is answered with the same zip.
        http.createContext("/") { it.sendResponseHeaders(200, zip.size.toLong()); it.responseBody.use { o -> o.write(zip) } }
        http.start()
        System.setProperty("amr.server", "http://127.0.0.1:${http.address.port}")
        val dest = File(app.filesDir, "AMR_DATA/resources").apply { mkdirs() }
        var unpacked = false
        val activity = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        // The callback only sets unpacked, so if it ran, the zip was accepted.
        ScriptDownloader(activity, "https://collect.example/amr/v6/pins/1/script", null, "1", dest.path) { unpacked = true }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // finally stops the local HTTP server even when the alert never comes and waitUntil
        // throws.
        try {
            waitUntil { latestAlertMessage() == app.getString(R.string.unable_to_download_error) }
        } finally {
            http.stop(0)
        }
        assertFalse(unpacked)
        // ../evil.txt resolved against dest is dest.parentFile/evil.txt, which must not exist.
        assertFalse(File(dest.parentFile, "evil.txt").exists())
    }

    @Test
    fun sessionResumesAtFirstNewPromptWithCounts() {
        openTask("310002")
        for ((num, code) in listOf(1 to "RD01", 2 to "RD02")) {
            // 64 bytes, all equal to the prompt number, so the two uploads differ.
            val wav = File(app.cacheDir, "$code.wav").apply { writeBytes(ByteArray(64) { num.toByte() }) }
            // MD5 as lowercase hex, two digits per byte, sent as filehash.
            val md5 = MessageDigest.getInstance("MD5").digest(wav.readBytes()).joinToString("") { "%02x".format(it) }
            assertTrue(HttpClient.post("https://uploads.example/amr/v6/pins/310002/files", listOf("projectID" to "101",
                    "promptnum" to num, "corpuscode" to code, "prompttype" to "audio", "filehash" to md5), listOf("file" to wav)).isSuccessful)
        }
        // Prompts 1 and 2 are already uploaded, so the resumed session starts at RD03.
        val main = run.startMain()
        waitUntil { main.shownFragment() is PromptView }
        assertEquals("RD03", main.getPrompt().corpusCode)
        // 2 / 3: two prompts already uploaded out of three readings.
        assertEquals(title("2 / 3"), main.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun unparsableScriptAlertsAndReturnsToLogin() {
        openTask("310001")
        // Swaps in a script the app cannot parse, after openTask unpacked the real one and before
        // MainActivity reads it.
        File("stubs/server/data/scripts/broken/script.csv").copyTo(File(User.resourcePath, "script.csv"), overwrite = true)
        val main = run.startMain()
        waitUntil { latestAlertMessage() == app.getString(R.string.script_error_msg) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
        assertLeftToLogin(main)
    }

    @Test
    fun closedRemoteSessionDeletesFilesAndReturnsToLogin() {
        openTask("310001")
        // Abandons the session on the server directly, without going through the app.
        assertTrue(HttpClient.post("https://collect.example/amr/v6/pins/310001/abandon", listOf("projectID" to "101")).isSuccessful)
        val resources = File(User.resourcePath!!)
        val main = run.startMain()
        waitUntil { main.isFinishing }
        assertFalse(resources.exists())
        // The session folder under the root dir is named pin, underscore, project name.
        assertFalse(File(MainApplication.instance.getRootDir(), "310001_Street Sounds").exists())
        assertLeftToLogin(main)
    }

    @Test
    fun unreachableServerOffersRetry() {
        openTask("310001")
        // With the server down, MainActivity cannot check the session when it starts.
        server.server.stop()
        val main = run.startMain()
        waitUntil { latestAlertMessage() == app.getString(R.string.resume_session_error) }
        // Restarted on the same port and state, so the retry finds the same session.
        server.restart()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.shownFragment() is InstructionPromptView }
    }

    @Test
    fun instructionNextSubmitsAndMovesOn() {
        val main = startSession("310001")
        val prompt = main.getPrompt()
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_next).performClick()
        waitUntil { main.shownFragment() is AudioPromptView }
        assertEquals(PromptState.SUBMITTED, prompt.state)
        assertEquals("REC01", main.getPrompt().corpusCode)
        // The server saves the submission under pin, prompt number and corpus code, and it arrives
        // asynchronously.
        waitUntil { File(server.server.stateDir, "310001/prompts/1/INS01.json").exists() }
    }

    @Test
    fun zoomButtonsChangeTextZoomWithinBounds() {
        val main = startSession("310001")
        val web = (main.shownFragment() as PromptView).webView!!
        val zoomIn = main.findViewById<View>(R.id.button_zoom_in)
        val zoomOut = main.findViewById<View>(R.id.button_zoom_out)
        // Each click is checked to be allowed before it is made, so zoom-in turns off exactly at
        // the last of the 20 clicks and not before.
        repeat(20) { assertTrue(zoomIn.isEnabled); zoomIn.performClick() }
        assertEquals(200, web.settings.textZoom)
        assertFalse(zoomIn.isEnabled)
        // The 30 clicks down go from 200 to the lower bound of 50, again turning off only after
        // the last one.
        repeat(30) { assertTrue(zoomOut.isEnabled); zoomOut.performClick() }
        assertEquals(50, web.settings.textZoom)
        assertFalse(zoomOut.isEnabled)
        assertTrue(zoomIn.isEnabled)
    }

    @Test
    fun abandonPostsAndDeletesSessionFiles() {
        val main = startSession("310001")
        // Both paths are read while the session is still open, to check after abandoning that they
        // are gone.
        val files = listOf(File(User.resourcePath!!), File(main.session.path))
        main.drawer(R.id.menu_abandon_session)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
        assertEquals("abandoned", server.server.sessionStatus("310001"))
        assertTrue(files.none { it.exists() })
        assertLeftToLogin(main)
    }

    @Test
    fun abandonWithoutConnectionAlertsAndStaysInSession() {
        val main = startSession("310001")
        server.server.stop()
        main.drawer(R.id.menu_abandon_session)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The abandon fails against the stopped server and shows the same error as a failed
        // resume.
        waitUntil { latestAlertMessage() == app.getString(R.string.resume_session_error) }
        assertTrue(User.isLoggedIn())
        assertFalse(main.isFinishing)
    }

    @Test
    fun drawerOpensTasksHelpSettingsAndHome() {
        val main = startSession("310001")
        val backToTasks = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_back_tasks)
        // invalidateOptionsMenu rebuilds the drawer menu, so each change to User's task id shows
        // in the item's visibility.
        main.invalidateOptionsMenu()
        waitUntil { backToTasks.isVisible }
        User.removeTaskId()
        main.invalidateOptionsMenu()
        waitUntil { !backToTasks.isVisible }
        // Each screen opens in view_container over the prompt, and back returns to the prompt
        // view.
        for ((item, screen) in listOf(R.id.menu_item_settings to SettingsFragment::class.java,
                R.id.menu_help_feedback to HelpViewFragment::class.java, R.id.menu_back_tasks to TaskFragment::class.java)) {
            main.drawer(item)
            waitUntil { screen.isInstance(main.shownFragment()) }
            main.onBackPressed()
            waitUntil { main.shownFragment() is PromptView }
        }
        // Home leaves the session for the login screen.
        main.drawer(R.id.menu_item_home)
        assertLeftToLogin(main)
    }

    private fun title(counts: String) = app.getString(R.string.prompt_title).replace("#PROMPT_INDEX#", counts)

    private fun MainActivity.drawer(item: Int) {
        // performIdentifierAction runs the item as a tap in the drawer would; waitUntil { true }
        // then runs the main looper once for what the tap posted.
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        waitUntil { true }
    }

    private fun assertLeftToLogin(main: MainActivity) {
        assertTrue(main.isFinishing)
        assertFalse(User.isLoggedIn())
        assertEquals(WorkerLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Row [i] of the list, once the list has it, laid out so it can be clicked. */
    private fun RecyclerView.row(i: Int): View {
        // The adapter fills from a server reply, so wait until it has the row.
        waitUntil { (adapter?.itemCount ?: 0) > i }
        // A RecyclerView creates no view holders until it is laid out; 480x2000 gives room for the
        // rows used here.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The login screen, with the stand-in's worker logged in by WorkerLoginTask, showing [fragment]. */
    private fun loggedInWith(fragment: Fragment): FragmentActivity {
        val host = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()
        var done = false
        // The callback stores the email and marks the login done; the null before it is passed as
        // it stands.
        WorkerLoginTask(host, "https://api.example/amr/v6/login", listOf("password" to "fieldwork1", "email" to EMAIL), null) {
            User.storeEmail(EMAIL)
            done = true
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitUntil { done }
        // commitNow shows the fragment before this method returns, so its views can be found at
        // once.
        host.supportFragmentManager.beginTransaction().replace(R.id.view_container, fragment).commitNow()
        return host
    }

    /**
     * Logs in, taps the static project 101 in ProjectFragment, then task [pin] in its TaskFragment, and waits until the
     * script is unpacked and MainActivity started.
     */
    private fun openTask(pin: String) {
        val host = loggedInWith(ProjectFragment())
        host.findViewById<RecyclerView>(R.id.list).row(0).performClick()
        waitUntil { host.shownFragment() is TaskFragment && host.findViewById<View>(R.id.task_list) != null }
        // Rows follow the order 310001, 310002; any other pin gives -1 and fails to find a row.
        host.findViewById<RecyclerView>(R.id.task_list).row(listOf("310001", "310002").indexOf(pin)).performClick()
        // peek leaves the started intent in place, so a later nextStartedActivity can still read
        // it.
        waitUntil { shadowOf(host).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    }

    /** Logs the stand-in's worker in, opens task [pin] (310001: every prompt type, 310002: reading) and waits for its first prompt. */
    private fun startSession(pin: String): MainActivity {
        openTask(pin)
        // startMain binds UploadService before building MainActivity, the order SessionRun needs.
        return run.startMain().also { main -> waitUntil { main.shownFragment() is PromptView } }
    }

    private companion object {
        const val EMAIL = "worker@example.com"
    }
}
