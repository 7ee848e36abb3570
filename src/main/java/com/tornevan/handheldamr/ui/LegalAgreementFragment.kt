/*
 * Shows the agreement layout and routes its two buttons. newInstance packs the login details into
 * the arguments; accept reads them back and branches on whether a workerId is present, while
 * decline clears the back stack before showing the login screen.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.tornevan.handheldamr.R

/**
 * The legal agreement shown after login. Accept goes on to the project list (worker login, when
 * a worker id is given) or downloads the script and starts the session (PIN login); decline
 * returns to the login screen.
 */
class LegalAgreementFragment : Fragment() {

    companion object {
        /**
         * Only email is required here, but the PIN path of accept asserts pin, projectId,
         * projectNum, projectName and scriptUrl are non-null, so PIN logins must pass all of them;
         * language may stay null.
         */
        fun newInstance(email: String,
                        pin: String? = null,
                        projectId: String? = null,
                        projectNum: String? = null,
                        projectName: String? = null,
                        scriptUrl: String? = null,
                        workerId: String? = null,
                        language: String? = null) = LegalAgreementFragment().apply {
            arguments = Bundle().apply {
                putString("email", email)
                putString("pin", pin)
                putString("projectId", projectId)
                putString("projectNum", projectNum)
                putString("projectName", projectName)
                putString("scriptUrl", scriptUrl)
                putString("workerId", workerId)
                putString("language", language)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_legal_agreement, container, false) as ViewGroup
        root.findViewById<Button>(R.id.legal_agreement_accept).setOnClickListener { accept() }
        root.findViewById<Button>(R.id.legal_agreement_decline).setOnClickListener { decline() }
        return root
    }

    private fun accept() {
        // Without arguments accept does nothing.
        val args = arguments ?: return
        if (args.getString("workerId") != null) {
            // The agreement is replaced without a back stack entry, so Back does not return to it.
            activity?.supportFragmentManager?.beginTransaction()
                    ?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    ?.replace(R.id.view_container, ProjectFragment())
                    ?.commit()
        } else {
            // Each !! throws if a PIN login was created without that argument; a missing language
            // becomes an empty string.
            downloadScript(args.getString("pin")!!, args.getString("projectId")!!, args.getString("projectNum")!!,
                    args.getString("projectName")!!, args.getString("scriptUrl")!!, args.getString("email")!!,
                    args.getString("language") ?: "")
        }
    }

    private fun decline() {
        // The back stack is cleared first so Back cannot bring the agreement's predecessors back.
        activity?.supportFragmentManager?.run {
            popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // Replaces whatever is shown with a new login screen after the stack is emptied.
            beginTransaction().replace(R.id.view_container, WorkerLoginFragment()).commit()
        }
    }
}
