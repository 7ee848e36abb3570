/*
 * Image prompt whose single ImageFile shares this prompt's pin, prompt number and corpus code, so
 * its path is tied to the prompt.
 */
package com.tornevan.handheldamr.models.prompts

class ImagePrompt(
        promptNum: Int,
        corpusCode: String,
        projectId: Int,
        pin: String,
        promptText: String,
        attr: Map<String, Any>,
        destination: String
) : Prompt(promptNum, corpusCode, projectId, pin, attr) {
    override val type: PromptType = PromptType.IMAGE
    override val content: String = promptText
    val file: ImageFile = ImageFile(destination, pin, promptNum, corpusCode)
}
