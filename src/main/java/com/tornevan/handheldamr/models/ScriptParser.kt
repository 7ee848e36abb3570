package com.tornevan.handheldamr.models

import com.tornevan.handheldamr.models.prompts.Prompt

import java.io.File

/**
 * Parses a speech collection project's script into a list of Prompts
 * @param scriptDirectory
 * @return List of prompts in the script
 * @throws ScriptError if the script is not found or theres errors parsing the script
 */
fun parseScript(scriptDirectory: File, pin: String, projectId: Int, outLoc: String) : List<Prompt> {
    try {
        val script = getScript(scriptDirectory)
        val prompts = mutableListOf<Prompt>()

        // The parser is chosen by file extension, and the match is case-sensitive.
        if (script.endsWith(".xml")) {
            prompts.addAll(XmlParser.parse(script, pin, projectId, outLoc))
        } else if (script.endsWith(".csv")) {
            prompts.addAll(CsvParser.parse(script, pin, projectId, outLoc))
        } else {
            throw Exception("Unknown script format: $script")
        }

        return prompts
    } catch (e: Exception) {
        // Every failure, a missing script included, comes out as ScriptError with the original
        // exception as its cause.
        throw ScriptError().initCause(e)
    }
}

/**
 * Gets the absolute path to the script file.
 * The typical file names are used to search for the script.
 * @param scriptDirectory
 * @return path to the script file
 * @throws Exception if scripts not found in the script directory
 */
private fun getScript(scriptDirectory: File) : String {
    // The order sets priority and the first file found wins, so script.csv is picked over either
    // XML file.
    val scriptNames = arrayOf(
        "script.csv",
        "Scripts/prompts.xml",      // default name
        "Scripts/testprompts.xml",  // test mode name
    )

    for (scriptName in scriptNames) {
        val script = File(scriptDirectory, scriptName)
        if (script.exists()) {
            return script.absolutePath
        }
    }

    throw Exception("Script not found.")
}
