/*
 * One turn of a conversation recording, whose path also carries its sequence and speaker numbers.
 */
package com.tornevan.handheldamr.models.prompts

import android.webkit.MimeTypeMap

class ConversationFile(
        destination: String,
        pin: String,
        promptNum: Int,
        corpusCode: String,
        var sequenceNum: Int,
        var speakerNum: Int
) :  AudioFile(destination, pin, promptNum, corpusCode) {
    /**
     * Computed once at construction, so later changes to sequenceNum or mimeType do not change it.
     */
    var stagedFilePath: String = "$filePath.staged"
    var uploaded = false
    override val filePath: String
    get() {
        val extension = if (mimeType == DefaultFormats.AUDIO.mimeType)
            DefaultFormats.AUDIO.extension
        else
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                ?: DefaultFormats.AUDIO.extension
        // Sequence 2 and speaker 1 give /d/P1_3_C_2_1.wav.
        return "$destination/${pin}_${promptNum}_${corpusCode}_${sequenceNum}_${speakerNum}.$extension"
    }
}
