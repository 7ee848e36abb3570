/*
 * Holds a text-input prompt whose content is a list of field maps parsed from JSON, and each field
 * keeps its answer under "user_input" and its message under "input_error". setUserInput stores an
 * answer, optionally run through the parser chosen by the field's "type", and getErrors gathers
 * the non-empty messages. writeToFile serialises the fields, with messages removed, to the
 * TextInputFile path.
 */
package com.tornevan.handheldamr.models.prompts

import com.tornevan.handheldamr.models.TextInputParser
import com.tornevan.handheldamr.utilities.parseJSONArray
import com.tornevan.handheldamr.utilities.writeToFile

import org.json.JSONArray
import org.json.JSONObject

class TextInputPrompt(
    promptNum: Int,
    corpusCode: String,
    projectId: Int,
    pin: String,
    promptText: String,
    attr: Map<String, Any>,
    destination: String
    ) : Prompt(promptNum, corpusCode, projectId, pin, attr) {

    /**
     * The cast is unchecked, and the writes below need each element to be a mutable map.
     */
    override val content: List<MutableMap<String, Any>> = parseJSONArray(promptText) as List<MutableMap<String, Any>>
    override val type = PromptType.TEXT_INPUT
    val file = TextInputFile(destination, pin, promptNum, corpusCode)

    /**
     * With validate, the field's type picks the TextInputParser method, its result replaces the
     * answer and the error is cleared. Without validate, the raw input is stored and any error
     * stays. An index out of range throws.
     */
    fun setUserInput(
        index: Int,
        input: String,
        validate: Boolean
    ) {
        if (validate) {
            if (content[index].containsKey("type")) {
                val type = content[index]["type"]
                // str, string and strings share one parser, and any unrecognised type also falls
                // back to parseStringInput.
                if (type == "str" || type == "string"|| type == "strings") {
                    content[index]["user_input"] =
                        TextInputParser.parseStringInput(
                            content[index],
                            input)
                } else if (type == "int" || type == "integer" ) {
                    content[index]["user_input"] =
                        TextInputParser.parseIntInput(
                            content[index],
                            input)
                } else if (type == "float") {
                    content[index]["user_input"] =
                        TextInputParser.parseFloatInput(
                            content[index],
                            input)
                } else if (type == "bool" || type == "boolean") {
                    content[index]["user_input"] =
                        TextInputParser.parseBoolInput(
                            content[index],
                            input)
                } else if (type == "dropdown") {
                    content[index]["user_input"] =
                        TextInputParser.parseDropdown(
                            content[index],
                            input)
                } else {
                    content[index]["user_input"] =
                        TextInputParser.parseStringInput(
                            content[index],
                            input)
                }
            } else {
                // A field with no type key is parsed as a string.
                content[index]["user_input"] = TextInputParser.parseStringInput(content[index], input)
            }
            // If a parser throws, this line is not reached and the previous error is kept.
            content[index]["input_error"] = ""
        } else {
            content[index]["user_input"] = input
        }
    }

    fun getUserInput(index: Int): String {
        // A missing answer reads as an empty string, while a non-String value here makes the cast
        // throw.
        return (content[index]["user_input"] ?: "") as String
    }

    fun getError(index: Int): String {
        return (content[index]["input_error"] ?: "") as String
    }

    fun setError(index: Int, error: String) {
        content[index]["input_error"] = error
    }

    fun getErrors(): List<Map<String,String>> {
        var errors = mutableListOf<Map<String,String>>()
        for ((index, map) in content.withIndex()) {
            println(content)
            // A field counts only when its message is present and non-empty, and the index goes
            // out as text, so an error on the third field gives "2".
            if (map["input_error"] != null && map["input_error"] != "") {
                errors.add(hashMapOf("index" to index.toString(),
                    "message" to (map["input_error"]?.toString() ?: "")))
            }
        }
        return errors
    }

    fun writeToFile() {
        writeToFile(encode(content), file.filePath)
    }

    private fun encode(fields: List<MutableMap<String, Any>>): String {
        val jsonArray = JSONArray()
        for (element in fields) {
            // This removes the key from the live maps, so after a write getErrors returns an empty
            // list until setError is called again.
            element.remove("input_error")
            jsonArray.put(JSONObject(element))
        }
        // Pretty-printed with four spaces per nesting level.
        return jsonArray.toString(4)
    }
}
