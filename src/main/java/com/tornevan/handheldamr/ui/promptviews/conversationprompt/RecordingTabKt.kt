package com.tornevan.handheldamr.ui.promptviews.conversationprompt

import android.content.Context
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.models.User
import java.io.File

// code to identify the audio recording
private const val REQUEST_AUDIO_RECORDING = 1
// speaker 1
private const val SPEAKER_1 = 1
// speaker 2
private const val SPEAKER_2 = 2

/**
 * Does nothing when context is null.
 */
fun loadSettings(context : Context?) {
    if (context != null) {
        // Throws if User.resourcePath has not been set.
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val schemaFile = File(resourcePath, "settings_schema.json")
        val defFile = context.assets.open("settings_default.json")

        Settings.load(settingsFile, schemaFile, defFile)
    }
}
