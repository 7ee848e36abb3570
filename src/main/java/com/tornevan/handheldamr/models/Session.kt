/*
 * Rebuilds a recording session's state on a background thread and hands it to main-thread
 * callbacks. Session.init parses the local script into prompts, fetches the server's file status,
 * and turns it into a ParsedResponse with parseJson. It passes that to updatePrompts, which marks
 * each prompt UPLOADED or SUBMITTED from server records and local files, restores chunk and
 * transcription details, and deletes each top-level entry of the session directory it did not mark
 * as in use. prompts and stats are lateinit, so init must succeed before next, current or stats
 * are used. curPromptIndex is shared by updatePrompts, next, current and getPrompt.
 */
package com.tornevan.handheldamr.models

import java.io.File
import java.util.HashMap
import java.util.HashSet
import org.json.JSONObject
import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationFile
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.utilities.computeDuration
import com.tornevan.handheldamr.utilities.deleteRecursive
import com.tornevan.handheldamr.utilities.readContent
import org.jetbrains.anko.doAsync

/**
 * Returns the chunk numbers listed in the "chunks" array, each taken from a file name without its
 * extension; for example an entry "parts/12.bin" adds 12. A null json gives an empty set, repeated
 * numbers collapse into one, and a name that is not an integer throws NumberFormatException.
 */
fun parseUploadedChunks(json: JSONObject?) : MutableSet<Int> {
    val chunkNumbers = mutableSetOf<Int>()

    if (json != null) {
        val uploadedFiles = json.getJSONArray("chunks")
        val numUploaded = json.getJSONArray("chunks").length()

        for (i in 0 until numUploaded) {
            val file = uploadedFiles.getString(i)
            chunkNumbers.add(File(file).nameWithoutExtension.toInt())
        }
    }

    return chunkNumbers
}

/**
 * Maps each key of the "sequences" object, read as an integer, to its chunk numbers and its
 * "uploaded" flag; updatePrompts looks these entries up by conversation turn. A null json gives an
 * empty map, and a non-numeric key throws NumberFormatException.
 */
fun parseUploadingConversation(json: JSONObject?) : Map<Int, Pair<Set<Int>, Boolean>> {
    val sequences = mutableMapOf<Int, Pair<Set<Int>, Boolean>>()

    if (json != null) {
        val rawSequences = json.getJSONObject("sequences")
        for (seqNumber in rawSequences.keys()) {
            val sequence = rawSequences.getJSONObject(seqNumber)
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
    // Starts at 0 so that a null response, like a numskippable of 0 or below, ends as a null
    // maxSkippable; for example numskippable 3 gives 3 and numskippable 0 gives null.
    var maxSkippable = 0

    if (jsonString != null) {
        val json = JSONObject(jsonString).getJSONObject("result")
        val uploadedEntries = json.getJSONArray("uploaded")
        val uploadingEntries = json.getJSONArray("uploading")
        maxSkippable = json.getInt("numskippable")

        // Every uploaded entry must carry promptnum, corpuscode and skipped, or the JSONObject
        // getter throws; skipped entries go into both sets, so skippedPrompts is always a subset
        // of uploadedPrompts.
        for (i in 0 until uploadedEntries.length()) {
            val uploadedEntry = uploadedEntries.getJSONObject(i)
            val promptNumber = uploadedEntry.getInt("promptnum")
            val corpusCode = uploadedEntry.getString("corpuscode")

            uploadedPrompts.add(promptNumber to corpusCode)

            if (uploadedEntry.getBoolean("skipped")) {
                skippedPrompts.add(promptNumber to corpusCode)
            }
        }

        // Each uploading entry is kept whole under its (promptnum, corpuscode) key, because
        // updatePrompts later reads its chunks or sequences from it; a repeated key keeps the last
        // entry.
        for (i in 0 until uploadingEntries.length()) {
            val uploadingEntry = uploadingEntries.getJSONObject(i)
            uploadingPrompts[uploadingEntry.getInt("promptnum") to uploadingEntry.getString("corpuscode")] = uploadingEntry
        }
    }

    return ParsedResponse(
        uploadedPrompts,
        uploadingPrompts,
        skippedPrompts,
        if (maxSkippable > 0) maxSkippable else null
    )
}

/**
 * Holds one participant's prompts for one project and the position of the next prompt to present.
 * Recordings live in sessionDir and the script is read from scriptDir; deleteFiles wipes both.
 */
class Session(
    val pin: String,
    val projectId: Int,
    val projectNum: Int,
    val projectName: String,
    resourceDir: String,
    location: String) {

    /**
     * The folder name joins pin and project name, so pin "ab12" and project "Demo" give the folder
     * "ab12_Demo" under location; prompts receive its absolute path as their output location.
     */
    internal val sessionDir = File(location, "${pin}_$projectName")
    internal val scriptDir = File(resourceDir)

    /**
     * init assigns this from the parsed script; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prompts: List<Prompt>
    /**
     * Moves forward as updatePrompts finds finished prompts and as next is called; getPrompt turns
     * it into the index of a NEW prompt.
     */
    private var curPromptIndex = 0
    /**
     * init builds this only after updatePrompts has set the prompt states.
     */
    lateinit var stats: SessionStats

    var closed = false
    /**
     * getPrompt sets this once no prompt is NEW.
     */
    var completed = false

    fun init(
        onSuccess: (Int, List<Prompt>, List<Prompt>) -> Unit,
        onFailure: (t: Throwable) -> Unit) {
        // All work runs on an Anko background thread, and every outcome is posted to the main
        // looper so the callbacks may touch the UI.
        doAsync {
            try {
                // verify session dir
                if (!sessionDir.exists()) {
                    sessionDir.mkdirs()
                }
                try {
                    // A script failure is reported and stops init here, before any network
                    // request, leaving prompts unassigned.
                    prompts = parseScript(scriptDir, pin, projectId, sessionDir.absolutePath)
                } catch (e: ScriptError) {
                    Handler(Looper.getMainLooper()).post {
                        onFailure(e)
                    }
                    return@doAsync
                }
                // download session status and update local copy of the session
                val response = HttpClient.get("https://collect.example/amr/v6/pins/$pin/files?projectID=$projectId")
                if (response.isSuccessful) {
                    // A null body is passed through as null and yields empty sets, so
                    // updatePrompts then decides states from local files alone.
                    val (uploaded, uploading, skippedPrompts, maxSkippable) = parseJson(response.body()?.string())
                    // updatePrompts needs the prompts assigned above and also deletes unreferenced
                    // files, so it runs before the stats are built.
                    val (completedPrompts, submittedPrompts) = updatePrompts(uploaded, uploading, skippedPrompts)
                    stats = SessionStats.init(prompts, maxSkippable)
                    Handler(Looper.getMainLooper()).post {
                        // onSuccess receives the total prompt count, the prompts found uploaded,
                        // and those found only on disk.
                        onSuccess(prompts.size, completedPrompts, submittedPrompts)
                    }
                } else {
                    // the body can only be read once
                    val errorBody = response.body()?.string()
                    // If the error body is missing, or is not JSON with a subErrorCode, this line
                    // throws and the outer catch reports that parsing exception instead.
                    val errorCode = JSONObject(errorBody).getInt("subErrorCode")
                    val t = when {
                        // A 401 status or subErrorCode 5006 removes the local session and script
                        // folders before reporting RemoteSessionNotFound; any other failure passes
                        // the raw body text as the exception message.
                        response.code() == 401 || errorCode == 5006 -> { // session no longer available on the server
                            deleteFiles()
                            RemoteSessionNotFound()
                        }
                        else -> Exception(errorBody)
                    }
                    Handler(Looper.getMainLooper()).post {
                        onFailure(t)
                    }
                }
            } catch (e: Exception) {
                // Network, parsing and file errors from any step above reach onFailure here,
                // including unknown prompt types thrown by updatePrompts.
                Handler(Looper.getMainLooper()).post {
                    onFailure(e)
                }
            }
        }
    }

    /**
     * Moves one step past the current prompt, then lets getPrompt find the next NEW one, wrapping
     * to the start; throws SessionAlreadyCompleted when no NEW prompt is left.
     */
    fun next(): Prompt {
        curPromptIndex += 1
        return getPrompt()
    }

    fun current(): Prompt {
        // An in-range index returns that prompt whatever its state; only an index past the end,
        // such as after the last prompt is done, triggers the search for a NEW prompt.
        return try {
            prompts[curPromptIndex]
        } catch (e: IndexOutOfBoundsException) {
            getPrompt()
        }
    }

    private fun getPrompt(): Prompt {
        // Checks each prompt once, starting at curPromptIndex and wrapping around; with 4 prompts
        // and curPromptIndex 2 it visits indices 2, 3, 0, 1 and stops at the first NEW one.
        for (i in curPromptIndex until curPromptIndex + prompts.size) {
            val index = if (i < prompts.size) i else i - prompts.size
            if (prompts[index].state == PromptState.NEW) {
                curPromptIndex = index
                return  prompts[curPromptIndex]
            }
        }
        // Marks the session completed before throwing, so callers can check the flag after
        // catching the exception.
        completed = true
        throw SessionAlreadyCompleted()
    }

    // prompts maybe new, staged, submitted, or completed
    // update their state based on what's seen on disk and on server
    internal fun updatePrompts(
        uploaded: Set<Pair<Int, String>>,
        uploading: Map<Pair<Int, String>, JSONObject>,
        skippedPrompts: Set<Pair<Int, String>>): Pair<List<Prompt>, List<Prompt>> {
        // This local list shadows the completed property; only the local list is filled here.
        val completed = mutableListOf<Prompt>()
        val submitted = mutableListOf<Prompt>()

        // Holds the absolute paths of files to keep. The cleanup at the end deletes each entry in
        // sessionDir whose absolutePath is not in this set, so paths added here must match that
        // form exactly.
        val filesInUse = HashSet<String>()

        for (prompt in prompts) {
            // Server records are keyed by prompt number and corpus code together, matching the
            // pairs that parseJson builds.
            val promptKey = Pair(prompt.promptNum, prompt.corpusCode)
            when(prompt) {
                is InstructionPrompt -> {
                    // For instruction prompts a server record wins, and otherwise an existing
                    // local file means SUBMITTED; no skipped or chunk data is restored for them.
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        completed.add(prompt)
                        // Each prompt found finished moves curPromptIndex on by one. After a first
                        // run from 0 it equals the number of completed and submitted prompts,
                        // which is where getPrompt starts its search.
                        curPromptIndex += 1
                    } else {
                        val file = File(prompt.file.filePath)
                        if (file.exists()) {
                            prompt.state = PromptState.SUBMITTED
                            submitted.add(prompt)
                            curPromptIndex += 1
                            filesInUse.add(prompt.file.filePath)
                        }
                    }
                }
                is AudioPrompt -> {
                    // verify prompt state based on existence of file
                    val file = File(prompt.file.filePath)
                    // Server state wins over local files: an uploaded prompt becomes UPLOADED even
                    // if its file is still on disk, and that file is not added to filesInUse.
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        if (skippedPrompts.contains(promptKey)) {
                            prompt.file.skipped = true
                        }
                        completed.add(prompt)
                        curPromptIndex += 1
                    } else if (file.exists()) {
                        prompt.state = PromptState.SUBMITTED
                        // A zero-length recording marks the prompt as skipped.
                        if (file.length() == 0L) {
                            prompt.file.skipped = true
                        }
                        if (uploading.containsKey(promptKey)) {
                            // Restores the chunk numbers the server reports for this prompt.
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[promptKey])
                        }
                        submitted.add(prompt)
                        curPromptIndex += 1
                        filesInUse.add(prompt.file.filePath)
                        val txFile = File(prompt.file.txPath)
                        if (txFile.exists()) {
                            // The transcription file is kept when present, and blank or
                            // whitespace-only text is stored as null.
                            val transcription = readContent(prompt.file.txPath).trim()
                            prompt.file.transcription = if (transcription.isEmpty()) null else transcription
                            filesInUse.add(prompt.file.txPath)
                        }
                    }
                }
                is ImagePrompt -> {
                    // Image prompts follow the same rules as audio prompts: the server record
                    // comes first, then the local file, where a zero-length file means skipped.
                    val file = File(prompt.file.filePath)
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        if (skippedPrompts.contains(promptKey)) {
                            prompt.file.skipped = true
                        }
                        completed.add(prompt)
                        curPromptIndex += 1
                    } else if (file.exists()) {
                        prompt.state = PromptState.SUBMITTED
                        if (file.length() == 0L) {
                            prompt.file.skipped = true
                        }
                        if (uploading.containsKey(promptKey)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[promptKey])
                        }
                        submitted.add(prompt)
                        curPromptIndex += 1
                        filesInUse.add(prompt.file.filePath)
                        val txFile = File(prompt.file.txPath)
                        if (txFile.exists()) {
                            val transcription = readContent(prompt.file.txPath).trim()
                            prompt.file.transcription = if (transcription.isEmpty()) null else transcription
                            filesInUse.add(prompt.file.txPath)
                        }
                    }
                }
                is VideoPrompt -> {
                    // Video prompts follow the same server-first, then local-file rules, including
                    // zero-length meaning skipped and the restored chunks and transcription.
                    val file = File(prompt.file.filePath)
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        if (skippedPrompts.contains(promptKey)) {
                            prompt.file.skipped = true
                        }
                        completed.add(prompt)
                        curPromptIndex += 1
                    } else if (file.exists()) {
                        prompt.state = PromptState.SUBMITTED
                        if (file.length() == 0L) {
                            prompt.file.skipped = true
                        }
                        if (uploading.containsKey(promptKey)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[promptKey])
                        }
                        submitted.add(prompt)
                        curPromptIndex += 1
                        filesInUse.add(prompt.file.filePath)
                        val txFile = File(prompt.file.txPath)
                        if (txFile.exists()) {
                            val transcription = readContent(prompt.file.txPath).trim()
                            prompt.file.transcription = if (transcription.isEmpty()) null else transcription
                            filesInUse.add(prompt.file.txPath)
                        }
                    }
                }
                is TextInputPrompt -> {
                    // Text input prompts follow the same rules, with their typed answer stored at
                    // file.filePath.
                    val file = File(prompt.file.filePath)
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        if (skippedPrompts.contains(promptKey)) {
                            prompt.file.skipped = true
                        }
                        completed.add(prompt)
                        curPromptIndex += 1
                    } else if (file.exists()) {
                        prompt.state = PromptState.SUBMITTED
                        if (file.length() == 0L) {
                            prompt.file.skipped = true
                        }
                        if (uploading.containsKey(promptKey)) {
                            prompt.file.uploadedChunks = parseUploadedChunks(uploading[promptKey])
                        }
                        submitted.add(prompt)
                        curPromptIndex += 1
                        filesInUse.add(prompt.file.filePath)
                        val txFile = File(prompt.file.txPath)
                        if (txFile.exists()) {
                            val transcription = readContent(prompt.file.txPath).trim()
                            prompt.file.transcription = if (transcription.isEmpty()) null else transcription
                            filesInUse.add(prompt.file.txPath)
                        }
                    }
                }
                is ConversationPrompt -> {
                    if (uploaded.contains(promptKey)) {
                        prompt.state = PromptState.UPLOADED
                        completed.add(prompt)
                        curPromptIndex += 1
                    } else {
                        // get uploaded files
                        val regexUploadFiles  = Regex("${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}_([0-9]+)_([0-9]+).wav$")
                        // The results are sorted by turn so that the index checks below line up
                        // with the turn numbers.
                        val uploadedFiles = File(prompt.destination).listFiles()
                            .filter {
                                regexUploadFiles.matches(it.name)
                            }.map {
                                val groups = regexUploadFiles.matchEntire(it.name)!!.groups
                                Triple(groups[1]!!.value.toInt(), groups[2]!!.value.toInt(), it.absolutePath)
                            }.sortedBy {
                                it.first
                            }
                        // get uploading files
                        val regexUploadingFiles  = Regex("${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}_([0-9]+)_([0-9]+).wav.staged$")
                        val uploadingFiles =File(prompt.destination).listFiles()
                            .filter {
                                regexUploadingFiles.matches(it.name)
                            }.map {
                                val groups = regexUploadingFiles.matchEntire(it.name)!!.groups
                                Triple(groups[1]!!.value.toInt(), groups[2]!!.value.toInt(), it.absolutePath)
                            }.sortedBy {
                                it.first
                            }
                        // Once any finished recording exists, only finished files are rebuilt
                        // here; staged files in this folder are not loaded into the prompt.
                        if (uploadedFiles.isNotEmpty()) {
                            // Holds the server's chunk numbers and uploaded flag per turn, looked
                            // up by turn below; a turn the server does not list keeps its
                            // defaults.
                            val uploadedFilesDict = parseUploadingConversation(uploading[promptKey])
                            // The assert checks run only when JVM assertions are enabled; they
                            // require turns 1, 2, 3 and so on with no gaps, matching paths, and
                            // sequence numbers that strictly rise.
                            for ((i, f) in uploadedFiles.withIndex()) {
                                val (turn, sequenceNum, path) = f
                                // sanity check: i+1 must be the same as turn
                                assert(i+1 == turn)
                                // sanity check: file must exist
                                assert(File(path).exists())
                                // create conversation file
                                val cf = ConversationFile(prompt.destination, prompt.pin, prompt.promptNum, prompt.corpusCode, turn, sequenceNum)
                                val uploadedFile = uploadedFilesDict[turn]
                                if (uploadedFile != null) {
                                    cf.uploadedChunks = uploadedFile.first.toMutableSet()
                                    cf.uploaded = uploadedFile.second
                                }
                                // sanity check: local file path and remote file path must be the same
                                assert(cf.filePath == path)
                                // sanity check: conversation files should be sorted in ascending order of turns
                                assert(prompt.files.isEmpty() || cf.sequenceNum > prompt.files.last().sequenceNum)

                                prompt.files.add(cf)
                            }
                            // at least one conversation file is uploaded, set state to submitted
                            prompt.state = PromptState.SUBMITTED
                            submitted.add(prompt)
                            curPromptIndex += 1
                            // update file in use
                            for (f in prompt.files) {
                                filesInUse.add(f.filePath)
                            }
                        } else if (uploadingFiles.isNotEmpty()) {
                            // update ConversationFiles object from staged file name since none of the files have been uploaded yet.
                            for ((i, f) in uploadingFiles.withIndex()) {
                                val (turn, sequenceNum, path) = f
                                val cf = ConversationFile(prompt.destination, prompt.pin, prompt.promptNum, prompt.corpusCode, turn, sequenceNum)
                                // The duration is read from the staged audio file.
                                cf.duration = computeDuration(path)
                                // Staged turns may have gaps, so the check only requires the turn
                                // to be at least the position; for example the second staged file
                                // may be turn 3.
                                assert(i + 1 <= turn)
                                assert(cf.stagedFilePath == path && File(cf.stagedFilePath).exists())
                                assert(prompt.files.isEmpty() || cf.sequenceNum > prompt.files.last().sequenceNum)
                                prompt.files.add(cf)
                            }
                            // update file in use
                            for (f in prompt.files) {
                                // Staged paths are kept, while the prompt's state, the submitted
                                // list and curPromptIndex stay unchanged in this branch.
                                filesInUse.add(f.stagedFilePath)
                            }
                        }
                    }
                }
                else -> {
                    // Any other prompt subclass aborts the whole update, and init reports it
                    // through onFailure.
                    throw Exception("Unknown Prompt: ${prompt.type}")
                }
            }
        }
        // clean up
        sessionDir.listFiles()?.let{
            // listFiles is null when sessionDir is missing or unreadable, and then nothing is
            // deleted. Only top-level entries are checked, and File.delete does not remove a
            // non-empty directory.
            for (file in it) {
                if (!filesInUse.contains(file.absolutePath)) {
                    file.delete()
                }
            }
        }
        return Pair(completed, submitted)
    }

    val path: String get() = sessionDir.absolutePath

    /**
     * Local files are deleted only after the server accepts the abandon request. Afterwards the
     * callback, or onError on a failure, runs on the main thread.
     */
    fun abandon(callback: () -> Unit, onError: (Exception) -> Unit) {
        doAsync {
            try {
                // The request names the session by the global User.pin and User.projectId, not by
                // this object's own pin and projectId.
                val url = "https://collect.example/amr/v6/pins/${User.pin}/abandon?projectID=${User.projectId}"
                val response = HttpClient.post(url)
                if (response.isSuccessful) {
                    deleteFiles()
                    Handler(Looper.getMainLooper()).post { callback() }
                } else {
                    // A refused request becomes an exception carrying the response body and
                    // reaches onError through the catch below, with the files left in place.
                    throw Exception(response.body()?.string())
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onError(e) }
            }
        }
    }

    fun deleteFiles() {
        // Removes both the recordings folder and the script folder, so a later init finds no
        // script and fails with ScriptError.
        deleteRecursive(sessionDir)
        deleteRecursive(scriptDir)
    }
}
