/*
 * Pairs each prediction mode with the string value it is stored as.
 */
package com.tornevan.handheldamr.models.prompts

enum class TxPredictionType(val value: String) {
    AUTO_COMPLETE("autoComplete"),
    FULL_PREDICTION("showFullPrediction")
}
