package com.tornevan.handheldamr.ui.promptviews

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import java.io.File

internal const val REQUEST_VIDEO_CAPTURE = 3

/**
 * Video prompt: the prompt text, a video recorded by the camera into the prompt's file, its
 * thumbnail, skip and submit.
 */
internal class VideoPromptView : PromptView() {

    override var webView: WebView? = null

    private lateinit var prompt: VideoPrompt

    private lateinit var thumbnail: ImageView
    private lateinit var btnSubmit: AppCompatButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prompt = promptViewInterface?.getPrompt() as VideoPrompt
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_prompt_video, container, false) as ViewGroup

        webView = view.findViewById(R.id.web_view)
        webView?.loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        webView?.settings?.setDefaultFixedFontSize(20)

        thumbnail = view.findViewById(R.id.iv_thumbnail)
        btnSubmit = view.findViewById(R.id.btn_submit)
        val btnSkip = view.findViewById<AppCompatButton>(R.id.btn_skip)
        view.findViewById<AppCompatButton>(R.id.btn_camera).setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
        btnSkip.visibility = if (prompt.skippable) View.VISIBLE else View.INVISIBLE

        return view
    }

    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_camera -> startActivityForResult(
                    Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(prompt.file.filePath))),
                    REQUEST_VIDEO_CAPTURE)
            R.id.btn_skip -> skipPrompt(prompt, prompt.file, "Video") { btnSubmit.isEnabled = false }
            R.id.btn_submit -> {
                btnSubmit.isEnabled = false
                prompt.file.skipped = false
                promptViewInterface?.submitPrompt(prompt)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VIDEO_CAPTURE || resultCode != Activity.RESULT_OK) return
        showMedia(prompt.file.filePath, btnSubmit) { ShowVideoThumbnailTask(thumbnail).execute(it) }
    }
}
