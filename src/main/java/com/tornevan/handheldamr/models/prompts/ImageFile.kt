/*
 * Image captured for one prompt, with its path built from the folder, pin, prompt number and
 * corpus code.
 */
package com.tornevan.handheldamr.models.prompts

import android.webkit.MimeTypeMap

class ImageFile(
        destination: String,
        pin: String,
        promptNum: Int,
        corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode) {
    var mimeType: String = DefaultFormats.IMAGE.mimeType
    override val filePath: String
        get() {
            // Any MIME type the platform map cannot resolve falls back to jpg, giving for example
            // /d/P1_3_C.jpg.
            val extension = if (mimeType == DefaultFormats.IMAGE.mimeType)
                DefaultFormats.IMAGE.extension
            else
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                        ?: DefaultFormats.IMAGE.extension
            return "$destination/${pin}_${promptNum}_$corpusCode.$extension"
        }

}
