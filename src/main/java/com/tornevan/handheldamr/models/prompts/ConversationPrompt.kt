/*
 * Conversation prompt that collects recorded turns as staged files and later moves them to
 * numbered final paths. addFile renames a finished recording into a new entry's staged path, and
 * removeFile deletes one staged file. submitFiles is called once the turns are final: it renumbers
 * the list from 1 and renames each staged file to its final path.
 */
package com.tornevan.handheldamr.models.prompts

import com.tornevan.handheldamr.utilities.deleteFile
import java.io.File

class ConversationPrompt(
        promptNum: Int,
        corpusCode: String,
        projectId: Int,
        pin: String,
        promptText: String,
        attr: Map<String, Any>,
        val destination: String
) : Prompt(promptNum, corpusCode, projectId, pin, attr) {
    override val type: PromptType = PromptType.CONVERSATION
    override val content: String = promptText
    val files: ArrayList<ConversationFile> = arrayListOf()
    val tempPath = "$destination/${pin}_${promptNum}_$corpusCode.tmp"
    var resetUpload: Boolean = false

    fun addFile(recordingPath: String, speakerNum: Int, duration: Long?, rms: Double?) {
        // Numbers continue from the last entry, so removals leave gaps, for example 1, 3, 4 after
        // removing turn 2.
        val nextSeqNum = if (files.isEmpty()) 1 else files.last().sequenceNum + 1
        val file = ConversationFile(destination, pin, promptNum, corpusCode, nextSeqNum, speakerNum)
        file.duration = duration
        file.rms = rms
        files.add(file)
        val stagedFile = File(recordingPath)
        stagedFile.renameTo(File(file.stagedFilePath))
    }

    fun removeFile(index: Int) {
        // An invalid index throws here before anything is deleted.
        deleteFile(files[index].stagedFilePath)
        files.removeAt(index)
    }

    // Renumbers the files consecutively and moves each staged recording to its final path
    fun submitFiles() {
        assert(files.size > 0)
        files.forEachIndexed { index, conversationFile ->
            val currentSeqNum = index + 1
            assert(currentSeqNum <= conversationFile.sequenceNum)
            val originalFilePath = conversationFile.filePath
            val originalStagedFilePath = conversationFile.stagedFilePath
            // Only entries after a gap are renumbered: in 1, 3, 4, the second becomes 2 and the
            // third becomes 3.
            if (currentSeqNum != conversationFile.sequenceNum) {
                conversationFile.sequenceNum = currentSeqNum
                assert(originalFilePath != conversationFile.filePath
                        && originalStagedFilePath != conversationFile.stagedFilePath
                        && File(originalStagedFilePath).exists())
            }
            File(originalStagedFilePath).renameTo(File(conversationFile.filePath))
        }
    }
}
