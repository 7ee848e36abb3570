/*
 * Instruction file with a fixed path ending in .instruction, computed once at construction.
 */
package com.tornevan.handheldamr.models.prompts

class InstructionFile(
        destination: String,
        pin: String,
        promptNum: Int,
        corpusCode: String
) : FileHolder(destination, pin, promptNum, corpusCode){
    override val filePath: String = "$destination/${pin}_${promptNum}_$corpusCode.instruction"
}
