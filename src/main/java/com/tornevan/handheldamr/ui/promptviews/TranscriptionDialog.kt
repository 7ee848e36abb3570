/*
 * A DialogFragment whose newInstance stores everything in the arguments and whose onCreateDialog
 * shows either a spinner of options or a text field. A prediction may come from the arguments or
 * later through onAudioRecognized; it is kept in predictedTx, so one arriving before the dialog is
 * built is applied once the field exists. OK sends the trimmed text, or null when empty, to the
 * target fragment.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.prompts.TxPredictionType
import com.tornevan.handheldamr.models.prompts.TxType
import com.tornevan.handheldamr.utilities.audio.AudioToTextHelper

/**
 * Asks for a prompt's transcription: a text field offering the speech prediction, or a list of options.
 * OK hands the text to the target fragment, which must be an [OnSubmitTxListener].
 */
class TranscriptionDialog : DialogFragment(), AudioToTextHelper.AsrCallback {

    interface OnSubmitTxListener {
        fun onSubmitTx(tx: String?)
    }

    private var txEdit: AutoCompleteTextView? = null
    /**
     * Takes precedence over the argument when onCreateDialog runs.
     */
    private var predictedTx: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_transcription, null)
        val edit = view.findViewById<AutoCompleteTextView>(R.id.tx_edit)
        val spinner = view.findViewById<Spinner>(R.id.tx_options)
        // Any type other than the dropdown value gets the text field.
        val dropdown = args.getString(ARG_TX_TYPE) == TxType.DROPDOWN.value
        val currentTx = args.getString(ARG_CURRENT_TX)

        if (dropdown) {
            val options = args.getStringArrayList(ARG_OPTIONS) ?: arrayListOf<String>()
            edit.visibility = View.GONE
            spinner.adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, options)
            // The current transcription is preselected; if it is not among the options, indexOf
            // gives -1 and the first option is used.
            spinner.setSelection(maxOf(options.indexOf(currentTx), 0))
        } else {
            spinner.visibility = View.GONE
            edit.setText(currentTx)
            txEdit = edit
            // Replays the latest prediction now that txEdit exists.
            onAudioRecognized(predictedTx ?: args.getString(ARG_PREDICTED_TX))
        }

        return AlertDialog.Builder(activity)
                .setTitle(R.string.transcription_title)
                .setView(view)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val tx = if (dropdown) spinner.selectedItem as String? else edit.text.toString().trim()
                    (targetFragment as? OnSubmitTxListener)?.onSubmitTx(tx?.takeIf { it.isNotEmpty() })
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    /**
     * Offers the prediction: prefilled when empty for showFullPrediction, else as the completion.
     * AudioToTextHelper's "error" result is not offered.
     */
    override fun onAudioRecognized(predictedTx: String?) {
        if (predictedTx.isNullOrBlank() || predictedTx == "error") return
        this.predictedTx = predictedTx
        // Before the dialog is built the prediction is only stored.
        val edit = txEdit ?: return
        if (arguments?.getString(ARG_PREDICTION_TYPE) == TxPredictionType.FULL_PREDICTION.value) {
            // A full prediction only fills an empty field, never replacing existing text; other
            // prediction types offer it as the only autocomplete suggestion.
            if (edit.text.isEmpty()) edit.setText(predictedTx)
        } else {
            edit.setAdapter(ArrayAdapter(edit.context, android.R.layout.simple_dropdown_item_1line, listOf(predictedTx)))
        }
    }

    companion object {
        private const val ARG_CURRENT_TX = "currentTx"
        private const val ARG_TX_TYPE = "txType"
        private const val ARG_PREDICTED_TX = "predictedTx"
        private const val ARG_OPTIONS = "options"
        private const val ARG_PREDICTION_TYPE = "predictedTxCount"

        /**
         * [predictedTxCount] is the TxPredictionType value; [allowPartialTx] is true for free text, which
         * the "text" type already gives, so it changes nothing here.
         */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
                currentTx: String?,
                txType: String,
                allowPartialTx: Boolean,
                predictedTx: String?,
                options: List<*>?,
                predictedTxCount: String
        ): TranscriptionDialog = TranscriptionDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_CURRENT_TX, currentTx)
                putString(ARG_TX_TYPE, txType)
                putString(ARG_PREDICTED_TX, predictedTx)
                // Options are stored as their toString values; null options store null and the
                // dialog falls back to an empty list.
                putStringArrayList(ARG_OPTIONS, options?.mapTo(ArrayList()) { it.toString() })
                putString(ARG_PREDICTION_TYPE, predictedTxCount)
            }
        }
    }
}
