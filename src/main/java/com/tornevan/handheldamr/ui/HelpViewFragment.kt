/*
 * Shows a help screen with a two-row list, FAQ and Contact Us, and a toolbar whose back arrow pops
 * the fragment back stack. newInstance stores the project ID, pin and email as arguments, and
 * onItemTapped reads them back to pass to the contact screen. ListRowAdapter receives this
 * fragment and reports row taps to it. Position 0 opens the FAQ, and any other position opens
 * Contact Us. Both screens replace view_container and are added to the back stack.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import com.tornevan.handheldamr.R

class HelpViewFragment: Fragment() {

    companion object {
        fun newInstance(projectID: String?, pin: String?, email: String?) : HelpViewFragment {
            val helpViewFragment = HelpViewFragment()
            // If either the ID or the pin is null, no bundle is set, so the contact screen later
            // gets all three as null; email alone may be null.
            if (projectID != null && pin != null) {
                val bundle = Bundle()
                bundle.putString("projectID", projectID)
                bundle.putString("pin", pin)
                bundle.putString("email", email)
                helpViewFragment.arguments = bundle
            }
            return helpViewFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.help_and_feedback, container, false) as ViewGroup
        setupToolbar(v.findViewById<View>(R.id.help_and_feedback_layout) as LinearLayout)

        val lv = v.findViewById<View>(R.id.helpFeedbackList) as ListView
        // The icons and labels are matched by index, and index 0 must stay FAQ to agree with
        // onItemTapped.
        val images = intArrayOf(R.drawable.ic_help_black_24dp, R.drawable.ic_feedback_black_24dp)
        val items = arrayOf("FAQ", "Contact Us")
        // The adapter is attached only when the fragment has a context; otherwise the list stays
        // empty.
        context?.let { context ->
            val adapter = ListRowAdapter(context, this, images, items)
            lv.adapter = adapter
        }
        return v
    }

    fun onItemTapped(position: Int) {
        // if FAQ row was selected
        if (position == 0) {
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, FAQViewFragment())?.addToBackStack(null)?.commit()
        }
        // if Contact Us was selected
        else {
            // These default to null so that a fragment created without arguments still opens the
            // contact screen.
            var projectID: String? = null
            var pin: String? = null
            var email: String? = null
            arguments?.let {
                projectID = it.getString("projectID")
                pin = it.getString("pin")
                email = it.getString("email")
            }
            activity?.supportFragmentManager?.beginTransaction()?.let { ft ->
                ft.replace(R.id.view_container, ContactUsViewFragment.newInstance(projectID, pin, email))
                ft.addToBackStack(null)
                ft.commit()
            }
        }
    }

    private fun setupToolbar(v: LinearLayout) {

        // An existing activity toolbar is reused; otherwise one is built and inserted at index 0
        // so it sits at the top of the layout.
        var toolbar: Toolbar? = activity!!.findViewById<Toolbar>(R.id.toolbar)

        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            v.addView(toolbar,0)
        }
        toolbar.setTitle(R.string.menu_help_feedback)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Popping the back stack returns to whichever screen added this fragment with
        // addToBackStack.
        toolbar.setNavigationOnClickListener { activity!!.supportFragmentManager.popBackStack() }
    }
}
