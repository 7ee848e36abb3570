/*
 * Wraps a record button and its speaker indicator so callers can switch the button between start
 * and stop backgrounds, show or hide both views together, and enable or disable the button.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.view.View
import android.widget.TextView
import com.tornevan.handheldamr.R
import java.lang.ref.WeakReference

internal class ConvoRecordButton(context: Context?, val button: AppCompatButton, private val speakerIndicator: TextView) {

    /**
     * Held weakly; once the context has been collected, updateBackground leaves the background as
     * it is.
     */
    private val contextRef = WeakReference<Context?>(context)

    fun updateBackground(recording: Boolean) {
        contextRef.get()?.let {
            if (recording) button.background = ResourcesCompat.getDrawable(it.resources, R.drawable.button_stop_recording_rounded, null)
            else button.background = ResourcesCompat.getDrawable(it.resources, R.drawable.button_start_recording_rounded, null)
        }
    }

    fun hide() {
        // INVISIBLE keeps both views' layout space, so the views around them do not shift.
        button.visibility = View.INVISIBLE
        speakerIndicator.visibility = View.INVISIBLE
    }

    fun show() {
        button.visibility = View.VISIBLE
        speakerIndicator.visibility = View.VISIBLE
    }

    fun enable() {
        button.isEnabled = true
    }

    fun disable() {
        button.isEnabled = false
    }
}
