/*
 * Builds the path where a video for a prompt is saved, as
 * destination/pin_promptNum_corpusCode.extension.
 */
package com.tornevan.handheldamr.models.prompts

import android.webkit.MimeTypeMap

class VideoFile(destination: String, pin: String, promptNum: Int, corpusCode: String) :
    FileHolder(destination, pin, promptNum, corpusCode) {

    var mimeType = DefaultFormats.VIDEO.mimeType

    override val filePath: String get() {
        var extension = DefaultFormats.VIDEO.extension
        // A changed mimeType gets its extension from the platform MIME map, and a type the map
        // doesn't know falls back to the default extension.
        if (mimeType != DefaultFormats.VIDEO.mimeType){
            extension =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(
                            mimeType)
                            ?: DefaultFormats.VIDEO.extension
        }
        return "$destination/${pin}_${promptNum}_$corpusCode.$extension"
    }
}
