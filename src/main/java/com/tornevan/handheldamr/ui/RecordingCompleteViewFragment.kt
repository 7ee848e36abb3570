/*
 * Keeps the upload state in fields that the UploadListener methods update and that render paints
 * onto the views. The state outlives the view: render does nothing while there is none, and
 * onCreateView paints the latest state. The starting counts come from the arguments.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.uploader.UploadManager

/**
 * Shown when every prompt is answered: follows the background upload (prompt being uploaded,
 * percent and size, uploaded / total) until the session is complete. The upload service calls
 * the listener methods on the main thread.
 */
class RecordingCompleteViewFragment : Fragment(), UploadManager.UploadListener {

    /**
     * Kept outside the views so updates arriving while the view is destroyed still show when it is
     * recreated.
     */
    private var totalPrompts = 0
    private var numUploaded = 0
    private var promptNum = 0
    private var percent = 0
    private var sizeText = ""
    /**
     * Once set it stays set: the completion message replaces the prompt line and the progress bar
     * stays hidden.
     */
    private var completed = false

    private var statusText: TextView? = null
    private var promptText: TextView? = null
    private var sizeView: TextView? = null
    private var progressBar: ProgressBar? = null

    companion object {
        fun newInstance(totalPrompts: Int, numUploaded: Int) = RecordingCompleteViewFragment().apply {
            arguments = Bundle().apply {
                putInt("totalPrompts", totalPrompts)
                putInt("numUploaded", numUploaded)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            totalPrompts = it.getInt("totalPrompts")
            numUploaded = it.getInt("numUploaded")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_recording_complete, container, false) as ViewGroup
        statusText = root.findViewById(R.id.recording_complete_status)
        promptText = root.findViewById(R.id.recording_complete_prompt)
        sizeView = root.findViewById(R.id.recording_complete_size)
        progressBar = root.findViewById(R.id.recording_complete_progress)
        render()
        return root
    }

    /**
     * Nulling the views turns render into a no-op until the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        statusText = null
        promptText = null
        sizeView = null
        progressBar = null
    }

    /**
     * A new prompt starts at 0% with no size, so the previous prompt's progress is not shown.
     */
    override fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
        this.promptNum = promptNum
        percent = 0
        sizeText = ""
        update(totalPrompts, uploadedPrompts)
    }

    override fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String) {
        this.promptNum = promptNum
        percent = progress
        // Example: progressSize "X" and 45 give "X (45%)".
        sizeText = "$progressSize ($progress%)"
        render()
    }

    override fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) =
            update(totalPrompts, uploadedPrompts)

    override fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
        // promptNum 0 means nothing is uploading, which hides the size and progress bar.
        this.promptNum = 0
        update(totalPrompts, uploadedPrompts)
    }

    override fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int) {
        completed = true
        update(totalPrompts, uploadedPrompts)
    }

    private fun update(total: Int, uploaded: Int) {
        totalPrompts = total
        numUploaded = uploaded
        render()
    }

    private fun render() {
        // statusText stands for the whole view: null means there is none to paint.
        val status = statusText ?: return
        // Example: 3 of 10 uploaded replaces #PROGRESS# with "3 / 10".
        status.text = getString(R.string.notification_upload_status).replace("#PROGRESS#", "$numUploaded / $totalPrompts")
        val uploading = promptNum > 0 && !completed
        promptText?.text = when {
            completed -> getString(R.string.complete_session_message)
            uploading -> getString(R.string.uploading_prompt).replace("#PROMPT_NUM#", "$promptNum")
            else -> ""
        }
        sizeView?.text = if (uploading) sizeText else ""
        progressBar?.visibility = if (uploading) View.VISIBLE else View.INVISIBLE
        // Set even while hidden, so the bar is current when it reappears.
        progressBar?.progress = percent
    }
}
