/*
 * Holds the recorded audio for one prompt, with its metadata, and builds its file paths from the
 * folder, pin, prompt number and corpus code.
 */
package com.tornevan.handheldamr.models.prompts

import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import java.io.File

open class AudioFile(
        destination: String,
        pin: String,
        promptNum: Int,
        corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode){
    var mimeType: String = DefaultFormats.AUDIO.mimeType
    var duration: Long? = null
    var rms:Double? = null
    var predictedTx : String? = null
    var adapter: ArrayAdapter<String>? = null
    override val filePath: String
        get()  {
            // Unknown MIME types fall back to wav, so destination /d, pin P1, prompt 3, corpus C
            // give /d/P1_3_C.wav.
            val extension = if (mimeType == DefaultFormats.AUDIO.mimeType)
                DefaultFormats.AUDIO.extension
            else
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                        ?: DefaultFormats.AUDIO.extension
            return "$destination/${pin}_${promptNum}_$corpusCode.$extension"
        }

    val recordingTempPath: String
        get() {
            val file = File(filePath)
            // Gives /d/record_temp.raw_P1_3_C.wav, beside the final file.
            return "${file.parent}/record_temp.raw_${file.name}"
        }
}
