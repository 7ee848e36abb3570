/*
 * Shows an elapsed time in a text view, with a "--:--:--" placeholder at construction and on
 * reset.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.widget.TextView
import com.tornevan.handheldamr.utilities.convertTimeToString

internal class TimerView(private val view: TextView) {

    init {
        reset()
    }

    fun postData(time: Long) {
        view.text = convertTimeToString(time)
    }

    fun reset() {
        view.text = "--:--:--"
    }
}
