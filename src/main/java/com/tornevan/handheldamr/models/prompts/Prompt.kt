/*
 * Base for all prompts, reading its flags from the attribute map once at construction and tracking
 * progress in state.
 */
package com.tornevan.handheldamr.models.prompts

abstract class Prompt(
        val promptNum: Int,
        val corpusCode: String,
        val projectId: Int,
        val pin: String,
        val attr: Map<String, Any>
) {
    abstract val type: PromptType
    abstract val content: Any
    /**
     * Only a Boolean true enables these; a string "true" or a missing key leaves them false.
     */
    val skippable: Boolean = attr["skippable"] == true
    val requiresTx: Boolean = attr["withTranscription"] == true
    val txType: TxType = if (attr["txType"]?.toString() == TxType.DROPDOWN.value) TxType.DROPDOWN else TxType.TEXT
    val txPredictionType: TxPredictionType = if (attr[TxPredictionType.FULL_PREDICTION.value] == true)
        TxPredictionType.FULL_PREDICTION else TxPredictionType.AUTO_COMPLETE
    var state: PromptState = PromptState.NEW
}
