/*
 * Models a video prompt whose content is the prompt text as given, with a VideoFile building its
 * output path from destination, pin, prompt number and corpus code.
 */
package com.tornevan.handheldamr.models.prompts

class VideoPrompt(
    promptNum: Int,
    corpusCode: String,
    projectId: Int,
    pin: String,
    promptText: String,
    attr: Map<String, Any>,
    destination: String
) : Prompt(promptNum, corpusCode, projectId, pin, attr)  {

    override val type = PromptType.VIDEO
    override val content = promptText
    val file = VideoFile(destination, pin, promptNum, corpusCode)
}
