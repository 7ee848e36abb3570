/*
 * Base for prompt files: subclasses supply filePath, the temp and transcription paths derive from
 * it, and the class holds shared upload and transcription state.
 */
package com.tornevan.handheldamr.models.prompts

import java.io.File

abstract class FileHolder(
        protected val destination: String,
        protected val pin: String,
        protected val promptNum: Int,
        protected val corpusCode: String
) {
    abstract val filePath: String
    val tmpPath: String
        get() = "$filePath.tmp"
    val txPath: String
        get() {
            val file = File(filePath)
            // Swaps the extension, so /d/P1_3_C.wav gives /d/P1_3_C.tx.
            return File(file.parent, "${file.nameWithoutExtension}.tx").absolutePath
        }
    var uploadedChunks: MutableSet<Int> = hashSetOf()
    var skipped = false
    var transcription: String? = null
    var checksum: String? = null
    var resetChunk: Boolean = false
}
