package com.tornevan.handheldamr.ui.promptviews

import android.provider.MediaStore
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.prompts.VideoPrompt

internal const val REQUEST_VIDEO_CAPTURE = 3

/**
 * Video prompt: the prompt text, a video recorded by the camera into the prompt's file, its
 * thumbnail, skip and submit.
 */
internal class VideoPromptView : CapturePromptView(R.layout.fragment_prompt_video,
        MediaStore.ACTION_VIDEO_CAPTURE, REQUEST_VIDEO_CAPTURE, "Video") {

    override val file get() = (prompt as VideoPrompt).file

    override fun showThumbnail(path: String) {
        ShowVideoThumbnailTask(thumbnail).execute(path)
    }
}
