package com.tornevan.handheldamr.models

import org.json.JSONObject

/**
 * @property uploadedPrompts A set of pairs of prompt number with corpus code
 * @property uploadingPrompts A map of prompt number-corpus code pairs mapped to the raw json object
 * @property skippedPrompts A set of prompt number-corpus code pairs
 * @property maxSkippable The maximum number of prompts possible to be skipped
 */
data class ParsedResponse(
    val uploadedPrompts: Set<Pair<Int, String>>,
    val uploadingPrompts: Map<Pair<Int, String>, JSONObject>,
    val skippedPrompts: Set<Pair<Int, String>>,
    val maxSkippable: Int?
)
