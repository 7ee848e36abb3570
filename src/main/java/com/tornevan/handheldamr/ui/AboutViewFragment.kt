/*
 * Shows the About screen by inflating its layout, fitting a toolbar whose back arrow pops the back
 * stack, and filling in a fixed build date plus the version and build number from DeviceUtilities.
 * The legal-agreement button pushes LegalAgreementViewFragment onto the back stack, so going back
 * returns here.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.utilities.DeviceUtilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class AboutViewFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.about, container, false) as ViewGroup
        val toolbarContainer = layout.findViewById<LinearLayout>(R.id.about_layout)
        setupToolbar(toolbarContainer)

        val aboutBuildDate = layout.findViewById<TextView>(R.id.aboutBuildDate)
        val aboutAppVersion = layout.findViewById<TextView>(R.id.aboutAppVersion)
        val aboutBuildNumber = layout.findViewById<TextView>(R.id.aboutBuildNumber)
        val legalAgreementBtn = layout.findViewById<TextView>(R.id.aboutLegalAgreementBtn)
        legalAgreementBtn.setOnClickListener { viewLegalAgreement() }
        // Any exception here is swallowed, so the screen still shows, with the field that failed
        // and the ones after it left as laid out.
        try {
            // A fixed instant in epoch milliseconds, formatted below in UTC.
            val buildDate = Date(1576723421324L)
            val sf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'")
            sf.timeZone = TimeZone.getTimeZone("UTC")
            aboutBuildDate.text = sf.format(buildDate)

            // Without an attached context, the version fields keep their layout text.
            context?.let { aboutAppVersion.text = DeviceUtilities.getAppBuildVersion(it) }
            context?.let { aboutBuildNumber.text =
                DeviceUtilities.getAppBuildNumber(it).toString() }
        } catch (ignored: Exception) {
        }
        return layout
    }

    private fun viewLegalAgreement() {
        // Replaces whatever fills view_container and records the change on the back stack, so the
        // legal screen's back action returns here.
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.view_container, LegalAgreementViewFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun setupToolbar(container: LinearLayout) {
        // activity!! throws if the fragment is not attached.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        // The activity's own toolbar is reused when it has one; otherwise a styled toolbar is
        // placed first in this layout, so it lives only as long as this view.
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.about)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Back pops the activity's back stack, which leaves this screen only if it was added to
        // that stack.
        toolbar.setNavigationOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
