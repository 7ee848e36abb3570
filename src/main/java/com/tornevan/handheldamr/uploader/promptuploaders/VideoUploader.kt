/*
 * Sends a video prompt's recording, or a marker that it was skipped, to the server as multipart
 * form posts. upload picks one request for small or skipped files and a chunked path otherwise.
 * The chunked path copies each piece into a numbered temporary file beside the video and posts it
 * with its own MD5 and the whole file's MD5. It then replaces prompt.file.uploadedChunks and
 * resetChunk from each reply, and later calls on the same prompt read that state to skip chunks or
 * ask for a reset. Progress reaches the callback as bytes sent against a total.
 */
package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.uploader.CHUNK_SIZE
import com.tornevan.handheldamr.uploader.UploadException
import com.tornevan.handheldamr.uploader.getDeviceInfo
import com.tornevan.handheldamr.uploader.getUploadChunkUrl
import com.tornevan.handheldamr.uploader.getUploadUrl
import com.tornevan.handheldamr.uploader.parseResponseJson
import com.tornevan.handheldamr.utilities.generateMD5
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlin.math.ceil
import kotlin.math.min
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class VideoUploader {

    companion object {
        /**
         * The skipped check comes first, so a skipped prompt always takes uploadFile whatever its
         * path points to. A file of exactly CHUNK_SIZE bytes is not larger, so it also goes in one
         * request.
         */
        fun upload(context: Context?, prompt: VideoPrompt, progressCallback: (Long, Long) -> Unit) {
            // Files above 2 MB are sent in 2 MB chunks
            val largerThan2mb =
                !prompt.file.skipped && File(prompt.file.filePath).length() > CHUNK_SIZE

            if (largerThan2mb) {
                uploadChunks(context, prompt, progressCallback)
            } else {
                uploadFile(context, prompt, progressCallback)
            }
        }

        private fun uploadFile(
            context: Context?,
            prompt: VideoPrompt,
            progressCallback: (Long, Long) -> Unit
        ) {
            val url = getUploadUrl(prompt.pin)
            val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)
            // The project id travels as a header, not as a form field.
            val headerParams = arrayListOf("projectID" to prompt.projectId.toString())

            // A skipped prompt sends only skipped=true, with no file, filehash or transcription.
            if (!prompt.file.skipped) {
                val requestFile = File(prompt.file.filePath)
                formBody.addFormDataPart(
                    "file",
                    requestFile.name,
                    RequestBody.create(MediaType.parse(prompt.file.mimeType), requestFile)
                )
                    .addFormDataPart(
                        "filehash",
                        generateMD5(requestFile.absolutePath)
                    )
                prompt.file.transcription?.let { formBody.addFormDataPart("transcription", it) }
            } else {
                formBody.addFormDataPart("skipped", true.toString())
            }
            // The deviceinfo field is added only when getDeviceInfo returns a value.
            getDeviceInfo(context)?.let { formBody.addFormDataPart("deviceinfo", it) }

            val response = HttpClient.post(
                url,
                formBody.build(),
                headerParams,
                progressCallback
            )

            // The body is read and closed on every reply. On failure its text, which may be null,
            // becomes the exception message, and success returns nothing.
            response.body().use {
                val body = it?.string()
                if (!response.isSuccessful) {
                    throw UploadException(body)
                }
            }
        }

        private fun uploadChunks(
            context: Context?,
            prompt: VideoPrompt,
            progressCallback: (Long, Long) -> Unit
        ) {
            val url = getUploadChunkUrl(prompt.pin)
            val filePath = prompt.file.filePath
            // The whole file is hashed once, and the hash goes with every chunk as filehash.
            val md5 = generateMD5(filePath)
            RandomAccessFile(filePath, "r").use { file ->
                val totalFileSize = file.length()
                // Partial chunks round up, so 5242880 / 2097152 = 2.5 gives 3. upload only calls
                // this for files larger than CHUNK_SIZE, so there are at least 2 chunks.
                val totalChunks =
                    ceil(totalFileSize.toDouble() / CHUNK_SIZE).toInt()

                // Every chunk is already recorded, yet the file was never completed. The set is
                // cleared and resetChunk is set, so the next call sends every chunk with the
                // resetchunks header.
                if ((1..totalChunks).all { prompt.file.uploadedChunks.contains(it) }) {
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunkNum in 1..totalChunks) {
                    val chunkFile = File("$filePath.$chunkNum.chunk")
                    // A leftover chunk file from an earlier pass is removed, even for chunks that
                    // are skipped next.
                    if (chunkFile.exists()) {
                        chunkFile.delete()
                    }
                    if (prompt.file.uploadedChunks.contains(chunkNum)) {
                        continue
                    }
                    // The Long multiplication keeps offsets past 2 GB from overflowing Int.
                    val startPosition = (chunkNum - 1) * CHUNK_SIZE.toLong()
                    // For chunk 3 of a 5242880-byte file, the start is 4194304 and the length is
                    // 1048576.
                    val currentChunkSize = min(
                        startPosition + CHUNK_SIZE,
                        totalFileSize
                    ) - startPosition
                    // The seek is needed because skipped chunks leave the file pointer at an
                    // unrelated position.
                    file.seek(startPosition)
                    BufferedOutputStream(FileOutputStream(chunkFile)).use { bos ->
                        var bytesRead = 0L
                        // Each buffer holds at most 8192 bytes and never more than what is left of
                        // this chunk.
                        while (bytesRead < currentChunkSize) {
                            val buf =
                                ByteArray(min(8192L, currentChunkSize - bytesRead).toInt())
                            val read = file.read(buf)
                            if (read == -1) {
                                break
                            }
                            bos.write(buf)
                            bytesRead += read
                        }
                    }

                    val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart(
                            "chunk",
                            chunkFile.name,
                            RequestBody.create(
                                MediaType.parse(prompt.file.mimeType),
                                chunkFile
                            )
                        )
                        .addFormDataPart(
                            "chunkhash",
                            generateMD5(chunkFile.absolutePath)
                        )
                        .addFormDataPart("filehash", md5)
                    // The chunk number and the chunk total go in headers.
                    val headerParams = arrayListOf(
                        "projectID" to prompt.projectId.toString(),
                        "chunknum" to "$chunkNum",
                        "totalchunks" to "$totalChunks"
                    )
                    prompt.file.transcription?.let {
                        formBody.addFormDataPart(
                            "transcription",
                            it
                        )
                    }
                    getDeviceInfo(context)?.let { formBody.addFormDataPart("deviceinfo", it) }

                    if (prompt.file.resetChunk) {
                        headerParams.add("resetchunks" to "true")
                    }

                    // Progress counts the chunks the server listed as full chunks and adds the
                    // current request's bytes. For example, with 1 chunk listed and 500000 bytes
                    // sent, it reports 2597152 of 5242880.
                    val response = HttpClient.post(
                        url,
                        formBody.build(),
                        headerParams
                    ) { current, _ ->
                        progressCallback(
                            (CHUNK_SIZE * prompt.file.uploadedChunks.size) + current,
                            totalFileSize
                        )
                    }

                    // The body is read before the status check because both branches use the
                    // parsed JSON.
                    val body = response.body().use {
                        it?.string()
                    }
                    val json = parseResponseJson(body)
                    if (!response.isSuccessful) {
                        val subErrorCode =
                            json.optInt("subErrorCode")
                        // Only a 400 with subErrorCode 5002 wipes progress and asks for a reset.
                        // optInt yields 0 when the code is absent. Other failures keep the set, so
                        // a retry skips the chunks already recorded.
                        if (response.code() == 400 && subErrorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }
                        throw UploadException(body)
                    } else {
                        if (chunkFile.exists()) {
                            chunkFile.delete()
                        }

                        val result = json.getJSONObject("result")
                        val completed = result.getBoolean("completed")

                        // Once the server reports completion, the remaining chunks are not sent.
                        if (completed) {
                            return
                        } else {
                            val uploadedChunksJson = result.getJSONArray("uploaded")
                            val uploadedChunks =
                                HashSet<Int>()
                            // Each entry's file name, minus its last extension, must parse as an
                            // Int, or toInt throws. For example, "3.chunk" yields 3.
                            for (i in 0 until uploadedChunksJson.length()) {
                                val chunk =
                                    File(uploadedChunksJson.getString(i))
                                uploadedChunks.add(
                                    chunk.nameWithoutExtension.toInt()
                                )
                            }
                            // The server's list replaces the local set rather than adding to it,
                            // so a chunk the server no longer lists will be sent again.
                            prompt.file.uploadedChunks = uploadedChunks
                            prompt.file.resetChunk = false
                        }
                    }
                }
                // The last chunk went without the server completing the file: it lacks a chunk it
                // had earlier, and the next attempt sends what its list leaves out.
                throw UploadException("The server did not complete the file; the chunks it lacks are sent again.")
            }
        }
    }
}
