/*
 * Sends one audio prompt's recording to the upload server. Recordings up to CHUNK_SIZE go as a
 * single multipart form; larger ones go as numbered chunks sent one request at a time. Skipped
 * prompts always take the single-form path, with a "skipped" flag and no file. The chunk path
 * keeps state on prompt.file between attempts: uploadedChunks holds the chunk numbers the server
 * last reported, and resetChunk asks the server to reset its chunks. Every failure surfaces as an
 * UploadException, and a repeated call for the same prompt skips the chunks already recorded.
 */
package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context

import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.AudioPrompt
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


class AudioUploader {
    companion object {
        fun upload(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (current: Long, total: Long) -> Unit
        ) {
            // The skipped check comes first, so the file of a skipped prompt is never opened. A
            // file of exactly CHUNK_SIZE bytes goes through uploadFile.
            if (!prompt.file.skipped && File(prompt.file.filePath).length() > CHUNK_SIZE) {
                uploadChunks(context, prompt, progressCallback)
            } else {
                uploadFile(context, prompt, progressCallback)
            }
        }

        private fun uploadFile(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (current: Long, total: Long) -> Unit
        ) {
            val uploadUrl = getUploadUrl(prompt.pin)
            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)

            multipartBuilder
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            // projectID travels as a request header, not as a form field.
            val headers = ArrayList<Pair<String, String>>()
            headers.add(Pair("projectID", prompt.projectId.toString()))

            if (prompt.file.skipped) {
                multipartBuilder.addFormDataPart("skipped", true.toString())
            } else {
                val file = File(prompt.file.filePath)
                multipartBuilder
                    .addFormDataPart(
                        "file", file.name,
                        RequestBody.create(
                            MediaType.parse(prompt.file.mimeType),
                            file
                        )
                    )
                    .addFormDataPart("filehash", generateMD5(file.absolutePath))
                prompt.file.transcription?.let { multipartBuilder.addFormDataPart("transcription", it) }
                // predictedTx is always sent, as an empty string when null, while transcription is
                // left out entirely when null.
                multipartBuilder.addFormDataPart("predictedTx", prompt.file.predictedTx ?: "")
            }

            // The device info part is added only when getDeviceInfo returns a value.
            getDeviceInfo(context)?.apply { multipartBuilder.addFormDataPart("deviceinfo", this) }

            val requestBody = multipartBuilder.build()
            val response =
                HttpClient.post(uploadUrl, requestBody, headers, progressCallback)
            // The body is read and closed before the status check, so the exception can carry the
            // server's message.
            val responseBody = response.body()?.use { it.string() }
            if (!response.isSuccessful) {
                throw UploadException(responseBody)
            }
        }

        private fun uploadChunks(
            context: Context?,
            prompt: AudioPrompt,
            progressCallback: (current: Long, total: Long) -> Unit
        ) {
            val uploadUrl = getUploadChunkUrl(prompt.pin)
            var responseBody: String?
            val filePath = prompt.file.filePath
            // The whole file is hashed once and sent with every chunk, next to that chunk's own
            // hash.
            val originalFileHash = generateMD5(filePath)

            RandomAccessFile(filePath, "r").use { raf ->
                val fileSize = raf.length()
                // Example: if CHUNK_SIZE were 1,000, a 2,500-byte file gives ceil(2.5) = 3 chunks
                // at offsets 0, 1,000 and 2,000, the last 500 bytes long.
                val totalChunks = ceil(fileSize.toDouble() / CHUNK_SIZE).toInt()

                // If every chunk is already recorded but the file was never completed, the list is
                // cleared and resetChunk is set. This attempt then fails at once, and the next one
                // re-sends all chunks with the reset header.
                if ((1..totalChunks).all { i -> prompt.file.uploadedChunks.contains(i) }) {
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunkIdx in 1..totalChunks) {
                    // A leftover chunk file from an earlier attempt is deleted for every index,
                    // including indices that are then skipped.
                    val chunkFile = File("$filePath.$chunkIdx.chunk")
                    if (chunkFile.exists()) {
                        chunkFile.delete()
                    }
                    if (prompt.file.uploadedChunks.contains(chunkIdx))
                        continue

                    // The multiplication is done in Long, so offsets past the Int range stay
                    // correct for large files.
                    val startOffset = (chunkIdx - 1) * CHUNK_SIZE.toLong()
                    val chunkSize = min(CHUNK_SIZE.toLong(), fileSize - startOffset)
                    raf.seek(startOffset)

                    BufferedOutputStream(FileOutputStream(chunkFile)).use { os ->
                        var totalRead: Long = 0
                        // Each buffer is sized to min(8192, bytes still due); for example, 500
                        // bytes left gives a 500-byte buffer. Reaching end of file (-1) stops the
                        // copy early.
                        while (totalRead < chunkSize) {
                            val buffer =
                                ByteArray(min(8192, chunkSize - totalRead).toInt())
                            val read = raf.read(buffer)
                            if (read == -1) break
                            os.write(buffer)
                            totalRead += read
                        }
                    }

                    val multipartBuilder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart(
                            "chunk", chunkFile.name,
                            RequestBody.create(
                                MediaType.parse(prompt.file.mimeType),
                                chunkFile
                            )
                        )
                        .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                        .addFormDataPart("filehash", originalFileHash)

                    // The chunk number and the total travel as headers, and numbering starts at 1.
                    val headers = arrayListOf(
                        Pair("projectID", prompt.projectId.toString()),
                        Pair("chunknum", chunkIdx.toString()),
                        Pair("totalchunks", totalChunks.toString())
                    )

                    prompt.file.transcription?.let {
                        multipartBuilder.addFormDataPart("transcription", it)
                    }
                    multipartBuilder.addFormDataPart("predictedTx", prompt.file.predictedTx ?: "")

                    getDeviceInfo(context)?.apply {
                        multipartBuilder.addFormDataPart("deviceinfo", this)
                    }

                    // The header goes with every chunk of an attempt that began with resetChunk
                    // set, until a successful, not-yet-complete response clears the flag.
                    if (prompt.file.resetChunk) {
                        headers.add(Pair("resetchunks", true.toString()))
                    }

                    val requestBody = multipartBuilder.build()
                    // Example: with two chunks recorded and 300 bytes of the current chunk sent,
                    // the reported value is 300 + 2 × CHUNK_SIZE out of fileSize. The count uses
                    // the list as last reported by the server.
                    val response = HttpClient.post(
                        uploadUrl,
                        requestBody,
                        headers
                    ) { transferedBytes: Long, _: Long ->
                        // Progress is reported against the whole file, counting already uploaded chunks
                        progressCallback.invoke(
                            transferedBytes + (CHUNK_SIZE * prompt.file.uploadedChunks.size),
                            fileSize
                        )
                    }
                    responseBody = response.body()?.use { it.string() }
                    // The body is parsed before the status check, so error responses can be read
                    // for subErrorCode.
                    val responseJson = parseResponseJson(responseBody)
                    if (!response.isSuccessful) {
                        val subErrorCode = responseJson.optInt("subErrorCode")
                        // A 400 with subErrorCode 5002 clears the recorded chunks and sets
                        // resetChunk, so the retry starts again from chunk 1. Other failures keep
                        // the list, and the retry skips those chunks.
                        if (response.code() == 400 && subErrorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }
                        throw UploadException(responseBody)
                    } else {
                        if (chunkFile.exists()) {
                            chunkFile.delete()
                        }
                        val result = responseJson.getJSONObject("result")
                        // A completed result ends the upload at once, even if higher indices
                        // remain in the loop.
                        if (result.getBoolean("completed")) {
                            return
                        } else {
                            // Entries are chunk file names, and the name without its extension
                            // gives the number; for example, "dir/4.chunk" yields 4. A non-numeric
                            // name throws NumberFormatException. The new set replaces the local
                            // one instead of merging with it.
                            val uploadedChunks = result.getJSONArray("uploaded")
                            val uploads = HashSet<Int>()
                            for (i in 0 until uploadedChunks.length()) {
                                val uploaded = uploadedChunks.getString(i)
                                val chunkNum = File(uploaded).nameWithoutExtension.toInt()
                                uploads.add(chunkNum)
                            }
                            prompt.file.uploadedChunks = uploads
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
