/*
 * Shows a loudness reading as a progress bar and a coloured label. Above -15 dB is HIGH in red,
 * below -35 dB is LOW in blue, and anything else is OK in green.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.widget.ProgressBar
import android.widget.TextView

internal class NoiseMeterView(
        private val meterBar: ProgressBar,
        private val meterText: TextView
) {

    fun postData(dbRMS: Float, scaledDbRMS: Int) {
        val text: String
        val color: Int

        // Exactly -15 and exactly -35 both fall into OK.
        when {
            dbRMS > -15 -> {
                text = "HIGH"
                color = Color.RED
            }
            dbRMS < -35 -> {
                text = "LOW"
                color = Color.BLUE
            }
            else -> {
                text = "OK"
                color = Color.GREEN
            }
        }

        (meterBar.progressDrawable as LayerDrawable).getDrawable(1).setColorFilter(color, PorterDuff.Mode.SRC_IN)
        meterBar.progress = scaledDbRMS
        // For example, -20.5 gives "OK (-20.50 dB)"; the decimal separator follows the default
        // locale.
        meterText.text = String.format("%s (%.2f dB)", text, dbRMS)
        meterText.setTextColor(color)
    }

    fun reset() {
        meterBar.progress = 0
        meterText.text = null
    }
}
