/*
 * Builds the path where a text-input answer is saved, as
 * destination/pin_promptNum_corpusCode.extension.
 */
package com.tornevan.handheldamr.models.prompts

import android.webkit.MimeTypeMap

class TextInputFile(destination: String, pin: String, promptNum: Int, corpusCode: String) :
    FileHolder(destination, pin, promptNum, corpusCode) {

    var mimeType = DefaultFormats.TEXT_INPUT.mimeType

    override val filePath: String get() {
        var extension = DefaultFormats.TEXT_INPUT.extension
        // A changed mimeType gets its extension from the platform MIME map, and a type the map
        // doesn't know falls back to the default extension.
        if (mimeType != DefaultFormats.TEXT_INPUT.mimeType){
            extension =
                MimeTypeMap.getSingleton().getExtensionFromMimeType(
                    mimeType)
                    ?: DefaultFormats.TEXT_INPUT.extension
        }
        return "$destination/${pin}_${promptNum}_$corpusCode.$extension"
    }
}
