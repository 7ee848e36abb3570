/*
 * Instruction prompt holding its text as content and one InstructionFile built from the same
 * folder, pin, prompt number and corpus code.
 */
package com.tornevan.handheldamr.models.prompts

class InstructionPrompt(
        promptNum: Int,
        corpusCode: String,
        projectId: Int,
        pin: String,
        promptText: String,
        attr: Map<String, Any>,
        destination: String
) : Prompt(promptNum, corpusCode, projectId, pin, attr) {
    override val type: PromptType = PromptType.INSTRUCTION
    override val content: String = promptText
    val file: InstructionFile = InstructionFile(destination, pin, promptNum, corpusCode)
}
