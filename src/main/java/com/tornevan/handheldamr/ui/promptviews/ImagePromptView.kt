package com.tornevan.handheldamr.ui.promptviews

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.FileHolder
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import org.jetbrains.anko.alert
import java.io.File
import java.io.IOException

/**
 * Distinct codes so capture and gallery results can be told apart.
 */
internal const val REQUEST_IMAGE_CAPTURE = 1
internal const val REQUEST_IMAGE_GALLERY_ACCESS = 2

/**
 * Image prompt: the prompt text, a picture taken with the camera or picked from the gallery into
 * the prompt's file, its thumbnail, skip and submit.
 */
internal class ImagePromptView : CapturePromptView(R.layout.fragment_prompt_image,
        MediaStore.ACTION_IMAGE_CAPTURE, REQUEST_IMAGE_CAPTURE, "Image") {

    override val file get() = (prompt as ImagePrompt).file

    override fun onButtonPressed(v: View) {
        if (v.id == R.id.btn_gallery) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE_GALLERY_ACCESS)
        } else {
            super.onButtonPressed(v)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_GALLERY_ACCESS && resultCode == Activity.RESULT_OK) try {
            // The picked content is copied into the prompt's file.
            val uri = data?.data ?: return
            context?.contentResolver?.openInputStream(uri)?.use { input ->
                File(file.filePath).outputStream().use { input.copyTo(it) }
            }
        } catch (e: IOException) {
            showFileError(e)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showThumbnail(path: String) {
        ShowImageThumbnailTask(thumbnail).execute(path)
    }
}

/**
 * A prompt answered with a file that another app makes ([captureAction] into the prompt's file):
 * the prompt text, the capture, its thumbnail, skip and submit.
 */
internal abstract class CapturePromptView(
        private val layout: Int,
        private val captureAction: String,
        private val captureRequest: Int,
        private val type: String) : PromptView() {

    override var webView: WebView? = null

    protected lateinit var prompt: Prompt
    protected abstract val file: FileHolder

    protected lateinit var thumbnail: ImageView
    private lateinit var btnSubmit: AppCompatButton

    abstract fun showThumbnail(path: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prompt = promptViewInterface?.getPrompt()!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layout, container, false) as ViewGroup

        webView = view.findViewById(R.id.web_view)
        webView?.loadDataWithBaseURL(null, prompt.content.toString(), "text/html", "UTF-8", null)
        webView?.settings?.setDefaultFixedFontSize(20)

        thumbnail = view.findViewById(R.id.iv_thumbnail)
        btnSubmit = view.findViewById(R.id.btn_submit)
        val btnSkip = view.findViewById<AppCompatButton>(R.id.btn_skip)
        view.findViewById<View>(R.id.btn_camera).setOnClickListener(this)
        view.findViewById<View?>(R.id.btn_gallery)?.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
        btnSkip.visibility = if (prompt.skippable) View.VISIBLE else View.INVISIBLE

        return view
    }

    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_camera -> startActivityForResult(Intent(captureAction)
                    .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(v.context, "${v.context.packageName}.fileprovider", File(file.filePath)))
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                    captureRequest)
            R.id.btn_skip -> skipPrompt(prompt, file, type) { btnSubmit.isEnabled = false }
            R.id.btn_submit -> {
                btnSubmit.isEnabled = false
                file.skipped = false
                promptViewInterface?.submitPrompt(prompt)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) showMedia(file.filePath, btnSubmit, ::showThumbnail)
    }
}

/**
 * Shows [submit] and the thumbnail (through [showThumbnail]) once a non-empty file is at [path].
 */
internal fun showMedia(path: String, submit: View, showThumbnail: (String) -> Unit) {
    if (File(path).length() > 0) {
        submit.visibility = View.VISIBLE
        showThumbnail(path)
    } else {
        submit.visibility = View.INVISIBLE
    }
}

/**
 * Skips [prompt] within the skip quota, after the skip info (shown once), leaving an empty file at
 * [file]'s path; a file that cannot be written stops the skip with the file-error alert. [onSkip]
 * runs before the prompt is submitted.
 */
internal fun PromptView.skipPrompt(prompt: Prompt, file: FileHolder, type: String, onSkip: () -> Unit) {
    fun completion() {
        if (promptViewInterface?.allowSkipping() == false) {
            context?.alert(R.string.max_skip_text, R.string.max_skip_reached_title) {
                positiveButton(android.R.string.ok) {}
            }?.show()
            Logger.i("Unable to skip prompt. Already skipped too many prompts." +
                     "Prompt num: ${prompt.promptNum}. Type: $type prompt.")
            return
        }

        Logger.i("Skipping prompt. Prompt num: ${prompt.promptNum}. Type: $type prompt.")
        try {
            // Creates the file empty, or empties one already taken.
            File(file.filePath).writeBytes(ByteArray(0))
        } catch (e: IOException) {
            showFileError(e)
            return
        }
        onSkip()
        file.skipped = true
        promptViewInterface?.submitPrompt(prompt)
    }

    if (!User.isSkipInfoShown) {
        context?.alert(R.string.skip_prompt_text, R.string.skip_prompt) {
            positiveButton(R.string.skip) {
                User.isSkipInfoShown = true
                completion()
            }
            negativeButton(R.string.cancel) {}
        }?.show()
    } else {
        completion()
    }
}

/** Tells that the prompt's file could not be written, and logs why. */
internal fun PromptView.showFileError(e: Exception) {
    context?.alert(R.string.generic_error, R.string.file_error) {
        positiveButton(android.R.string.ok) {}
    }?.show()
    Logger.e(e)
}
