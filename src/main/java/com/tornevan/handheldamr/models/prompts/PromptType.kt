/*
 * Kinds of prompt, each paired with its string identifier value.
 */
package com.tornevan.handheldamr.models.prompts

enum class PromptType(val value: String) {
    INSTRUCTION("instruction"),
    AUDIO("recording"),
    IMAGE("image"),
    VIDEO("video"),
    CONVERSATION("conversation"),
    TEXT_INPUT("input")
}
