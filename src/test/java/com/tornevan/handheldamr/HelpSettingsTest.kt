/*
 * Robolectric tests for the help and settings screens reached from WorkerLoginActivity. They cover
 * the no-Wi-Fi alert leading to settings, where the mobile-data switch and the About page are
 * checked. They also cover the bundled FAQ page with its mail-link handling, and the Contact Us
 * form's validation and sending. Shared helpers from LoginTest drive typing, clicking and waiting
 * for fragments, and ServerRule's server records the feedback sent.
 */
package com.tornevan.handheldamr

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.ui.AboutViewFragment
import com.tornevan.handheldamr.ui.ContactUsViewFragment
import com.tornevan.handheldamr.ui.FAQViewFragment
import com.tornevan.handheldamr.ui.HelpViewFragment
import com.tornevan.handheldamr.ui.LegalAgreementFragment
import com.tornevan.handheldamr.ui.LegalAgreementViewFragment
import com.tornevan.handheldamr.ui.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class HelpSettingsTest {
    @get:Rule val server = ServerRule()

    @Test
    fun noWifiAlertLeadsToSettingsWhoseSwitchAllowsMobileDataAndAboutShowsVersion() {
        // The shadowed active network is mobile and mobile data is disallowed, so the worker login
        // is answered by the no-Wi-Fi alert.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        User.disallowMobileData()
        val a = startWorkerLoginScreen()
        a.workerLogin()
        waitUntil { latestAlertMessage() == appString(R.string.no_wifi_message) }
        // The alert's positive button opens the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        a.waitForFragment<SettingsFragment>()
        val switch = a.findViewById<SwitchCompat>(R.id.settings_mobile_data_switch)
        // The switch starts off, matching the disallowed setting. A click allows mobile data.
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(User.isMobileDataAllowed())

        a.clickAndIdle(R.id.settings_about)
        a.waitForFragment<AboutViewFragment>()
        // The About page shows the app's version name.
        assertEquals("1.0", a.findViewById<TextView>(R.id.aboutAppVersion).text.toString())
        a.clickAndIdle(R.id.aboutLegalAgreementBtn)
        a.waitForFragment<LegalAgreementViewFragment>()

        // Back to the login screen: on mobile data the login now goes through.
        a.onBackPressed(); a.onBackPressed(); a.onBackPressed()
        // Now that mobile data is allowed, the same login reaches the legal agreement.
        a.workerLogin()
        a.waitForFragment<LegalAgreementFragment>()
    }

    @Test
    fun faqLoadsTheBundledPage() {
        val a = startWorkerLoginScreen()
        a.clickAndIdle(R.id.worker_help)
        helpRow(a, 0).performClick()
        a.waitForFragment<FAQViewFragment>()
        val page = a.findViewById<WebView>(R.id.webView)
        // The FAQ comes from the app's assets, not the network.
        assertEquals("file:///android_asset/faq.htm", shadowOf(page).lastLoadedUrl)
        // A mail link on a device with no mail app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // true means the WebView does not load the mail link itself.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "mailto:help@example.com"))
    }

    @Test
    fun contactUsRefusesBadEmailAndSendsGoodForm() {
        val a = startWorkerLoginScreen()
        a.clickAndIdle(R.id.worker_help)
        helpRow(a, 1).performClick()
        val form = a.waitForFragment<ContactUsViewFragment>().view as ViewGroup
        // The form's first child is its toolbar, and the send action is the only Button among the
        // toolbar's children.
        val toolbar = form.getChildAt(0) as Toolbar
        val send = (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<Button>().single()
        a.typeInto(R.id.contactUsName, "Field Worker")
        // An address with no dot in its domain is refused with the format error, and nothing is
        // sent.
        a.typeInto(R.id.contactUsEmail, "worker@example")
        a.typeInto(R.id.contactUsFeedback, "The microphone test was unclear.")
        send.performClick()
        assertEquals(appString(R.string.feedback_email_format_error), latestAlertMessage())

        a.typeInto(R.id.contactUsEmail, "worker@example.com")
        send.performClick()
        waitUntil { latestAlertMessage() == appString(R.string.feedback_sent_success) }
        // The server holds exactly one feedback file, and it contains both the address and the
        // message.
        val sent = server.server.feedbackFiles().single().readText()
        assertTrue(sent, sent.contains("worker@example.com") && sent.contains("The microphone test was unclear."))
        // After sending, the screen returns to the help list.
        a.waitForFragment<HelpViewFragment>()
    }

    /** The Help list's row [position], laid out as the screen shows it. */
    private fun helpRow(a: WorkerLoginActivity, position: Int): View {
        // A ListView creates its row views only when laid out. Measuring and laying it out at an
        // exact 480×800 makes getChildAt return the shown rows.
        val list = a.waitForFragment<HelpViewFragment>().view!!.findViewById<ListView>(R.id.helpFeedbackList)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.getChildAt(position)
    }
}
