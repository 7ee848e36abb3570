/*
 * Login screen that checks an email, project ID and PIN, then opens a session and moves on to the
 * legal agreement. submit runs validate first and only then starts a LoginTask on the thread pool.
 * The PIN goes into the request path, and the project ID, email, app build version and OS go in as
 * name/value pairs. When the task calls back, stored token and worker data are cleared and
 * LegalAgreementFragment replaces this screen. Two links push the worker login or help screen onto
 * the back stack, so Back returns here.
 */
package com.tornevan.handheldamr.ui

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.text.InputType
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities

class LoginFragment : Fragment() {
    /**
     * Set in onCreateView; reading these before the view is created throws, since they are
     * lateinit.
     */
    private lateinit var email: EditText
    private lateinit var projectId: EditText
    private lateinit var pin: EditText
    private lateinit var submit: AppCompatButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_login, container, false) as ViewGroup

        email = rootView.findViewById(R.id.email)
        projectId = rootView.findViewById(R.id.project_id)
        pin = rootView.findViewById(R.id.pin)
        submit = rootView.findViewById(R.id.submit)

        submit.setOnClickListener { submit() }
        // Cleared each time the view is created, so no task ID is kept when this screen is shown.
        User.removeTaskId()

        // Unlike setInputType, this changes only the keyboard type and leaves the field's display
        // transformation as the layout set it.
        pin.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // The Done action or an Enter key press triggers the same path as tapping the button.
        // Returning true consumes the event; any other action returns false and is left to the
        // default handling.
        pin.setOnEditorActionListener { _: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                submit.performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        val goToWorkerLoginLayoutTV = rootView.findViewById<TextView>(R.id.go_to_worker_login_layout)

        goToWorkerLoginLayoutTV.setOnClickListener { _: View ->

            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, WorkerLoginFragment())?.addToBackStack(null)?.commit()
        }


        val helpLayoutTV = rootView.findViewById<TextView>(R.id.help)
        helpLayoutTV.setOnClickListener { _: View ->
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, HelpViewFragment())?.addToBackStack(null)?.commit()
        }

        return rootView
    }

    /**
     * The keyboard is hidden before validation, so it also closes when a field is rejected.
     */
    private fun submit() {
        DeviceUtilities.hideSoftKeyboard(activity)
        if (!this.validate()) {
            return
        }

        val emailStr = email.text.toString()
        val projectIdStr = projectId.text.toString()
        val pinStr = pin.text.toString()

        // Stops if the fragment has no context, so the later context!! has a value.
        context ?: return
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        LoginTask(
                activity!!,
                "https://collect.example/amr/v6/pins/" + pinStr + "/sessions",
                listOf(
                        Pair("projectID", projectIdStr),
                        Pair("email", emailStr)
                ),
                listOf(
                        Pair("app_version", DeviceUtilities.getAppBuildVersion(context!!)),
                        Pair("os", "android")
                ),
                { pin, projectId, projectNum, projectName, scriptUrl, language ->
                    run {
                        // Stored token and worker ID are removed and the project type is set empty
                        // before the agreement screen opens, so those values are cleared.
                        User.removeToken()
                        User.removeWorkerId()
                        User.setProjectType("")

                        // Here pin and projectId are the callback's parameters and shadow the
                        // fields of the same names, while emailStr is the email typed in the form.
                        val legalFragment = LegalAgreementFragment.newInstance(emailStr,
                                pin,
                                projectId,
                                projectNum,
                                projectName,
                                scriptUrl,
                                language = language
                        )

                        // Not added to the back stack, so Back from the agreement does not return
                        // to this form. The answer may come while the screen is stopped, after its
                        // state was saved, so that state loss is allowed.
                        activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)?.replace(R.id.view_container, legalFragment)?.commitAllowingStateLoss()
                    }
                }

        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Checks run in order (empty email, empty project ID, empty PIN, then email format), and only
     * the first failure is reported. Its field gets the error text and focus, and false is
     * returned. For example, an email of "abc" with the other fields filled passes the empty
     * checks and fails the format check.
     */
    private fun validate(): Boolean {
        val emailStr = email.text.toString()
        // Trimming makes a field with only spaces count as empty.
        if (emailStr.trim().isEmpty()) {
            email.error = context?.getString(R.string.input_empty)
            email.requestFocus()
            return false
        }

        val projectIdStr = projectId.text.toString()
        if (projectIdStr.trim().isEmpty()) {
            projectId.error = context?.getString(R.string.input_empty)
            projectId.requestFocus()
            return false
        }

        val pinStr = pin.text.toString()
        if (pinStr.trim().isEmpty()) {
            pin.error = context?.getString(R.string.input_empty)
            pin.requestFocus()
            return false
        }

        val pattern = Patterns.EMAIL_ADDRESS
        // The untrimmed text is matched, so an email with leading or trailing spaces passes the
        // empty check but fails here.
        if (!pattern.matcher(email.text.toString()).matches()) {
            email.error = context?.getString(R.string.feedback_email_format_error)
            email.requestFocus()
            return false
        }

        return true
    }
}
