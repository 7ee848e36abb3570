/*
 * Shows an instruction prompt's HTML with a single Next button. Pressing Next disables the button,
 * creates the prompt's file if it is missing, and submits the prompt through the host's interface.
 * If the file cannot be created, an alert is shown, the error is logged and nothing is submitted.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import org.jetbrains.anko.alert
import java.io.File
import java.io.IOException

internal class InstructionPromptView : PromptView() {

    override var webView: WebView? = null

    private lateinit var prompt: InstructionPrompt

    private lateinit var btnNext: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after onAttach has set promptViewInterface; a null interface or a prompt of another
        // type makes this cast throw.
        prompt = promptViewInterface?.getPrompt() as InstructionPrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_prompt_instruction, container, false) as ViewGroup

        webView = view.findViewById<WebView>(R.id.web_view)?.apply {
            loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        }
        webView?.settings?.setDefaultFixedFontSize(20)
        btnNext = view.findViewById<AppCompatButton>(R.id.btn_next).apply {
            setOnClickListener(this@InstructionPromptView)
        }

        return view
    }

    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_next -> {
                // Disabled before any work, so a second tap cannot submit the prompt twice.
                btnNext.isEnabled = false

                try {
                    // An existing file is left untouched; createNewFile then returns false, which
                    // is not treated as an error.
                    File(prompt.file.filePath).createNewFile()
                } catch (e: IOException) {
                    context?.alert(R.string.resume_session_error, R.string.network_error_title) {
                        positiveButton((android.R.string.ok)) {
                            // Do nothing
                        }
                    }?.show()
                    Logger.e(e)
                    return
                }

                promptViewInterface?.submitPrompt(prompt)
            }
        }
    }
}
