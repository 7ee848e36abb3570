/*
 * Progress of a prompt from new through submitted to uploaded.
 */
package com.tornevan.handheldamr.models.prompts

enum class PromptState {
    NEW,
    SUBMITTED,
    UPLOADED
}
