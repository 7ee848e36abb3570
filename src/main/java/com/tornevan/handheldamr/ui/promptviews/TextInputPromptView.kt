/*
 * Builds one input per entry of prompt.content on each onCreateView, filling answers, showErrors
 * and texts in the same order, so index i in each list is field i. Submit checks every field
 * through prompt.setUserInput and shows each field's result; only when all pass is the prompt
 * written to file and handed to promptViewInterface. The prompt is fetched once in onCreate.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatButton
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.CharLengthGreaterThanMaxException
import com.tornevan.handheldamr.models.CharLengthLessThanMinException
import com.tornevan.handheldamr.models.FloatGreaterThanMaxException
import com.tornevan.handheldamr.models.FloatLessThanMinException
import com.tornevan.handheldamr.models.InputEmptyException
import com.tornevan.handheldamr.models.IntGreaterThanMaxException
import com.tornevan.handheldamr.models.IntLessThanMinException
import com.tornevan.handheldamr.models.InvalidFormatException
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import java.io.IOException

/**
 * Text-input prompt: one input per field of the prompt (labelled by "label", shaped by "type",
 * a dropdown listing "options"), each answer validated on submit and written as JSON.
 */
internal class TextInputPromptView : PromptView() {

    // The prompt has no text of its own; zoom scales the fields instead.
    override var webView: WebView? = null

    /**
     * The cast throws unless the host supplies a TextInputPrompt.
     */
    private lateinit var prompt: TextInputPrompt

    private lateinit var btnSubmit: AppCompatButton

    /** Per field: reads its answer, and shows its error (null clears it). */
    private val answers = mutableListOf<() -> String>()
    private val showErrors = mutableListOf<(String?) -> Unit>()
    /**
     * The label or edit views that zoom rescales.
     */
    private val texts = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prompt = promptViewInterface?.getPrompt() as TextInputPrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_prompt_text_input, container, false) as ViewGroup
        val fields = view.findViewById<LinearLayout>(R.id.fields_container)
        // onCreateView can run again for the same fragment; clearing keeps index i pointing at the
        // new views.
        answers.clear()
        showErrors.clear()
        texts.clear()
        prompt.content.forEach { addField(fields, it) }
        btnSubmit = view.findViewById(R.id.btn_submit)
        btnSubmit.setOnClickListener(this)
        return view
    }

    private fun addField(fields: LinearLayout, field: Map<String, Any>) {
        val context = fields.context
        val label = (field["label"] ?: field["name"] ?: "").toString()
        val type = field["type"]
        // Only these types get a spinner; any other type, unknown or missing, gets a text field.
        if (type == "bool" || type == "boolean" || type == "dropdown") {
            // A blank first entry leaves the field unanswered until something is picked.
            val values = if (type == "dropdown") listOf("") + (field["options"] as? List<*>).orEmpty().map { it.toString() }
                         else listOf("", "true", "false")
            // Booleans show localized yes and no but answer "true" and "false"; dropdown entries
            // show and answer the same text.
            val titles = if (type == "dropdown") values else listOf("", getString(R.string.text_input_yes), getString(R.string.text_input_no))
            val spinner = Spinner(context).apply {
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, titles)
            }
            val labelView = TextView(context).apply { text = label }
            fields.addView(labelView)
            fields.addView(spinner)
            texts.add(labelView)
            // Read at submit time; the blank entry at position 0 answers "".
            answers.add { values[spinner.selectedItemPosition] }
            // A spinner has no error slot, so the label carries the error.
            showErrors.add { error -> labelView.error = error }
        } else {
            val layout = TextInputLayout(context).apply { hint = label }
            val edit = TextInputEditText(context).apply {
                // Only the keyboard is chosen here; the prompt does the validation.
                inputType = when (type) {
                    "int", "integer" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    "float" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or
                               InputType.TYPE_NUMBER_FLAG_DECIMAL
                    else -> InputType.TYPE_CLASS_TEXT
                }
            }
            layout.addView(edit)
            fields.addView(layout)
            texts.add(edit)
            answers.add { edit.text.toString() }
            showErrors.add { error -> layout.error = error }
        }
    }

    override fun onButtonPressed(v: View) {
        if (v.id != R.id.btn_submit) return

        var valid = true
        // Every field is checked instead of stopping at the first error, so all errors show at
        // once and fields that pass have old errors cleared.
        prompt.content.indices.forEach { index ->
            val error = try {
                prompt.setUserInput(index, answers[index](), validate = true)
                null
            } catch (e: Exception) {
                // The message is also recorded on the prompt; exceptions errorMessage does not
                // recognize are rethrown out of the click handler.
                errorMessage(e).also { prompt.setError(index, it) }
            }
            if (error != null) valid = false
            showErrors[index](error)
        }
        if (!valid) return

        try {
            // Written only once every field passes; on an IOException the button stays enabled so
            // the user can try again.
            prompt.writeToFile()
        } catch (e: IOException) {
            showFileError(e)
            return
        }
        // Disabled first, so a second tap cannot submit the prompt twice.
        btnSubmit.isEnabled = false
        promptViewInterface?.submitPrompt(prompt)
    }

    /** The message for a parser exception, with the bound or example it carries. */
    private fun errorMessage(e: Exception): String = when (e) {
        is InputEmptyException -> getString(R.string.input_empty)
        is InvalidFormatException -> e.sampleFormat?.let { getString(R.string.text_input_invalid_format_example, it) }
                ?: getString(R.string.text_input_invalid_format)
        is IntLessThanMinException -> getString(R.string.text_input_less_than_min, e.minVal.toString())
        is IntGreaterThanMaxException -> getString(R.string.text_input_greater_than_max, e.maxVal.toString())
        is FloatLessThanMinException -> getString(R.string.text_input_less_than_min, e.minVal.toString())
        is FloatGreaterThanMaxException -> getString(R.string.text_input_greater_than_max, e.maxVal.toString())
        is CharLengthLessThanMinException -> getString(R.string.text_input_too_short, e.minLength)
        is CharLengthGreaterThanMaxException -> getString(R.string.text_input_too_long, e.maxLength)
        else -> throw e
    }

    override fun zoomIn(): Int = super.zoomIn().also { applyZoom(it) }

    override fun zoomOut(): Int = super.zoomOut().also { applyZoom(it) }

    private fun applyZoom(zoom: Int) {
        // 18sp scaled by the zoom percentage: zoom 150 gives 27sp.
        texts.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * zoom / 100) }
    }
}
