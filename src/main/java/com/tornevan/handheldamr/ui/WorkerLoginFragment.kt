/*
 * Handles worker sign-in by email and password. Creating the view clears any stored worker and
 * task ids and wires up links to PIN login and help. These links are pushed on the back stack so
 * Back returns to this form. On submit, validate checks the fields, and the credentials and app
 * metadata are then sent by a WorkerLoginTask on the thread pool. Its success callback stores the
 * email and replaces the screen with LegalAgreementFragment for the returned worker id.
 */
package com.tornevan.handheldamr.ui

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities

class WorkerLoginFragment : Fragment() {

    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var submit: AppCompatButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_worker_login, container, false) as ViewGroup

        email = root.findViewById(R.id.worker_email)
        password = root.findViewById(R.id.password)

        submit = root.findViewById(R.id.worker_login_submit)
        submit.setOnClickListener{ submit() }

        // This runs every time the view is created, including when the user returns here from the
        // back stack.
        User.removeWorkerId()
        User.removeTaskId()

        root.findViewById<TextView>(R.id.go_to_pin_login_layout).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.view_container, LoginFragment())
                    ?.addToBackStack(null)
                    ?.commit()
        }

        root.findViewById<TextView>(R.id.worker_help).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.view_container, HelpViewFragment())
                    ?.addToBackStack(null)
                    ?.commit()
        }

        return root
    }

    private fun submit() {

        // Hide Keyboard
        DeviceUtilities.hideSoftKeyboard(activity)

        // When validation fails, the field keeps its error message and focus, and no request is
        // sent.
        if (!validate()) {
            return
        }

        val url = "https://api.example/amr/v6/login"

        // This local shadows the EditText field, so the callback below captures the plain string.
        val email = email.text.toString()

        val postKey = "password"
        val postData = password.text.toString()

        val postDataList = listOf(postKey to postData, "email" to email)

        User.storeToken("")

        // If the fragment has no context, for example after it is detached, nothing is sent.
        context?.let {
            val metaDataList = listOf(
                "app_version" to DeviceUtilities.getAppBuildVersion(it),
                "os" to "android"
            )

            // The task runs on the thread pool executor rather than AsyncTask's default serial
            // one, and the lambda receives the worker id on success.
            WorkerLoginTask(
                activity!!,
                url,
                postDataList,
                metaDataList,
                { workerId ->
                    User.storeEmail(email)
                    // The legal screen replaces this one without a back-stack entry, and the
                    // animations slide it in from the right.
                    val legalAgreementFragment = LegalAgreementFragment.newInstance(email, workerId = workerId)
                    activity?.supportFragmentManager?.beginTransaction()
                            ?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            ?.replace(R.id.view_container, legalAgreementFragment)
                            ?.commit()
                }
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
    /**
     * Checks run in a fixed order (empty email, empty password, then email format) and stop at the
     * first failure. For example, an email of "  " shows input_empty on the email field and the
     * password is never checked.
     */
    private fun validate(): Boolean {
        val emailStr = email.text.toString()
        if (emailStr.trim().isEmpty()) {
            email.error = context?.getString(R.string.input_empty)
            email.requestFocus()
            return false
        }
        val passwordStr = password.text.toString()
        if (passwordStr.trim().isEmpty()) {
            password.error = context?.getString(R.string.input_empty)
            password.requestFocus()
            return false
        }
        // The format check uses the untrimmed text, so an address with a trailing space fails here
        // even though it passed the emptiness check.
        if (!Patterns.EMAIL_ADDRESS.matcher(email.text.toString()).matches()) {
            email.error = context?.getString(R.string.feedback_email_format_error)
            email.requestFocus()
            return false
        }
        return true
    }
}
