package com.tornevan.handheldamr.uploader

import android.content.Context

import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.utilities.DeviceUtilities

import org.json.JSONObject

const val CHUNK_SIZE = 2 * 1024 * 1024 // 2MB

/**
 * Example: pin "A1", prompt 3, corpus "X" gives "A1_3_X".
 */
val getPromptKey = { prompt: Prompt ->
    "${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}"
}

val getUploadUrl = { pin: String ->
    "https://uploads.example/amr/v6/pins/$pin/files"
}

val getUploadChunkUrl = { pin: String ->
    "https://uploads.example/amr/v6/pins/$pin/files/chunk"
}

/**
 * A null context yields null, so callers leave out device info.
 */
fun getDeviceInfo(context: Context?) =
    context?.let { JSONObject(DeviceUtilities.getDeviceInfo(it)).toString() }
