/*
 * Shows a feedback form whose project ID and PIN fields are prefilled and locked when the fragment
 * is created with both values. The toolbar is either borrowed from the activity or built here, and
 * it gets a send button that calls submit. submit checks the fields in a fixed order and then
 * posts them on a background thread, together with the logger's file contents and device details.
 * The result is shown in a dialog on the UI thread, and the back stack is popped on success.
 * onDestroyView takes the button back off the toolbar and hides the keyboard.
 */
package com.tornevan.handheldamr.ui

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.tornevan.handheldamr.utilities.readContent

import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.uiThread

class ContactUsViewFragment : Fragment() {
    companion object {
        /**
         * Arguments are attached only when both projectId and pin are non-null, while email may be
         * null. For example, newInstance("A1", null, "x@y") returns a fragment with no arguments,
         * so every field stays empty and editable.
         */
        fun newInstance(projectId: String?, pin: String?, email: String?): ContactUsViewFragment {
            val fragment = ContactUsViewFragment()
            projectId?.let { id ->
                pin?.let { key ->
                    val bundle = Bundle()
                    bundle.putString("projectId", id)
                    bundle.putString("pin", key)
                    bundle.putString("email", email)
                    fragment.arguments = bundle
                }
            }
            return fragment
        }
    }

    /**
     * These fields are assigned in onCreateView, and submitBtn in setupToolbar; submit and
     * onDestroyView read them without null checks.
     */
    lateinit private var nameField: EditText
    lateinit private var emailField: EditText
    lateinit private var pinField: EditText
    lateinit private var projectIdField: EditText
    lateinit private var feedbackField: EditText
    lateinit private var submitBtn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With resize mode the keyboard shrinks the window rather than covering the lower fields.
        activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)

        val view = inflater.inflate(R.layout.contact_us, container, false) as ViewGroup

        // setupToolbar also creates submitBtn, so it must run before the user can submit and
        // before onDestroyView runs.
        setupToolbar(view.findViewById(R.id.contact_us_layout))

        nameField = view.findViewById(R.id.contactUsName)
        emailField = view.findViewById(R.id.contactUsEmail)
        pinField = view.findViewById(R.id.contactUsPin)
        projectIdField = view.findViewById(R.id.contactUsProjectID)
        feedbackField = view.findViewById(R.id.contactUsFeedback)

        // This block runs only when newInstance supplied both ID and PIN; locking those fields
        // keeps the submission on the PIN-specific address chosen by getUrl.
        arguments?.run {
            emailField.setText(getString("email"))
            projectIdField.setText(getString("projectId"))
            pinField.setText(getString("pin"))

            projectIdField.isEnabled = false
            pinField.isEnabled = false
            val projectIdLbl: TextInputLayout = view.findViewById(R.id.contactUsProjectIDLayout)
            val pinLabel: TextInputLayout = view.findViewById(R.id.contactUsPinFieldLayout)
            projectIdLbl.hint = activity!!.getString(R.string.project_number)
            pinLabel.hint = activity!!.getString(R.string.pin)
        }

        return view
    }

    private fun setupToolbar(viewRoot: LinearLayout) {
        // The activity's toolbar is reused when it has one; otherwise a new toolbar is inserted at
        // index 0 of this fragment's root so it sits above the form.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar == null) {
            toolbar = Toolbar(context!!)
            toolbar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE

            viewRoot.addView(toolbar, 0)
        }

        toolbar.setTitle(R.string.menu_contact_us)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow pops the fragment back stack, and the null check covers a click arriving
        // after the fragment has detached.
        toolbar.setNavigationOnClickListener {
            if (activity == null)
                return@setNavigationOnClickListener

            val manager = activity!!.supportFragmentManager
            manager.popBackStack()
        }

        // END gravity places the send button at the trailing edge of the toolbar.
        val layoutParams = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.END
        submitBtn = Button(context!!)
        submitBtn.layoutParams = layoutParams
        submitBtn.setBackgroundColor(Color.TRANSPARENT)
        submitBtn.setText(R.string.send)
        submitBtn.setTextColor(resources.getColor(R.color.whiteOpaque))
        submitBtn.textSize = 16f
        submitBtn.setOnClickListener {
            submit()
        }

        // The toolbar may belong to the activity and outlive this view, which is why onDestroyView
        // removes the button again.
        toolbar.addView(submitBtn)
    }

    fun submit() {
        submitBtn.isEnabled = false

        // The predicate trims every character up to and including space, control characters among
        // them.
        val name = nameField.text.toString().trim { it <= ' ' }
        val email = emailField.text.toString().trim { it <= ' ' }
        val pin = pinField.text.toString().trim { it <= ' ' }
        val projectId = projectIdField.text.toString().trim { it <= ' ' }
        val feedback = feedbackField.text.toString().trim { it <= ' ' }

        when {
            // Only the first failing check raises an alert; empty name with a malformed email
            // shows just the missing-information message.
            name.isEmpty() || email.isEmpty() || feedback.isEmpty() -> {
                context?.alert(R.string.feedback_missing_info, R.string.missing_information) {
                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
            // The email is checked against the platform's EMAIL_ADDRESS pattern.
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                context?.alert(R.string.feedback_email_format_error, R.string.invalid_email) {
                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
            // The check fails when exactly one of PIN and project ID is filled. PIN "1234" with an
            // empty ID is rejected; both empty uses the general address, and both filled uses the
            // PIN address.
            pin.isEmpty() xor projectId.isEmpty() -> {
                context?.alert(R.string.no_pin_or_id_message, R.string.feedback_error) {
                    positiveButton(android.R.string.ok) {}
                }?.show()
            }
            else -> {
                context?.also { context ->
                    val progressDialog = context.indeterminateProgressDialog("Submitting feedback...")
                    progressDialog.setCancelable(false)
                    progressDialog.setCanceledOnTouchOutside(false)
                    progressDialog.show()
                    doAsync {
                        try {
                            // The log entry holds the whole logger file when logPath is non-null,
                            // otherwise "N/A".
                            val params = arrayListOf(
                                    "name" to name,
                                    "email" to email,
                                    "log" to ( Logger.logPath?.let { readContent(it) } ?: "N/A" ),
                                    "content" to feedback,
                                    "os" to DeviceUtilities.OSInfo,
                                    "app_version" to DeviceUtilities.getAppBuildVersion(context)
                            )

                            // The request target is picked by getUrl from the trimmed PIN and
                            // project ID.
                            val res = HttpClient.post(getUrl(pin, projectId), null, params)
                            if (res.isSuccessful) {
                                uiThread {
                                    context.alert(R.string.feedback_sent_success, R.string.feedback_sent) {
                                        positiveButton(android.R.string.ok) {}
                                    }.show()
                                    progressDialog.dismiss()
                                    val manager = activity?.supportFragmentManager
                                    manager?.popBackStack()
                                }
                                // Logging runs on the background thread, independently of the
                                // queued UI block.
                                Logger.i("Sent feedback from '$email'")
                            } else {
                                uiThread {
                                    context.alert(R.string.feedback_sent_fail, R.string.server_error) {
                                        positiveButton(android.R.string.ok) {}
                                    }.show()
                                    progressDialog.dismiss()
                                }
                                Logger.e("Unable to send feedback from '$email'")
                                // The server's error body, if any, is read only to be logged.
                                val err = res.body()?.string()
                                Logger.e(err)
                            }
                        } catch (e: Exception) {
                            uiThread {
                                context.alert(R.string.feedback_sent_fail, R.string.server_error) {
                                    positiveButton(android.R.string.ok) {}
                                }.show()

                                progressDialog.dismiss()
                            }
                            Logger.e("Unable to send feedback from '$email'")
                            Logger.e(e)
                        }
                    }
                }
            }
        }

        // Reached synchronously in every branch, including right after the request is handed to
        // the background thread.
        submitBtn.isEnabled = true
    }

    /**
     * The PIN-scoped address is used only when both values are non-empty; otherwise the general
     * feedback address is returned. Both values are inserted into the string exactly as given.
     */
    fun getUrl(pin: String, id: String): String {
        return if (pin.isEmpty() || id.isEmpty()) {
            "https://feedback-api.example/amr/v6/feedback"
        } else {
            "https://feedback-api.example/amr/v6/pins/$pin/feedback?projectID=$id"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The button's parent is the toolbar it was added to in setupToolbar.
        val layout = submitBtn.parent as ViewGroup
        layout.removeView(submitBtn)
        DeviceUtilities.hideSoftKeyboard(activity)
    }
}
