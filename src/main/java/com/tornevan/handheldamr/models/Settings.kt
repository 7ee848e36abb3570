/*
 * Keeps the app's settings in a process-wide map of Setting groups keyed by top-level JSON key,
 * filled by load. load reads the bundled default stream when either the settings file or the
 * schema file is missing. Otherwise it reads the settings file, which must pass JSON Schema
 * validation in validateJson before parse stores its groups. The nested objects name the keys
 * expected inside each group. getSetting returns null until load has stored that key.
 */
package com.tornevan.handheldamr.models

import android.util.Log
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.main.JsonSchemaFactory
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

object Settings {

    const val asr_setup = "asr_setup"
    const val mic_setup = "mic_setup"
    const val mic_recording = "mic_recording"
    const val mic_recording_post_processing = "mic_recording_post_processing"

    object AsrSetup {
        const val asr_key = "asr_key"
        const val asr_region = "asr_region"
    }

    object MicSetup {
        const val format = "format"
        const val channels = "channels"
        const val sample_width = "sample_width"
        const val sample_rate = "sample_rate"
        const val bit_rate = "bit_rate"
    }

    object MicRecording {
        const val max_duration = "max_duration"

        const val min_duration = "min_duration"

        const val record_delay = "record_delay"
    }

    object MicRecordingPostProcessing {
        const val leading_silence = "leading_silence"

        const val trailing_silence = "trailing_silence"
    }

    /**
     * parse only adds or overwrites entries and never clears the map, so a second load keeps keys
     * from the first that it does not redefine.
     */
    val settings: HashMap<String, Setting> = HashMap()

    private fun parse(fileContents: String) {
        try {
            val jsonSettings = JSONObject(fileContents)
            val keys: Iterator<String> = jsonSettings.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Values of other types, such as numbers or arrays, are skipped. A parse error
                // stops the loop, but entries added before it stay.
                if (jsonSettings[key] is String || jsonSettings[key] is JSONObject) {
                    // A string value holds the object as JSON text; text that is not an object
                    // throws JSONException, which is logged below.
                    val propertyJson = jsonSettings[key] as? JSONObject ?: JSONObject(jsonSettings[key] as String)
                    val setting = Setting(key, propertyJson)
                    settings[key] = setting
                }
            }
        } catch (error: JSONException) {
            Log.e("Settings", "Error parsing json settings", error)
        }
    }

    @Throws(InvalidSettingsException::class)
    fun load(settings: File, schema: File, defaultSettings: InputStream) {
        if (!settings.exists()) {
            parse(defaultSettings.readContent())
            Log.i("Settings", "Settings not found. Using default bundled settings.")
        } else if (!schema.exists()) {
            parse(defaultSettings.readContent())
            Log.w("Settings","Settings file settings.json found but no schema to validate with.Using default bundled settings.")
        } else {
            val streamSettings = FileInputStream(settings)
            val settingsContent = streamSettings.readContent()
            val streamSchema = FileInputStream(schema)
            val schemaContent = streamSchema.readContent()
            if (validateJson(settingsContent, schemaContent)) {
                parse(settingsContent)
            } else {
                throw InvalidSettingsException("Invalid settings.")
            }
        }
    }

    private fun InputStream.readContent(): String {
        return BufferedReader(InputStreamReader(this, Charsets.UTF_8)).use { it.readText() }
    }

    fun getSetting(settingName: String): Setting? {
        return settings[settingName]
    }
}

/**
 * Returns false both for data that breaks the schema and for text that is not valid JSON. Only the
 * second case is logged.
 */
fun validateJson(jsonData: String, jsonSchema: String): Boolean {
    try {
        val schema = JsonLoader.fromString(jsonSchema)
        val data = JsonLoader.fromString(jsonData)
        val schemaFactory = JsonSchemaFactory.byDefault()
        val jsonschema = schemaFactory.getJsonSchema(schema)
        val validationResult = jsonschema.validate(data)
        return validationResult.isSuccess;
    } catch (e: Exception) {
        Log.e("Settings Validation", "Error validating settings", e)
    }

    return false
}
