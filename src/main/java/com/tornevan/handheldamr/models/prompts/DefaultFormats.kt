/*
 * Default MIME type and file extension for each captured media kind, the fallback when paths are
 * built.
 */
package com.tornevan.handheldamr.models.prompts

enum class DefaultFormats(val mimeType: String, val extension: String) {
    AUDIO("audio/x-wav", "wav"),
    IMAGE("image/jpeg", "jpg"),
    VIDEO("video/mp4", "mp4"),
    TEXT_INPUT("application/json", "json")
}
