package com.tornevan.handheldamr.ui.promptviews

import android.content.Context
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.models.User
import java.io.File

internal const val REQUEST_AUDIO_RECORDING = 1

/**
 * No-op when the context is null; User.resourcePath must be set before this runs.
 */
internal fun Context?.loadSettings() {
    this?.let {
        val settings = File(User.resourcePath!!, "settings.json")
        val settingsSchema = File(User.resourcePath!!, "settings_schema.json")
        Settings.load(
                settings,
                settingsSchema,
                it.assets.open("settings_default.json")
        )
    }
}
