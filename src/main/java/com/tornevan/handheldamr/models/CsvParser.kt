package com.tornevan.handheldamr.models

import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.models.prompts.PromptType
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.utilities.parseJSONObject

import java.io.BufferedReader
import java.io.FileReader

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class CsvParser {
    companion object {
        /** Header name for prompt type */
        const val HEADER_PROMPT_TYPE = "Type"
        /** Header name for prompt text */
        const val HEADER_PROMPT_TEXT = "Prompt"
        /** Header name for inputs for text input prompts */
        const val HEADER_INPUTS = "Inputs"
        /** Header name for attributes for prompts */
        const val HEADER_ATTRIBUTES = "Attributes"


        /** Header name for corpus code */
        const val HEADER_CORPUS_CODE = "Corpus Code"
        /**
         * Parses a csv file containing prompts
         * @param csvFile file path of the csv file
         * @return list of prompts
         */
        fun parse(csvFile: String, pin: String, projectId: Int, outLoc: String) : List<Prompt> {
            var reader = FileReader(csvFile)
            // withHeader() with no names takes the first row as the header, so that row never
            // becomes a prompt. Columns are read by name, so their order does not matter.
            var parser = CSVParser(BufferedReader(reader), CSVFormat.DEFAULT.withHeader())
            var prompts = mutableListOf<Prompt>()

            // The index counts data rows from zero, so prompt numbers start at 1. For example, the
            // third data row becomes prompt 3.
            // The parser, and with it the file, is closed also when a row fails to convert.
            try {
                for ((index, record) in parser.withIndex()) {
                    val prompt = record.toPrompt(index + 1, pin, projectId, outLoc)
                    prompts.add(prompt)
                }
            } finally {
                parser.close()
            }

            return prompts
        }

        /**
         * Converts a csv record into a prompt object
         * @receiver the record to convert
         * @returns The generated prompt object
         */
        private fun CSVRecord.toPrompt(promptNum: Int, pin: String, projectId: Int, outLoc: String) : Prompt {
            // Attributes are read before the type is checked, so every row needs an Attributes
            // column. Asking for a column the header lacks throws.
            val attributes = parseJSONObject(this.get(HEADER_ATTRIBUTES))
            // Types must match the PromptType values exactly, case included. One unknown type
            // throws and fails the whole file.
            return when {
                this.get(HEADER_PROMPT_TYPE) == PromptType.INSTRUCTION.value -> InstructionPrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_PROMPT_TEXT), attributes, outLoc)
                this.get(HEADER_PROMPT_TYPE) == PromptType.AUDIO.value -> AudioPrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_PROMPT_TEXT), attributes, outLoc)
                this.get(HEADER_PROMPT_TYPE) == PromptType.IMAGE.value -> ImagePrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_PROMPT_TEXT), attributes, outLoc)
                this.get(HEADER_PROMPT_TYPE) == PromptType.VIDEO.value -> VideoPrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_PROMPT_TEXT), attributes, outLoc)
                // Text input prompts take their content from the Inputs column, not the Prompt
                // column.
                this.get(HEADER_PROMPT_TYPE) == PromptType.TEXT_INPUT.value -> TextInputPrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_INPUTS), attributes, outLoc)
                this.get(HEADER_PROMPT_TYPE) == PromptType.CONVERSATION.value -> ConversationPrompt(promptNum, this.get(HEADER_CORPUS_CODE), projectId, pin, this.get(
                    HEADER_PROMPT_TEXT), attributes, outLoc)
                else -> throw Exception("Invalid Prompt Type: ${this.get(HEADER_PROMPT_TYPE)}")
            }
        }
    }
}
