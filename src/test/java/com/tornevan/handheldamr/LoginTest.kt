/*
 * Robolectric tests for worker login by email and password and for PIN login by project and PIN,
 * run against the ServerRule server. They check the success paths to the legal agreement and then
 * the project list or MainActivity. They also check field validation, each server refusal's
 * message, a reply that arrives while the screen is stopped, and declining the agreement. Helpers
 * at the end fill and submit the forms and idle the main looper. HelpSettingsTest uses them as
 * well.
 */
package com.tornevan.handheldamr

import android.app.Activity
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.ui.LegalAgreementFragment
import com.tornevan.handheldamr.ui.LoginFragment
import com.tornevan.handheldamr.ui.ProjectFragment
import com.tornevan.handheldamr.ui.WorkerLoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val server = ServerRule()

    @Test
    fun workerLoginStoresTokenThenAgreementThenProjectList() {
        val a = startWorkerLoginScreen()
        a.workerLogin()
        a.waitForFragment<LegalAgreementFragment>()
        // The worker id and a non-empty token are stored before the agreement is accepted.
        assertEquals("5501", User.workerId)
        assertTrue(User.token!!.isNotEmpty())

        a.clickAndIdle(R.id.legal_agreement_accept)
        val list = a.waitForFragment<ProjectFragment>().view!!.findViewById<RecyclerView>(R.id.list)
        waitUntil { list.adapter!!.itemCount > 0 }
        // Each item is bound into a freshly created holder to read its title, instead of relying
        // on laid-out child views.
        val names = (0 until list.adapter!!.itemCount).map { i ->
            list.adapter!!.let { ad -> ad.createViewHolder(list, 0).also { ad.bindViewHolder(it, i) } }
                    .itemView.findViewById<TextView>(R.id.content).text.toString()
        }
        assertEquals(listOf("Street Sounds", "Daily Conversations", "Night Recordings"), names)
    }

    @Test
    fun workerLoginRefusesEmptyFieldBadEmailAndWrongPassword() {
        val a = startWorkerLoginScreen()
        val email = a.findViewById<EditText>(R.id.worker_email)
        // An email of only a space counts as empty.
        a.workerLogin(email = " ")
        assertEquals(appString(R.string.input_empty), email.error)
        // An address with no dot in its domain gets the format error on the field.
        a.workerLogin(email = "worker@example")
        assertEquals(appString(R.string.feedback_email_format_error), email.error)
        // A wrong password reaches the server and is answered by an alert. The token is left empty
        // and the login screen stays.
        a.workerLogin(password = "wrong")
        waitUntil { latestAlertMessage() == appString(R.string.incorrect_password_message) }
        assertEquals("", User.token)
        assertTrue(a.shownFragment() is WorkerLoginFragment)
    }

    @Test
    fun pinLoginAcceptDownloadsScriptAndOpensSession() {
        val a = startWorkerLoginScreen()
        a.clickAndIdle(R.id.go_to_pin_login_layout)
        a.pinLogin("104", "246810")
        a.waitForFragment<LegalAgreementFragment>()
        // A PIN login counts as logged in only after the agreement is accepted.
        assertFalse(User.isLoggedIn())

        a.clickAndIdle(R.id.legal_agreement_accept)
        // Accepting starts MainActivity and leaves the script and settings files in
        // User.resourcePath.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(User.isLoggedIn())
        assertEquals("246810", User.pin)
        assertTrue(File(User.resourcePath, "script.csv").isFile)
        assertTrue(File(User.resourcePath, "settings.json").isFile)
    }

    @Test
    fun pinLoginRefusesEmptyFieldAndEachFailingSubStatus() {
        val a = startWorkerLoginScreen()
        a.clickAndIdle(R.id.go_to_pin_login_layout)
        a.pinLogin("104", "")
        assertEquals(appString(R.string.input_empty), a.findViewById<EditText>(R.id.pin).error)

        // Each project id and PIN pair draws a different refusal from the server, mapped to the
        // message it must show. All of them keep the login screen and leave the user logged out.
        listOf("105" to "505011" to R.string.no_prompts_available_message,
                "106" to "505012" to R.string.update_app_message,
                "107" to "505013" to R.string.invalid_os,
                "108" to "505017" to R.string.invalid_script,
                "105" to "246810" to R.string.invalid_incorrect_pin,      // 5010: any other sub-code
                "104" to "999999" to R.string.invalid_incorrect_pin       // HTTP 401
        ).forEach { (login, message) ->
            ShadowAlertDialog.reset()
            a.pinLogin(login.first, login.second)
            waitUntil { latestAlertMessage() == appString(message) }
        }
        assertTrue(a.shownFragment() is LoginFragment)
        assertFalse(User.isLoggedIn())
    }

    @Test
    fun pinLoginAnsweredWhileTheScreenIsStoppedShowsTheAgreementOnReturn() {
        val screen = Robolectric.buildActivity(WorkerLoginActivity::class.java).setup()
        val a = screen.get()
        a.clickAndIdle(R.id.go_to_pin_login_layout)
        // The server's answer is delayed by 300 ms, so the screen is paused and stopped before the
        // reply comes.
        server.server.gateway = { Thread.sleep(300); false }
        a.pinLogin("104", "246810")
        screen.pause().stop()
        // The agreement is shown even though the reply came while stopped. After start and resume,
        // that fragment is resumed.
        a.waitForFragment<LegalAgreementFragment>()
        screen.start().resume()
        assertTrue(a.shownFragment()!!.isResumed)
    }

    @Test
    fun declineReturnsToLoginWithEmptyBackStack() {
        val a = startWorkerLoginScreen()
        a.clickAndIdle(R.id.go_to_pin_login_layout)
        a.pinLogin("104", "246810")
        a.waitForFragment<LegalAgreementFragment>()
        a.clickAndIdle(R.id.legal_agreement_decline)
        a.waitForFragment<WorkerLoginFragment>()
        // Declining leaves no back-stack entries, so Back cannot return to the agreement.
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
    }
}

// Small helpers shared by LoginTest and HelpSettingsTest.

internal fun startWorkerLoginScreen(): WorkerLoginActivity =
        Robolectric.buildActivity(WorkerLoginActivity::class.java).setup().get()

/**
 * Reads a string resource from the test application.
 */
internal fun appString(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

internal fun Activity.typeInto(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Idling the main looper runs whatever the click posted before the caller checks the result.
 */
internal fun Activity.clickAndIdle(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Polls with waitUntil until the shown fragment is a T, then returns it cast to T.
 */
internal inline fun <reified T> FragmentActivity.waitForFragment(): T {
    waitUntil { shownFragment() is T }
    return shownFragment() as T
}

/**
 * The default email and password give a login the server accepts, as the first test shows. Callers
 * override one field to test a refusal.
 */
internal fun Activity.workerLogin(email: String = "worker@example.com", password: String = "fieldwork1") {
    typeInto(R.id.worker_email, email)
    typeInto(R.id.password, password)
    clickAndIdle(R.id.worker_login_submit)
}

/**
 * Fills a fixed email with the given project id and PIN, submits, and idles.
 */
internal fun Activity.pinLogin(projectId: String, pin: String) {
    typeInto(R.id.email, "someone@example.com")
    typeInto(R.id.project_id, projectId)
    typeInto(R.id.pin, pin)
    clickAndIdle(R.id.submit)
}
