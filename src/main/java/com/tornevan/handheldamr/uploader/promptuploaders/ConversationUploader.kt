package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.ConversationFile
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.uploader.CHUNK_SIZE
import com.tornevan.handheldamr.uploader.UploadException
import com.tornevan.handheldamr.uploader.getDeviceInfo
import com.tornevan.handheldamr.uploader.getUploadChunkUrl
import com.tornevan.handheldamr.uploader.getUploadUrl
import com.tornevan.handheldamr.uploader.parseResponseJson
import com.tornevan.handheldamr.utilities.generateMD5
import java.io.File
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.math.ceil
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ConversationUploader {
    companion object{

        /**
         * Uploads the conversation prompt.
         *
         * @param context Application context from calling activity.
         * @param prompt The prompt with the required information.
         * @param progressCallback Callback to track the upload progress.
         *
         * @throws UploadException If there is an issue with the upload.
         */
        fun upload(context: Context?, prompt: ConversationPrompt, progressCallback: (Long, Long) -> Unit){
            // All files are hashed, uploaded ones included, so convoHash stays the same across
            // retries; progress starts from the bytes of files already marked uploaded.
            val infoTriple = getConvoInfo(prompt.files)
            val convoHash = infoTriple.first
            val convoSize = infoTriple.second
            var prevUploaded: Long = infoTriple.third
            for (file in prompt.files) {
                if(!file.uploaded) {
                    val fileSize = File(file.filePath).length()
                    // Exactly 2MB (2,097,152 bytes) still goes as one request; skipped files
                    // always do.
                    if (file.skipped || File(file.filePath).length() <= CHUNK_SIZE) {
                        uploadFile(context, prompt, file, convoSize, prevUploaded, convoHash, progressCallback)
                    } else {
                        uploadChunks(context, prompt, file, convoSize, prevUploaded, convoHash, progressCallback)
                    }
                    // Reached only if no exception was thrown, so a failed file stays unmarked and
                    // is resent next time.
                    file.uploaded = true
                    prevUploaded += fileSize
                }
            }
        }

        /**
         * Uploads the whole file; used for skipped files and files of at most 2MB
         *
         * @param context Application context from calling activity.
         * @param prompt The prompt with the required information.
         * @param file The conversation file.
         * @param convoSize The conversation size.
         * @param prevUploaded Bytes of the conversation uploaded before this file.
         * @param convoHash Hash computed for all file hashes.
         * @param progressCallback Callback to track the upload progress.
         *
         * @throws UploadException If there is an issue with the file upload.
         */
        private fun uploadFile(
            context: Context?, prompt: ConversationPrompt,
            file: ConversationFile, convoSize: Long, prevUploaded: Long,
            convoHash: String, progressCallback: (Long, Long) -> Unit
        ) {
            val url = getUploadUrl(prompt.pin)
            val audioFile = File(file.filePath)
            val audioMedia = RequestBody.create(MediaType.parse(file.mimeType), audioFile)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("promptnum", prompt.promptNum.toString())
                .addFormDataPart("corpuscode", prompt.corpusCode)
                .addFormDataPart("prompttype", prompt.type.value)
                .addFormDataPart("file", audioFile.name, audioMedia)
                .addFormDataPart("filehash", generateMD5(file.filePath))
                .addFormDataPart("convohash", convoHash)
                .addFormDataPart("sequenceno", file.sequenceNum.toString())
                .addFormDataPart("speakerno", file.speakerNum.toString())
                .addFormDataPart("sequencecount", prompt.files.size.toString())
            val parameters = mutableListOf("projectID" to prompt.projectId.toString())
            if (prompt.resetUpload) parameters.add("resetconvo" to true.toString())
            val deviceInfo = getDeviceInfo(context)
            if(deviceInfo != null) body.addFormDataPart("deviceinfo", deviceInfo)
            file.transcription?.let {body.addFormDataPart("transcription", it) }
            val response = HttpClient.post(url, body.build(),
                parameters,
                {bytesWritten, _ ->  progressCallback(prevUploaded + bytesWritten, convoSize)})
            val responseBody = response.body()?.use {it.string() }

            if(!response.isSuccessful) {
                // A body without subErrorCode gives 0.
                val errorCode = parseResponseJson(responseBody).optInt("subErrorCode")
                // A 400 with subErrorCode 5015 marks every file not uploaded and sets resetUpload,
                // so the next attempt restarts the whole conversation and sends resetconvo.
                if(response.code() == 400 && errorCode == 5015){
                    prompt.files.forEach { it.uploaded = false }
                    prompt.resetUpload = true
                }
                throw UploadException(responseBody)
            } else {
                // Success clears resetUpload, so only the first accepted request after a reset
                // carries resetconvo.
                prompt.resetUpload = false
            }
        }

        /**
         * Uploads the file in chunks for a file size greater than 2MB
         *
         * @param context Application context from calling activity.
         * @param prompt The prompt with the required information.
         * @param file The conversation file.
         * @param convoSize The conversation size.
         * @param prevUploaded Bytes of the conversation uploaded before this file.
         * @param convoHash Hash computed for all file hashes.
         * @param progressCallback Callback to track the upload progress.
         *
         * @throws UploadException If there is an issue with the file upload.
         */
        private fun uploadChunks(
            context: Context?, prompt: ConversationPrompt, file: ConversationFile,
            convoSize: Long, prevUploaded: Long, convoHash: String, progressCallback: (Long, Long) -> Unit
        ) {
            val url = getUploadChunkUrl(prompt.pin)
            val chunkSize = CHUNK_SIZE.toLong()
            val filePath = file.filePath
            val fileHash = generateMD5(filePath)
            RandomAccessFile(filePath, "r").use { randomAccessFile ->
                val fileSize = randomAccessFile.length()
                // Chunks are numbered from 1. For a 5MB file: 5,242,880 / 2,097,152 = 2.5, giving
                // 3 chunks.
                val totalChunks = ceil(fileSize.toDouble() / chunkSize).toInt()

                // Reaching here with every chunk recorded means the file was never marked uploaded
                // although the server had all parts, so the record is cleared and resetChunk set;
                // the next attempt resends every chunk with resetchunks.
                if ((1..totalChunks).all { it in file.uploadedChunks }) {
                    file.uploadedChunks = HashSet()
                    file.resetChunk = true
                    throw UploadException("All chunks were uploaded but the server was not able assemble the file.")
                }

                var chunkNumber = 1
                while (chunkNumber <= totalChunks) {
                    // Each chunk goes through a temporary "<path>.<n>.chunk" file. A leftover from
                    // an earlier failed attempt is removed first.
                    val chunkFile = File("${filePath}.$chunkNumber.chunk")
                    if (chunkFile.exists()) chunkFile.delete()

                    if (!file.uploadedChunks.contains(chunkNumber)) {
                        // For chunk 3 of a 5MB file: start 4,194,304, length
                        // min(2,097,152, 1,048,576) = 1,048,576.
                        val startOffset = (chunkNumber - 1) * chunkSize
                        val currentChunkSize = minOf(chunkSize, fileSize - startOffset)
                        randomAccessFile.seek(startOffset)

                        val buffer = ByteArray(8192)

                        chunkFile.outputStream().buffered().use { output ->
                            var remainingBytes = currentChunkSize
                            while (remainingBytes > 0) {
                                val bytesToRead = minOf(buffer.size.toLong(), remainingBytes).toInt()
                                val bytesRead = randomAccessFile.read(buffer, 0, bytesToRead)
                                // If the file ends early, the chunk is sent with fewer bytes.
                                if (bytesRead == -1) break // No more data to read
                                output.write(buffer, 0, bytesRead)
                                remainingBytes -= bytesRead
                            }
                        }

                        val body = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("promptnum", prompt.promptNum.toString())
                            .addFormDataPart("corpuscode", prompt.corpusCode)
                            .addFormDataPart("prompttype", prompt.type.value)
                            .addFormDataPart("chunk", chunkFile.name, RequestBody.create(MediaType.parse(file.mimeType), chunkFile))
                            .addFormDataPart("chunkhash", generateMD5(chunkFile.absolutePath))
                            .addFormDataPart("filehash", fileHash)
                            .addFormDataPart("convohash", convoHash)
                            .addFormDataPart("sequenceno", file.sequenceNum.toString())
                            .addFormDataPart("speakerno", file.speakerNum.toString())
                            .addFormDataPart("sequencecount", prompt.files.size.toString())

                        val parameters = mutableListOf("projectID" to prompt.projectId.toString(),
                            "chunknum" to chunkNumber.toString(),
                            "totalchunks" to totalChunks.toString()
                        )

                        file.transcription?.let { body.addFormDataPart("transcription", it) }
                        getDeviceInfo(context)?.let { body.addFormDataPart("deviceinfo", it) }
                        if (prompt.resetUpload) parameters.add("resetconvo" to true.toString())
                        if (file.resetChunk) parameters.add("resetchunks" to true.toString())

                        // Progress counts each recorded chunk as a full 2MB. With 2 recorded
                        // chunks the base is prevUploaded + 4,194,304.
                        val chunkPrevUploaded = prevUploaded + (file.uploadedChunks.size * chunkSize)
                        val response = HttpClient.post(url,
                            body.build(),
                            parameters,
                            {bytesWritten, _ ->  progressCallback(chunkPrevUploaded + bytesWritten, convoSize)})
                        val responseBody = response.body()?.use {it.string() }
                        // The body is parsed before the status check because both the error code
                        // and the result come from it.
                        val responseJson = parseResponseJson(responseBody)

                        if (!response.isSuccessful) {
                            val errorCode = responseJson.optInt("subErrorCode")
                            if (response.code() == 400) {
                                when (errorCode) {
                                    // 5002 drops this file's chunk record, so the next attempt
                                    // resends all its chunks with resetchunks.
                                    5002 -> {
                                        file.uploadedChunks = HashSet()
                                        file.resetChunk = true
                                    }
                                    5015 -> {
                                        prompt.files.forEach { it.uploaded = false }
                                        prompt.resetUpload = true
                                    }
                                }
                            }

                            throw UploadException(responseBody)
                        } else {
                            prompt.resetUpload = false
                            // The temporary chunk is kept after a failure and removed on the next
                            // pass over this chunk number.
                            if (chunkFile.exists()) chunkFile.delete()
                        }

                        // A completed result means the server holds the whole file, so returning
                        // lets upload() mark it uploaded. Otherwise the server's list replaces the
                        // local chunk record.
                        val resultJson = responseJson.getJSONObject("result")
                        if (!resultJson.getBoolean("completed")) {
                            val uploadedArray = resultJson.getJSONArray("uploaded")
                            val uploadedSet = HashSet<Int>()
                            for (i in 0 until uploadedArray.length()) {
                                val uploadedChunkName = uploadedArray.getString(i)
                                // Only the last extension is dropped, so entries must be named
                                // like "3.chunk" to yield 3; any other form makes toInt throw.
                                val uploadedChunkNumber = File(uploadedChunkName).nameWithoutExtension.toInt()
                                uploadedSet.add(uploadedChunkNumber)
                            }
                            file.uploadedChunks = uploadedSet
                            // resetchunks goes out with only the first accepted chunk after a
                            // reset.
                            file.resetChunk = false
                        } else { return }
                    }
                    chunkNumber++
                }
                // The last chunk went without the server completing the file: it lacks a chunk it
                // had earlier, and the next attempt sends what its list leaves out.
                throw UploadException("The server did not complete the file; the chunks it lacks are sent again.")
            }
        }

        /**
         * A function to compute the conversation hash
         *
         * @param files The list of the conversation files.
         *
         * @return A triple containing the conversation hash; conversation size; size of already uploaded files
         */
        private fun getConvoInfo(files: MutableList<ConversationFile>): Triple<String, Long, Long> {
            var convoSize = 0L
            var hash = ""
            var prevUploaded = 0L
            for (file in files) {
                val fileSize = File(file.filePath).length()
                // The concatenated hex hashes depend on list order, so reordering files changes
                // convoHash.
                hash += generateMD5(file.filePath)
                convoSize += fileSize
                if(file.uploaded) prevUploaded += fileSize
            }

            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(hash.toByteArray())
            val bigInt = BigInteger(1, digest)
            // BigInteger drops leading zeros, so padding keeps the hash at 32 hex digits.
            val convoHash = bigInt.toString(16).padStart(32, '0')
            return Triple(convoHash, convoSize, prevUploaded)
        }
    }
}
