/*
 * Sends a prompt's recorded file to the upload endpoint, as one multipart request or as a series
 * of chunk requests depending on how the file length compares with CHUNK_SIZE. Both paths send the
 * prompt number, corpus code, prompt type and device info as form fields, and pass projectID
 * through the params list of HttpClient.post. The chunk path keeps resume state on the prompt's
 * file object. uploadedChunks holds the chunk numbers the server reports it has, and resetChunk
 * makes the next attempt ask the server to start over. A non-success response becomes an
 * UploadException carrying the response body text.
 */
package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.ImagePrompt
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

//  This class is a client for the media upload endpoint and allows uploading both individual
//  files and large (over 2MB) files in chunks. It uses the HttpClient class to make http calls.

class ImageUploader {
    companion object {

        /**
         *  Upload the given ImagePrompt's file or chunks of it depending on the file
         *  size. If the file is greater than 2MB, it is split into chunks of at most 2MB
         *  and the chunks are uploaded to the server. The HttpClient.post method is used to
         *  make the http calls.
         *
         *  @param context: The Android app Context required to get device information.
         *  @param prompt: The ImagePrompt object containing the file to be uploaded.
         *  @param progressCallback: A callback function that updates the upload progress to the
         *                           user interface.
         */
        fun upload(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {
            // Skipped prompts take the single-request path whatever their size, and a file of
            // exactly CHUNK_SIZE bytes still goes in one request.
            if (prompt.file.skipped || File(prompt.file.filePath).length() <= CHUNK_SIZE) {
                uploadFile(context, prompt, progressCallback)
            } else {
                uploadChunks(context, prompt, progressCallback)
            }
        }

        private fun uploadFile(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {
            val url = getUploadUrl(prompt.pin)
            val requestBody: MultipartBody.Builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)

            val params: ArrayList<Pair<String, String>> = arrayListOf(
                Pair("projectID", prompt.projectId.toString())
            )

            // The request carries either the file with its MD5 and optional transcription, or only
            // a skipped flag, never both.
            if (!prompt.file.skipped) {
                val file = File(prompt.file.filePath)
                requestBody.addFormDataPart(
                    "file",
                    file.name,
                    RequestBody.create(MediaType.parse(prompt.file.mimeType), file)
                )
                requestBody.addFormDataPart("filehash", generateMD5(file.absolutePath))
                if (prompt.file.transcription != null) {
                    requestBody.addFormDataPart("transcription", prompt.file.transcription!!)
                }
            } else {
                requestBody.addFormDataPart("skipped", true.toString())
            }

            val deviceInfo = getDeviceInfo(context)
            if (deviceInfo != null) {
                requestBody.addFormDataPart("deviceinfo", deviceInfo)
            }
            val request = requestBody.build()

            val response = HttpClient.post(url, request, params, progressCallback)
            // The body is read and closed before the status check, so it is released on both
            // outcomes and the error text can go into the exception.
            val bodyText = response.body().use {
                it?.string()
            }
            if (!response.isSuccessful) {
                throw UploadException(bodyText)
            }
        }

        private fun uploadChunks(context: Context?, prompt: ImagePrompt, progressCallback: (Long, Long) -> Unit) {
            val url = getUploadChunkUrl(prompt.pin)

            val filePath = prompt.file.filePath
            // The whole-file hash is computed once, before the file is opened, and sent unchanged
            // with every chunk request.
            val fileHash = generateMD5(filePath)

            RandomAccessFile(filePath, "r").use { file ->
                val fileSize = file.length()
                // Example: a file of 2.5 × CHUNK_SIZE bytes gives ceil(2.5) = 3 chunks; this path
                // only runs for files longer than CHUNK_SIZE, so there are at least two.
                val numberOfChunks = ceil(fileSize / CHUNK_SIZE.toDouble()).toInt()

                // If an earlier attempt left every chunk marked as uploaded without the server
                // reporting completion, the state is cleared and resetChunk set, so the next call
                // sends all chunks again with resetchunks.
                if ((1..numberOfChunks).all { prompt.file.uploadedChunks.contains(it) }) {
                    prompt.file.uploadedChunks = HashSet()
                    prompt.file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                for (chunkNumber in 1..numberOfChunks) {
                    val chunkPath = "$filePath.$chunkNumber.chunk"
                    val chunkFile = File(chunkPath)
                    // Leftover temp files from failed attempts are removed here, before the skip
                    // check, so chunks already on the server leave no files behind.
                    if (chunkFile.exists()) chunkFile.delete()
                    if (prompt.file.uploadedChunks.contains(chunkNumber)) continue

                    val chunkSize: Long = CHUNK_SIZE.toLong()
                    // For chunk 3 of the example, the offset is 2 × CHUNK_SIZE and the size is the
                    // remaining 0.5 × CHUNK_SIZE; multiplying by a Long keeps large offsets from
                    // overflowing Int.
                    val offset = (chunkNumber - 1) * chunkSize
                    val currentChunkSize = min(chunkSize, fileSize - offset)
                    file.seek(offset)
                    val fos = BufferedOutputStream(FileOutputStream(chunkFile))
                    fos.use {
                        var bytesRead = 0L
                        while (bytesRead < currentChunkSize) {
                            // Each buffer is capped at what is left of the chunk, so reading never
                            // runs into the next chunk's bytes.
                            val buffer = ByteArray(min(8192L, currentChunkSize - bytesRead).toInt())
                            val read = file.read(buffer)
                            // A -1 means end of file and ends the copy early.
                            if (read == -1) break
                            fos.write(buffer)
                            bytesRead += read
                        }
                    }

                    val requestBody: MultipartBody.Builder = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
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
                        .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                        .addFormDataPart("filehash", fileHash)

                    // The chunk position and total go in params, not in the multipart body.
                    val params: ArrayList<Pair<String, String>> = arrayListOf(
                        Pair("projectID", prompt.projectId.toString()),
                        Pair("chunknum", chunkNumber.toString()),
                        Pair("totalchunks", numberOfChunks.toString())
                    )
                    if (prompt.file.transcription != null) {
                        requestBody.addFormDataPart("transcription", prompt.file.transcription!!)
                    }
                    val deviceInfo = getDeviceInfo(context)
                    if (deviceInfo != null) {
                        requestBody.addFormDataPart("deviceinfo", deviceInfo)
                    }
                    // resetchunks is sent only while the flag set by a 5002 failure or the
                    // all-uploaded check is still true; the first accepted chunk clears it.
                    if (prompt.file.resetChunk) {
                        params.add(Pair("resetchunks", true.toString()))
                    }
                    val request = requestBody.build()

                    // Progress adds the bytes of this request to a whole CHUNK_SIZE for each chunk
                    // the server already has; with two chunks stored and 1000 bytes written, it
                    // reports 2 × CHUNK_SIZE + 1000 out of fileSize.
                    val response = HttpClient.post(url, request, params) { bytesWritten, _ ->
                        progressCallback(bytesWritten + prompt.file.uploadedChunks.size * CHUNK_SIZE, fileSize)
                    }

                    val bodyText = response.body().use {
                        it?.string()
                    }
                    // The body is parsed before the status check because error responses carry
                    // subErrorCode.
                    val bodyJSON = parseResponseJson(bodyText)
                    if (!response.isSuccessful) {
                        val subErrorCode = bodyJSON.optInt("subErrorCode")
                        // Only a 400 with subErrorCode 5002 wipes the resume state and asks for a
                        // reset; other failures keep uploadedChunks, so a retry resumes where it
                        // stopped.
                        if (response.code() == 400 && subErrorCode == 5002) {
                            prompt.file.uploadedChunks = HashSet()
                            prompt.file.resetChunk = true
                        }

                        throw UploadException(bodyText)
                    }

                    // The temp file is deleted only after success; on failure it stays until the
                    // next attempt's cleanup step removes it.
                    if (chunkFile.exists()) chunkFile.delete()
                    val result = bodyJSON.getJSONObject("result")
                    // A completed result ends the upload at once, even if higher chunk numbers
                    // were not yet reached.
                    if (result.getBoolean("completed")) return

                    val uploadedChunks = result.getJSONArray("uploaded")
                    val uploadedChunksSet: HashSet<Int> = HashSet()
                    for (i in 0 until uploadedChunks.length()) {
                        // Each entry is reduced to the number before its extension, so a name such
                        // as dir/3.chunk yields 3; a name with no number there makes toInt throw
                        // NumberFormatException.
                        uploadedChunksSet.add(File(uploadedChunks.getString(i)).nameWithoutExtension.toInt())
                    }
                    // The server's list replaces the local set, so it drives the skip check, the
                    // progress offset and the all-uploaded check from here on.
                    prompt.file.uploadedChunks = uploadedChunksSet
                    prompt.file.resetChunk = false
                }
                // The last chunk went without the server completing the file: it lacks a chunk it
                // had earlier, and the next attempt sends what its list leaves out.
                throw UploadException("The server did not complete the file; the chunks it lacks are sent again.")
            }
        }
    }
}
