/*
 * Counts how many prompts in a list can be worked, and how many of those are finished as submitted
 * or as skipped, alongside a skip limit. SessionStats.init walks the list once. It counts each
 * audio, image, video or conversation prompt as workable, and counts it as submitted or skipped
 * only once its state is SUBMITTED or UPLOADED. The counters other than totalWorkablePrompts are
 * var, so the object can change after init.
 */
package com.tornevan.handheldamr.models

import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.VideoPrompt

class SessionStats(
    val totalWorkablePrompts: Int,
    var numSubmitted: Int = 0,
    var numSkipped: Int = 0,
    var maxAllowableSkips: Int = 0
) {

    companion object {
        /**
         * Example: an UPLOADED audio prompt whose file.skipped is true, a SUBMITTED conversation
         * prompt, and an image prompt in any other state give 3 workable, 1 submitted and 1
         * skipped. A null maxSkippable is stored as 0.
         */
        fun init(prompts: List<Prompt>, maxSkippable: Int?): SessionStats {

            var numWorkablePrompts = 0

            // store max skippable as 0 if null
            val maxAllowableSkips = maxSkippable ?: 0

            var numSubmittedPrompts = 0
            var numSkippedPrompts = 0

            for (prompt in prompts) {
                // The when has no else branch, so other prompt types add nothing, not even to the
                // workable count.
                when (prompt) {
                    is AudioPrompt -> {
                        numWorkablePrompts++
                        if (prompt.state == PromptState.SUBMITTED || prompt.state == PromptState.UPLOADED) {

                            // determine if prompt was submitted or skipped
                            if (prompt.file.skipped) {
                                numSkippedPrompts++
                            } else {
                                numSubmittedPrompts++
                            }
                        }
                    }

                    is ImagePrompt -> {
                        numWorkablePrompts++
                        if (prompt.state == PromptState.SUBMITTED || prompt.state == PromptState.UPLOADED) {

                            // determine if prompt was submitted or skipped
                            if (prompt.file.skipped) {
                                numSkippedPrompts++
                            } else {
                                numSubmittedPrompts++
                            }
                        }
                    }

                    is VideoPrompt -> {
                        numWorkablePrompts++
                        if (prompt.state == PromptState.SUBMITTED || prompt.state == PromptState.UPLOADED) {

                            // determine if prompt was submitted or skipped
                            if (prompt.file.skipped) {
                                numSkippedPrompts++
                            } else {
                                numSubmittedPrompts++
                            }
                        }
                    }

                    is ConversationPrompt -> {
                        // Conversation prompts have no skipped-file flag here, so a finished one
                        // always counts as submitted.
                        numWorkablePrompts++
                        if (prompt.state == PromptState.SUBMITTED || prompt.state == PromptState.UPLOADED) {
                            numSubmittedPrompts++
                        }
                    }
                }
            }

            return SessionStats(
                numWorkablePrompts, numSubmittedPrompts, numSkippedPrompts,
                maxAllowableSkips
            )
        }
    }
}
