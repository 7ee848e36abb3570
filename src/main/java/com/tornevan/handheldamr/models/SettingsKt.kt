@file:JvmName("SettingsKt")

package com.tornevan.handheldamr.models

import android.util.Log
import com.github.fge.jackson.JsonLoader
import com.github.fge.jsonschema.main.JsonSchemaFactory

/**
 * A malformed schema or malformed data is logged and returns false, the same result as data that
 * fails validation.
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
