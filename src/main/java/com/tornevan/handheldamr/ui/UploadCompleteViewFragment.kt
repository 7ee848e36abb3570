/*
 * Shows the end-of-upload screen and sends the user on from there. newInstance packs the upload
 * details into the arguments bundle, and onCreate unpacks them into fields before onCreateView
 * fills the message template with them. workerId and projectType are read from User when the
 * fragment object is built, and they decide both the message text and what the OK button does. The
 * close button runs onExit and ends the activity's task stack. The OK button either calls onLogout
 * or swaps the view container to a project list or a new task.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatButton
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.User

class UploadCompleteViewFragment : Fragment() {

    private lateinit var pin: String
    private lateinit var projectId: String
    private lateinit var projectNum: String
    private lateinit var projectName: String
    private var numUploaded: Int = 0
    private var totalPrompts: Int = 0
    /**
     * Only an empty string counts as "no worker" in the checks below, and a null id takes the same
     * path as a set one.
     */
    var workerId: String? = User.workerId
    var projectType: String? = User.getProjectType()

    /**
     * Invoked from the close button and again from onDestroy.
     */
    var onExit: (() -> Unit)? = null

    var onLogout: (() -> Unit)? = null

    companion object {
        /**
         * The numeric ids are stored as strings, e.g. projectId 42 becomes "42", which is why
         * onCreate reads them back with getString.
         */
        fun newInstance(
            pin: String,
            projectId: Int,
            projectNum: Int,
            projectName: String,
            numUploaded: Int,
            totalPrompts: Int
        ): UploadCompleteViewFragment {
            return UploadCompleteViewFragment().apply {
                arguments = Bundle().apply {
                    putString("pin", pin)
                    putString("projectId", projectId.toString())
                    putString("projectNum", projectNum.toString())
                    putString("projectName", projectName)
                    putInt("numUploaded", numUploaded)
                    putInt("totalPrompts", totalPrompts)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data passed to arguments
        arguments?.let {
            // A missing string key falls back to "", and a missing int key gives 0 from getInt.
            pin = it.getString("pin") ?: ""
            projectId = it.getString("projectId") ?: ""
            projectNum = it.getString("projectNum") ?: ""
            projectName = it.getString("projectName") ?: ""
            numUploaded = it.getInt("numUploaded")
            totalPrompts = it.getInt("totalPrompts")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_upload_complete, container, false) as ViewGroup
        val uploadDoneText = root.findViewById<TextView>(R.id.uploadDoneMsg)
        val uploadDoneCloseBtn = root.findViewById<AppCompatButton>(R.id.uploadDoneCloseBtn)
        val uploadDoneOkBtn = root.findViewById<AppCompatButton>(R.id.uploadDoneOkBtn)

        // worker id is set, offer to complete another task
        if (workerId != "") {
            // This replaces the layout's default text, and the placeholder substitution below then
            // works on whichever text is in place.
            uploadDoneText.setText(R.string.complete_another_task_message)
            uploadDoneOkBtn.setText(R.string.complete_another_task)
        }

        // With numUploaded 3 and totalPrompts 5, "#PROMPT_NUM#" becomes "3/5". A placeholder that
        // is absent from the text leaves the text unchanged.
        uploadDoneText.text = (uploadDoneText.text as String)
                .replace("#PROMPT_NUM#", "$numUploaded/$totalPrompts")
                .replace("#PROJECT_NAME#", projectName)
                .replace("#PIN#", pin)

        // Lets a long message scroll inside the TextView instead of being cut off.
        uploadDoneText.movementMethod = ScrollingMovementMethod()

        uploadDoneCloseBtn.setOnClickListener {
            onExit?.invoke()
            // Finishes this activity and the activities below it in the task that share its
            // affinity.
            activity?.finishAffinity()
        }

        uploadDoneOkBtn.setOnClickListener {
            // worker id is empty, log out
            if (workerId == "") {
                onLogout?.invoke()
            } else {
                // Dynamic projects go back to the project list, while other projects start a
                // TaskFragment for the stored projectId.
                if (projectType == "dynamic") {
                    // No back-stack entry is added, so Back does not return to this screen.
                    activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, ProjectFragment())?.commit()
                } else {
                    // Launch new task
                    val taskFragment = TaskFragment.newInstance(1, projectId)
                    // Add task fragment to view container
                    activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, taskFragment)?.commit()
                }
            }
        }

        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs whenever the fragment is destroyed, including after the close button has already
        // invoked it.
        onExit?.invoke()
    }

}
