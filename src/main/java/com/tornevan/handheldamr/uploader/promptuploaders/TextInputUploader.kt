/*
 * Sends a text-input prompt's answer to the server as multipart form posts through HttpClient, and
 * reports byte progress to the caller. The entry point sends skipped prompts and small files as
 * one request, and files larger than CHUNK_SIZE along a chunked path. The chunked path writes each
 * part to a temporary file beside the original. It posts that part with its own MD5 and the whole
 * file's MD5, and records in the prompt's file model which chunk numbers the server holds. That
 * model's uploadedChunks and resetChunk fields carry state between calls, so a later call either
 * resumes or restarts the chunk sequence. A failed response ends in an UploadException.
 */
package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context

import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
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
import java.net.HttpURLConnection.HTTP_BAD_REQUEST

import kotlin.math.ceil
import kotlin.math.min

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody


// Server sub-error code after which the chunk upload has to start over
private const val UPLOAD_ALL_CHUNKS_SUCCESS_ERROR_CODE = 5002
class TextInputUploader {

    companion object {

        @Throws(UploadException::class)
        fun upload(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (transferred: Long, total: Long) -> Unit
        ) {
            // Skipped prompts always take the single-request path, whatever their file path holds;
            // otherwise only a file longer than CHUNK_SIZE bytes is chunked. File.length() gives 0
            // for a missing file, so such a path also goes to the single request.
            if (!prompt.file.skipped && File(prompt.file.filePath).length() > CHUNK_SIZE) {
                uploadChunks(context, prompt, progressCallback)
            } else {
                uploadFile(context, prompt, progressCallback)
            }
        }

        private fun uploadFile(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (transferred: Long, total: Long) -> Unit
        ) {
            val serverEndpoint = getUploadUrl(prompt.pin)
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            // projectID travels as a query argument, while the prompt fields travel in the form
            // body.
            val queryArgs = arrayListOf<Pair<String, String>>().apply {
                add(Pair("projectID", prompt.projectId.toString()))
            }

            // A skipped prompt sends no file, hash or transcription, only the "skipped" flag.
            if (!prompt.file.skipped) {
                val promptTextFile = File(prompt.file.filePath)
                requestBody.addFormDataPart(
                    "file", promptTextFile.name, RequestBody.create(
                        MediaType.parse(prompt.file.mimeType),
                        promptTextFile
                    )
                )

                requestBody.addFormDataPart("filehash", generateMD5(promptTextFile.absolutePath))

                prompt.file.transcription?.let {
                    requestBody.addFormDataPart("transcription", it)

                }
            } else {
                requestBody.addFormDataPart("skipped", true.toString())
            }


            getDeviceInfo(context)?.let {
                requestBody.addFormDataPart("deviceinfo", it)
            }


            val response = HttpClient.post(
                serverEndpoint, requestBody.build(), queryArgs, progressCallback
            )

            // The body is read and closed before the status check so the server's text can go into
            // the exception.
            val body = response.body()?.use { responseBody ->
                responseBody.string()
            }

            if (!response.isSuccessful) {
                throw UploadException(body)
            }
        }

        private fun uploadChunks(
            context: Context?,
            prompt: TextInputPrompt,
            progressCallback: (transferred: Long, total: Long) -> Unit
        ) {
            val serverEndpoint = getUploadChunkUrl(prompt.pin)

            val filePath = prompt.file.filePath
            // The whole file's hash is computed once and sent with every chunk, so the server can
            // tie all chunks to one file.
            val fileHash = generateMD5(filePath)
            RandomAccessFile(filePath, "r").use {
                val chunkSize = CHUNK_SIZE.toLong()
                val fileSize = it.length()

                // For example, if CHUNK_SIZE were 1000 and the file 2500 bytes, totalChunks is 3,
                // chunk numbers run 1 to 3, and chunk 3 starts at 2000 with 500 bytes. This path
                // runs only for files longer than CHUNK_SIZE, so there are at least two chunks.
                val totalChunks = ceil(fileSize.toDouble() / CHUNK_SIZE.toDouble()).toInt()

                val chunkIndexes = (1..totalChunks).toSet()

                // Reaching here with every chunk already recorded means an earlier call sent them
                // all without the server completing the file. The record is cleared and resetChunk
                // set, so the next call starts over and sends the resetchunks argument.
                if (chunkIndexes.all { chunk -> prompt.file.uploadedChunks.contains(chunk) }) {
                    prompt.file.uploadedChunks = hashSetOf()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunkIndex in 1..totalChunks) {

                    val fileChunkFile = File("$filePath.$chunkIndex.chunk")

                    // Leftover chunk files from an earlier failed call are removed here, including
                    // those for chunks that are then skipped.
                    if (fileChunkFile.exists()) {
                        fileChunkFile.delete()
                    }

                    if (prompt.file.uploadedChunks.contains(chunkIndex)) {
                        continue
                    }

                    val position = (chunkIndex - 1) * chunkSize
                    val size = min(chunkSize, fileSize - position)

                    it.seek(position)

                    // Copies the chunk from the seeked position in reads of at most 8192 bytes,
                    // until size bytes are counted or the file ends.
                    BufferedOutputStream(FileOutputStream(fileChunkFile)).use { bos ->
                        var idx = 0L
                        while (idx < size) {
                            val data = ByteArray(min(8192L, (size - idx)).toInt())
                            val n = it.read(data)
                            if (n == -1)
                                break
                            bos.write(data)
                            idx += n
                        }
                    }

                    val chunkMimeType = prompt.file.mimeType
                    val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("promptnum", prompt.promptNum.toString())
                        .addFormDataPart("corpuscode", prompt.corpusCode)
                        .addFormDataPart("prompttype", prompt.type.value)
                        .addFormDataPart(
                            "chunk", fileChunkFile.name, RequestBody.create(
                                MediaType.parse(chunkMimeType),
                                fileChunkFile
                            )
                        )
                        .addFormDataPart("chunkhash", generateMD5(fileChunkFile.absolutePath))
                        .addFormDataPart("filehash", fileHash)


                    val queryArgs = arrayListOf<Pair<String, String>>().apply {
                        add(Pair("projectID", prompt.projectId.toString()))
                        add(Pair("chunknum", chunkIndex.toString()))
                        add(Pair("totalchunks", totalChunks.toString()))
                    }

                    prompt.file.transcription?.let {
                        requestBody.addFormDataPart("transcription", it)
                    }

                    getDeviceInfo(context)?.let {
                        requestBody.addFormDataPart("deviceinfo", it)
                    }

                    // resetChunk stays true until a chunk succeeds, so each chunk of a restart
                    // carries resetchunks until the server accepts one.
                    if (prompt.file.resetChunk) {
                        queryArgs.add("resetchunks" to true.toString())
                    }

                    // The callback adds the bytes of chunks already recorded, counting each as a
                    // full CHUNK_SIZE, to the bytes sent for this chunk. It reports the sum
                    // against the whole file size.
                    val response = HttpClient.post(
                        serverEndpoint, requestBody.build(), queryArgs
                    ) { transferred, _ ->
                        progressCallback(
                            transferred + (prompt.file.uploadedChunks.size * CHUNK_SIZE),
                            fileSize
                        )
                    }

                    val responseBody = response.body()?.use { responseBody ->
                        responseBody.string()
                    }

                    // The body is parsed before the status check so that a failure's subErrorCode
                    // can be read.
                    val jsonResponse = parseResponseJson(responseBody)
                    if (!response.isSuccessful) {
                        val subErrorCode = jsonResponse.optInt("subErrorCode")
                        // Only a 400 carrying UPLOAD_ALL_CHUNKS_SUCCESS_ERROR_CODE clears the
                        // record and sets resetChunk; any other failure keeps the record, so the
                        // next call resumes.
                        if (response.code() == HTTP_BAD_REQUEST && subErrorCode == UPLOAD_ALL_CHUNKS_SUCCESS_ERROR_CODE) {
                            prompt.file.uploadedChunks = hashSetOf()
                            prompt.file.resetChunk = true
                        }
                        throw UploadException(responseBody)
                    }

                    // On failure the throw above leaves the chunk file in place; the deletion at
                    // the start of the loop in a later call removes it.
                    if (fileChunkFile.exists()) {
                        fileChunkFile.delete()
                    }

                    val result = jsonResponse.getJSONObject("result")
                    if (result.getBoolean("completed")) {
                        return
                    } else {
                        // The server's list replaces the local record outright, so later chunks it
                        // names are skipped in this loop. Each entry's file name, without its last
                        // extension, must parse as an integer, or parseInt throws
                        // NumberFormatException.
                        val uploadedArray = result.getJSONArray("uploaded")
                        val uploaded = hashSetOf<Int>()
                        for (i in 0 until uploadedArray.length()) {
                            val fileName = File(uploadedArray.getString(i)).nameWithoutExtension
                            uploaded.add(Integer.parseInt(fileName))
                        }
                        prompt.file.uploadedChunks = uploaded
                        prompt.file.resetChunk = false
                    }
                }
                // The last chunk went without the server completing the file: it lacks a chunk it
                // had earlier, and the next attempt sends what its list leaves out.
                throw UploadException("The server did not complete the file; the chunks it lacks are sent again.")
            }
        }
    }
}
