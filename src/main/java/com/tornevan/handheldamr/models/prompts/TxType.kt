/*
 * Pairs each text-input kind with its string value, text or dropdown.
 */
package com.tornevan.handheldamr.models.prompts

enum class TxType(val value: String) {
    TEXT("text"),
    DROPDOWN("dropdown")
}
