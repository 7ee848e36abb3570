/*
 * Runs one worker's recording session. On resume it checks the login, builds a Session from the
 * User fields, starts and binds UploadService, and only after the service connects shows the first
 * prompt as a fragment. Each submitted prompt updates the session stats, is queued on the service,
 * and the session advances until SessionAlreadyCompleted leads to the completion screen. The
 * service's session-closed callback then switches to the upload-complete screen. The state shared
 * across these steps is session, uploadService, serviceBound, the current zoom listener and the
 * saved toolbar title; uploadService is usable only after onServiceConnected.
 */
package com.tornevan.handheldamr

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import com.tornevan.handheldamr.models.Session
import com.tornevan.handheldamr.models.SessionAlreadyCompleted
import com.tornevan.handheldamr.models.RemoteSessionNotFound
import com.tornevan.handheldamr.models.ScriptError
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.ui.HelpViewFragment
import com.tornevan.handheldamr.ui.RecordingCompleteViewFragment
import com.tornevan.handheldamr.ui.SettingsFragment
import com.tornevan.handheldamr.ui.TaskFragment
import com.tornevan.handheldamr.ui.UploadCompleteViewFragment
import com.tornevan.handheldamr.ui.promptviews.AudioPromptView
import com.tornevan.handheldamr.ui.promptviews.ImagePromptView
import com.tornevan.handheldamr.ui.promptviews.InstructionPromptView
import com.tornevan.handheldamr.ui.promptviews.PromptView
import com.tornevan.handheldamr.ui.promptviews.TextInputPromptView
import com.tornevan.handheldamr.ui.promptviews.VideoPromptView
import com.tornevan.handheldamr.ui.promptviews.ZoomControlListener
import com.tornevan.handheldamr.ui.promptviews.conversationprompt.ConversationalPromptView
import com.tornevan.handheldamr.uploader.UploadService
import com.tornevan.handheldamr.utilities.DeviceUtilities
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.anko.alert
import org.jetbrains.anko.clearTop
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

/**
 * Prompt fragments call back through PromptView.PromptViewInterface (getPrompt, allowSkipping,
 * submitPrompt), and the navigation drawer's items are handled in onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), PromptView.PromptViewInterface, NavigationView.OnNavigationItemSelectedListener {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var navigationView: NavigationView

    private lateinit var toolbar: Toolbar
    private lateinit var zoomContainer: LinearLayout
    private lateinit var btnZoomIn: AppCompatButton
    private lateinit var btnZoomOut: AppCompatButton

    /**
     * Holds the title of the current prompt or completion screen, so the back-stack listener can
     * put it back once the back stack is empty again.
     */
    private var toolBarTitle: String? = null

    /**
     * Holds the prompt view currently shown. It stays null until the first showPrompt, and the
     * zoom buttons do nothing while it is null.
     */
    private var zoomControlListener: ZoomControlListener? = null

    /**
     * Set only in initSession. onResume, onPrepareOptionsMenu and onStop check isInitialized
     * before they read it.
     */
    internal lateinit var session: Session

    private lateinit var serviceConnection: ServiceConnection
    internal lateinit var uploadService: UploadService
    /**
     * True only between onServiceConnected and an unbind or disconnect. stopUploadService reads it
     * before it touches serviceConnection, so it can run before any service was started.
     */
    internal var serviceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)
        // The zoom buttons sit inside the toolbar, not in the prompt fragment.
        zoomContainer = toolbar.findViewById(R.id.zoom_container)
        btnZoomIn = zoomContainer.findViewById(R.id.button_zoom_in)
        btnZoomOut = zoomContainer.findViewById(R.id.button_zoom_out)
        setSupportActionBar(toolbar)
        // Must run after the buttons are looked up and the toolbar is set as the action bar,
        // because it attaches their click listeners and builds the drawer toggle.
        setupToolbar()
        navigationView.setNavigationItemSelectedListener(this)
        navigationView.setCheckedItem(R.id.menu_item_session)
    }

    override fun onResume() {
        super.onResume()
        // initSession dereferences User fields with !!, so the login check must come first. The
        // return keeps a logged-out user from reaching it.
        if (!User.isLoggedIn()) {
            startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
            finish()
            return
        }

        // The session is built once per activity instance. Later resumes keep the same session,
        // its position and the bound service.
        if (!this::session.isInitialized) {
            initSession()
        }
    }

    internal fun initSession() {
        // A non-cancelable dialog blocks input until init reports back. Both the success path
        // (after the service connects) and every error branch dismiss it.
        val dialog = indeterminateProgressDialog(R.string.set_prompts_message)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        // Throws NullPointerException if any User field is missing, and NumberFormatException if
        // projectId or projectNum is not numeric.
        session = Session(User.pin!!, User.projectId!!.toInt(), User.projectNum!!.toInt(), User.projectName!!,
                          User.resourcePath!!, MainApplication.instance.getRootDir())
        // The success callback does not show a prompt directly. It waits for the upload service to
        // connect, because submitting a prompt and the completion screen both use uploadService.
        session.init({ numPrompts, uploadedPrompts, submittedPrompts ->
            startUploadService(session.pin, session.projectId, numPrompts, uploadedPrompts, submittedPrompts) {
                Logger.i("""SESSION_STARTED: Project '${session.projectName}' with PIN '${session.pin}'""")
                DeviceUtilities.getDeviceInfo(applicationContext).forEach { (k, v) ->
                    Logger.i("$k=$v") }
                Logger.i("Current App Version: ${DeviceUtilities.getAppBuildVersion(applicationContext)}")
                Logger.i("Current App Build: ${DeviceUtilities.getAppBuildNumber(applicationContext)}")

                try {
                    // If every prompt is already done, current() throws SessionAlreadyCompleted
                    // and the completion screen is shown instead.
                    showPrompt(session.current())
                } catch (e: SessionAlreadyCompleted) {
                    toSessionCompleteScreen()
                }
                dialog.dismiss()
            }
        }, { exc ->
            when (exc) {
                is ScriptError -> {
                    // A script error wipes the local login and stops the service, then makes the
                    // user confirm before returning to the login screen.
                    clearData()
                    alert(R.string.script_error_msg, R.string.script_error_title) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
                            finish()
                        }
                    }.show()
                }
                is RemoteSessionNotFound -> {
                    // The server no longer has this session, so the user is sent straight back to
                    // login without a message.
                    clearData()
                    startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
                    finish()
                }
                else -> {
                    // Any other failure is treated as a network error. Retry runs initSession
                    // again, which builds a new Session and a new dialog; Cancel ends the process.
                    alert(R.string.resume_session_error, R.string.network_error_title) {
                        isCancelable = false
                        positiveButton(R.string.retry) {
                            initSession()
                        }
                        negativeButton(R.string.cancel) {
                            finish()
                            exitProcess(0)
                        }
                    }.show()
                }
            }
            // Runs after whichever branch above, so the alert shows over a dismissed progress
            // dialog.
            dialog.dismiss()
            Logger.e(exc)
        })
    }

    private fun nextPrompt() {
        try {
            // next() advances the session and throws SessionAlreadyCompleted once it passes the
            // last prompt.
            showPrompt(session.next())
        } catch (e: SessionAlreadyCompleted) {
            toSessionCompleteScreen()
        }
    }

    internal fun showPrompt(prompt: Prompt) {
        // Each prompt subtype gets its own fragment. Any other subtype throws, so a new prompt
        // type needs a branch here.
        val promptView: PromptView = when (prompt) {
            is InstructionPrompt -> InstructionPromptView()
            is AudioPrompt -> AudioPromptView()
            is VideoPrompt -> VideoPromptView()
            is ImagePrompt -> ImagePromptView()
            is TextInputPrompt -> TextInputPromptView()
            is ConversationPrompt -> ConversationalPromptView()
            else -> throw Exception("WTF! Unsupported prompt: $prompt")
        }
        supportFragmentManager.beginTransaction().replace(R.id.view_container, promptView).commitAllowingStateLoss()
        // Shows the submitted count, not the prompt's position. With 3 submitted out of 10
        // workable prompts, #PROMPT_INDEX# becomes "3 / 10".
        toolBarTitle = resources.getString(R.string.prompt_title).replace("#PROMPT_INDEX#",
                "${session.stats.numSubmitted} / ${session.stats.totalWorkablePrompts}")
        toolbar.title = toolBarTitle
        // Every view built above is cast to ZoomControlListener, so each PromptView subtype used
        // here must implement it or a ClassCastException follows.
        zoomControlListener = promptView as ZoomControlListener

        // Buttons that the previous view disabled at a zoom limit are enabled again for the new
        // view.
        btnZoomIn.isEnabled = true
        btnZoomOut.isEnabled = true
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        // The toggle is rebuilt and synced, which restores the drawer icon after a pushed fragment
        // locked the drawer.
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                                             R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle.syncState()
        // Zoom controls are shown only while the session is neither completed nor closed.
        // INVISIBLE keeps their space in the toolbar.
        if(!session.completed && !session.closed) {
            zoomContainer.visibility = VISIBLE
            btnZoomIn.isEnabled = true
            btnZoomOut.isEnabled = true
        } else {
            zoomContainer.visibility = INVISIBLE
            btnZoomIn.isEnabled = false
            btnZoomOut.isEnabled = false
        }
    }

    override fun getPrompt(): Prompt = session.current()

    /**
     * With 3 skips allowed and 3 already used this returns false, and the prompt view can no
     * longer offer a skip.
     */
    override fun allowSkipping(): Boolean =
            session.stats.maxAllowableSkips > session.stats.numSkipped

    /**
     * Counters change before nextPrompt, so the new prompt's title already shows the new submitted
     * count.
     */
    override fun submitPrompt(prompt: Prompt) {
        val currentPrompt = session.current()
        assert(currentPrompt.promptNum == prompt.promptNum && currentPrompt.corpusCode == prompt.corpusCode)
        prompt.state = PromptState.SUBMITTED
        // Audio, video and image prompts count as skipped when their file is flagged skipped.
        // Conversation prompts always count as submitted. Other prompt types change no counter but
        // are still queued.
        when (prompt) {
            is AudioPrompt ->
                if (prompt.file.skipped) session.stats.numSkipped++ else session.stats.numSubmitted++
            is VideoPrompt ->
                if (prompt.file.skipped) session.stats.numSkipped++ else session.stats.numSubmitted++
            is ImagePrompt ->
                if (prompt.file.skipped) session.stats.numSkipped++ else session.stats.numSubmitted++
            is ConversationPrompt ->
                session.stats.numSubmitted++
        }

        uploadService.enqueue(prompt)
        nextPrompt()
    }

    /**
     * Needs a connected uploadService. The fragment gets the prompt total and the uploaded count
     * up front, and is then registered as the service's upload listener for later progress.
     */
    internal fun toSessionCompleteScreen() {
        toolBarTitle = resources.getString(R.string.recording_done_title)
        toolbar.title = toolBarTitle
        zoomContainer.visibility = GONE
        val completeScreen = RecordingCompleteViewFragment.newInstance(session.prompts.size, uploadService.numUploaded)
        supportFragmentManager.beginTransaction().replace(R.id.view_container, completeScreen).commitAllowingStateLoss()
        uploadService.setUploadListener(completeScreen)
    }

    /**
     * Reached from the service's session-closed callback after session.closed is set.
     * invalidateOptionsMenu makes onPrepareOptionsMenu disable the abandon item.
     */
    internal fun toUploadCompleteScreen() {
        toolBarTitle = resources.getString(R.string.upload_complete_title)
        toolbar.title = toolBarTitle
        zoomContainer.visibility = GONE
        val uploadCompleteScreen = UploadCompleteViewFragment.newInstance(session.pin, session.projectId,
                session.projectNum, session.projectName, session.stats.numSubmitted, session.stats.totalWorkablePrompts)
        // Exit only clears the login and stops the service; the activity stays on this screen.
        uploadCompleteScreen.onExit = {
            clearData()
        }
        uploadCompleteScreen.onLogout = {
            clearData()
            startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
            finish()
        }
        supportFragmentManager.beginTransaction().replace(R.id.view_container,
                uploadCompleteScreen).commitAllowingStateLoss()
        invalidateOptionsMenu()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // drawerToggle is always set by this point, because setupToolbar assigns it in onCreate.
        drawerToggle.onConfigurationChanged(newConfig)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The keyboard is hidden before any menu action, since a text prompt may still have focus.
        DeviceUtilities.hideSoftKeyboard(this)
        when (item.itemId) {
            R.id.menu_abandon_session -> {
                // Abandon asks for confirmation first. On success it clears data and goes to
                // login. On failure it shows an error and stays in the current session.
                alert(R.string.abandon_session_message, R.string.menu_abandon_session) {
                    negativeButton(R.string.cancel) { dialog -> dialog.dismiss() }
                    positiveButton(R.string.ok) {
                        val dialog = indeterminateProgressDialog(R.string.abandoning_message)
                        dialog.setCancelable(false)
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.show()

                        session.abandon({
                            clearData()
                            startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
                            finish()
                            dialog.dismiss()
                        }) {
                            dialog.dismiss()
                            alert(R.string.resume_session_error, R.string.network_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }
                }.show()
            }
            // Tasks, help and settings are pushed onto the back stack, which makes the back-stack
            // listener lock the drawer and hide zoom until they are popped. User.projectId!!
            // throws if no project is set.
            R.id.menu_back_tasks -> supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.view_container, TaskFragment.newInstance(1, User.projectId!!)).commit()
            R.id.menu_help_feedback -> supportFragmentManager.beginTransaction().replace(
                    R.id.view_container,
                    HelpViewFragment.newInstance(User.projectId, User.pin, User.email)
            ).addToBackStack(null).commit()
            // Finishes every activity in the task; onDestroy then stops the upload service.
            R.id.menu_item_close -> finishAffinity()
            R.id.menu_item_home -> {
                clearData()
                startActivity(intentFor<WorkerLoginActivity>().newTask().clearTop())
                finish()
            }
            R.id.menu_item_settings -> supportFragmentManager.beginTransaction().replace(
                    R.id.view_container, SettingsFragment()
            ).addToBackStack(null).commit()
        }
        drawerLayout.closeDrawers()

        // Returning false keeps the chosen drawer item from being shown as selected.
        return false
    }

    /**
     * Changes the drawer's menu, not the options menu; it runs again when invalidateOptionsMenu is
     * called. The back-tasks item shows only when a task id exists. Nothing in this class enables
     * the abandon item again after it is disabled.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val backTaskMenu = navigationView.menu.findItem(R.id.menu_back_tasks)
        if (User.taskId != null) backTaskMenu.isVisible = true else backTaskMenu.isVisible = false

        if (this::session.isInitialized) {
            if (session.closed) {
                val abandonMenu = navigationView.menu.findItem(R.id.menu_abandon_session)
                abandonMenu.isEnabled = false
            }
        }

        return true
    }

    override fun onStop() {
        super.onStop()
        // Once the session is closed, leaving the app logs the user out, so a later resume goes to
        // login.
        if (this::session.isInitialized) {
            if (session.closed) {
                User.logout()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Together with stopService, this ends the upload service whenever the activity is
        // destroyed, even in the middle of a session.
        stopUploadService()
    }

    internal fun clearData() {
        // The service is stopped before the User fields are cleared by logout.
        stopUploadService()
        User.logout()
    }

    internal fun startUploadService(pin: String, projectId: Int, numPrompts: Int, uploadedPrompts: List<Prompt>,
                                    submittedPrompts: List<Prompt>, callback: () -> Unit) {
        // On connect the service gets the session counts and log path, the session-closed handler,
        // and the log sender, in that order. The caller's callback runs last, once uploadService
        // is assigned.
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                uploadService = (service as UploadService.ServiceBinder).service
                uploadService.init(pin, projectId, numPrompts, uploadedPrompts, submittedPrompts,
                                   session.stats.totalWorkablePrompts, session.stats.numSubmitted,
                                   Logger.logPath)
                // The closed flag is set before the screen switch, because the menu refresh reads
                // it. File deletion runs off the main thread.
                uploadService.onSessionClosed {
                    session.closed = true
                    toUploadCompleteScreen()
                    stopUploadService()
                    doAsync { session.deleteFiles() }
                }
                serviceBound = true
                // From here on each Logger line is forwarded to the service. The sender is removed
                // on disconnect or stop.
                Logger.setSender(object : Logger.LogSender {
                    override fun sendLog(log: String) {
                        uploadService.addLog(log)
                    }
                })
                callback()
            }

            // Resets the bound flag so stopUploadService will not unbind a connection that is
            // already lost, and stops log forwarding and the log file.
            override fun onServiceDisconnected(name: ComponentName?) {
                serviceBound = false
                Logger.setSender(null)
                Logger.logPath = null
            }
        }

        val intent = intentFor<UploadService>("num_prompts" to session.stats.totalWorkablePrompts,
                                              "num_uploaded" to session.stats.numSubmitted)

        // From Android O, a service started from the background must be started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
        // Set before binding, so Logger.logPath already holds the file path when
        // onServiceConnected passes it to init.
        Logger.logPath = File(session.path, "Log_$pin.txt").absolutePath
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Can be called more than once, for example by clearData and then onDestroy. serviceBound
     * guards the unbind, and stopService does nothing if the service is not running.
     */
    internal fun stopUploadService() {
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
            // onServiceDisconnected does not come after an unbind, so the sender is dropped here.
            Logger.setSender(null)
        }
        stopService(Intent(this, UploadService::class.java))
    }

    override fun onBackPressed() {
        // Pops a pushed tasks, help or settings screen. Otherwise it moves the task to the
        // background instead of finishing, which keeps the session and service alive.
        if(supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            moveTaskToBack(true)
    }

    private fun setupToolbar() {
        drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerToggle.syncState()

        // An empty back stack means a prompt or completion screen is showing again, so the title,
        // drawer and zoom state are restored. Any pushed screen locks the drawer closed and
        // removes the zoom controls.
        supportFragmentManager.addOnBackStackChangedListener {
            if(supportFragmentManager.backStackEntryCount == 0) {
                toolbar.title = toolBarTitle
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                drawerToggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close)
                drawerToggle.syncState()
                if(!session.completed && !session.closed) {
                    zoomContainer.visibility = VISIBLE
                    btnZoomIn.isEnabled = true
                    btnZoomOut.isEnabled = true
                } else {
                    zoomContainer.visibility = INVISIBLE
                    btnZoomIn.isEnabled = false
                    btnZoomOut.isEnabled = false
                }
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                zoomContainer.visibility = GONE
            }
        }

        // zoomIn returns the new zoom value. When it reaches 200 or more, zoom-in is disabled, and
        // zoom-out is enabled again after any step.
        btnZoomIn.setOnClickListener {
            if(zoomControlListener != null) {
                if(zoomControlListener!!.zoomIn() >= 200)
                    btnZoomIn.isEnabled = false
                btnZoomOut.isEnabled = true
            }
        }
        btnZoomOut.setOnClickListener {
            if(zoomControlListener != null) {
                // Mirrors zoom-in: a value of 50 or less disables zoom-out, and zoom-in is enabled
                // again.
                if(zoomControlListener!!.zoomOut() <= 50)
                    btnZoomOut.isEnabled = false
                btnZoomIn.isEnabled = true
            }
        }
    }
}
