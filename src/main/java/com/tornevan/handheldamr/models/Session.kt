package com.tornevan.handheldamr.models

import java.io.File
import java.util.HashMap
import java.util.HashSet

import org.json.JSONObject

/**
 * A null object gives an empty set. A non-null one must have a "chunks" array.
 */
fun parseUploadedChunks(json: JSONObject?) : Set<Int> {
    val chunkNumbers = mutableSetOf<Int>()

    if (json != null) {
        val uploadedFiles = json.getJSONArray("chunks")
        val numUploaded = json.getJSONArray("chunks").length()

        for (i in 0 until numUploaded) {
            val file = uploadedFiles.getString(i)
            // The chunk number is the file name without its extension. For example, "a/3.wav"
            // gives 3. A name that is not a number throws NumberFormatException.
            chunkNumbers.add(File(file).nameWithoutExtension.toInt())
        }
    }

    return chunkNumbers
}

fun parseUploadingConversation(json: JSONObject?) : Map<Int, Pair<Set<Int>, Boolean>> {
    val sequences = mutableMapOf<Int, Pair<Set<Int>, Boolean>>()

    if (json != null) {
        val rawSequences = json.getJSONObject("sequences")
        for (seqNumber in rawSequences.keys()) {
            val sequence = rawSequences.getJSONObject(seqNumber)
            // JSON keys are strings, so "2" becomes sequence 2. It maps to its chunk numbers and
            // its "uploaded" flag.
            sequences[seqNumber.toInt()] = parseUploadedChunks(sequence) to sequence.getBoolean("uploaded")
        }
    }

    return sequences
}

/**
 * Parses a json response from the server into a map of uploading prompts, uploaded prompt numbers, and the max skippable prompts.
 * The response has the following structure:
 * {"result":
 *   {"uploaded": [{"promptnum": 1}, {...}],\
 *    "uploading": [{"promptnum": 1}, {...}],\
 *    "numskippable": 3
 *   }
 * }
 * @param jsonString response in json format
 */
fun parseJson(jsonString: String?) : ParsedResponse {
    println(jsonString)
    val uploadingPrompts = HashMap<Pair<Int, String>, JSONObject>()
    val uploadedPrompts = HashSet<Pair<Int, String>>()
    val skippedPrompts = HashSet<Pair<Int, String>>()
    var maxSkippable = 0

    if (jsonString != null) {
        val json = JSONObject(jsonString).getJSONObject("result")
        val uploadedProjects = json.getJSONArray("uploaded")
        val uploadingProjects = json.getJSONArray("uploading")
        maxSkippable = json.getInt("numskippable")

        for (i in 0 until uploadedProjects.length()) {
            val uploadedProject = uploadedProjects.getJSONObject(i)
            // Prompts are keyed by number and corpus code together, so the same number under two
            // codes counts as two prompts.
            val promptNumber = uploadedProject.getInt("promptnum")
            val corpusCode = uploadedProject.getString("corpuscode")

            uploadedPrompts.add(promptNumber to corpusCode)

            // A skipped prompt stays in the uploaded set as well.
            if (uploadedProject.getBoolean("skipped")) {
                skippedPrompts.add(promptNumber to corpusCode)
            }
        }

        for (i in 0 until uploadingProjects.length()) {
            val project = uploadingProjects.getJSONObject(i)
            // If a key appears twice, the later entry replaces the earlier one.
            uploadingPrompts[project.getInt("promptnum") to project.getString("corpuscode")] = project
        }
    }

    // A null response, or a numskippable of zero or less, gives a null maxSkippable.
    return ParsedResponse(
        uploadedPrompts,
        uploadingPrompts,
        skippedPrompts,
        if (maxSkippable > 0) maxSkippable else null
    )
}
