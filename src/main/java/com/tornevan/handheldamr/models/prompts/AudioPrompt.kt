/*
 * Audio prompt whose single AudioFile is built from the same pin, prompt number and corpus code,
 * so its path matches this prompt.
 */
package com.tornevan.handheldamr.models.prompts

class AudioPrompt(
        promptNum: Int,
        corpusCode: String,
        projectId: Int,
        pin: String,
        promptText: String,
        attr: Map<String, Any>,
        destination: String
) : Prompt(promptNum, corpusCode, projectId, pin, attr) {
    override val type: PromptType = PromptType.AUDIO
    override val content: String = promptText
    val file: AudioFile = AudioFile(destination, pin, promptNum, corpusCode)
}
