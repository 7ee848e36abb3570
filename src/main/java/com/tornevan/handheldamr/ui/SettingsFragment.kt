/*
 * Builds the settings screen: a toolbar, a mobile-data switch bound to User, and an About row that
 * opens AboutViewFragment. setupBackToolbar, defined here, is shared with other fragments for
 * their back toolbars.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.User

/**
 * Settings: allow mobile data, and an About row.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_settings, container, false) as ViewGroup
        setupBackToolbar(root.findViewById(R.id.settings_layout), R.string.menu_settings)

        val mobileData = root.findViewById<SwitchCompat>(R.id.settings_mobile_data_switch)
        // Set before the listener is attached, so showing the stored value writes nothing back.
        mobileData.isChecked = User.isMobileDataAllowed()
        mobileData.setOnCheckedChangeListener { _, checked ->
            if (checked) User.allowMobileData() else User.disallowMobileData()
        }

        // Added to the back stack so Back returns here.
        root.findViewById<TextView>(R.id.settings_about).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.view_container, AboutViewFragment())
                    ?.addToBackStack(null)
                    ?.commit()
        }
        return root
    }
}

/**
 * Titles the activity's toolbar, or one added at the top of [container] when the activity has
 * none, with a back arrow that pops the back stack.
 */
internal fun Fragment.setupBackToolbar(container: LinearLayout, title: Int) {
    // Call only while attached: activity!! throws otherwise.
    var toolbar: Toolbar? = activity!!.findViewById(R.id.toolbar)
    if (toolbar == null) {
        toolbar = Toolbar(context)
        toolbar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
        // Index 0 puts the toolbar above the container's existing children.
        container.addView(toolbar, 0)
    }
    toolbar.setTitle(title)
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    toolbar.setNavigationOnClickListener { activity?.supportFragmentManager?.popBackStack() }
}
