/*
 * Uploads recorded prompts one at a time on a dedicated worker thread, retrying failures with a
 * growing delay and reporting progress through UploadListener. The constructor seeds the queue
 * with submitted prompts and the worker's done-set with keys of prompts already uploaded;
 * queuePrompt adds more later. UploadLoop takes prompts in FIFO order, skips keys already done,
 * sends each prompt to the uploader for its type, then deletes its local files. setListener must
 * be called before start, because the worker uses the lateinit listener. The worker finishes once
 * the done-set reaches totalPrompts and posts sessionComplete to the main thread.
 */
package com.tornevan.handheldamr.uploader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.Prompt
import com.tornevan.handheldamr.models.prompts.TextInputPrompt
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.uploader.promptuploaders.AudioUploader
import com.tornevan.handheldamr.uploader.promptuploaders.ConversationUploader
import com.tornevan.handheldamr.uploader.promptuploaders.ImageUploader
import com.tornevan.handheldamr.uploader.promptuploaders.InstructionUploader
import com.tornevan.handheldamr.uploader.promptuploaders.TextInputUploader
import com.tornevan.handheldamr.uploader.promptuploaders.VideoUploader
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.tornevan.handheldamr.utilities.deleteFile
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.pow
import org.json.JSONObject

/**
 * Manager that uploads prompt files from client to AMR.
 */
class UploadManager(
  context: Context?,
  private val pin: String,
  private val projectId: Int,
  uploadedPrompts: List<Prompt>,
  submittedPrompts: List<Prompt>,
  totalPrompts: Int,
  val totalWorkablePrompts: Int,
  var numSubmittedWorkable: Int = 0
) {

  /**
   * uploadStarted, uploadSuccess and uploadComplete are called on the worker thread; only
   * sessionComplete is posted to the main thread.
   */
  interface UploadListener {
    fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
    fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String)
    fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
    fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int)
    fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int)
  }

  /**
   * The context may be collected while uploads run, in which case uploaders receive null.
   */
  private val contextRef = WeakReference(context)
  private val uploadQueue = LinkedBlockingQueue<Prompt>()
  /**
   * Prompts are deduplicated by getPromptKey (pin, promptNum, corpusCode), not by object identity.
   */
  private val uploadLoop = UploadLoop(HashSet(uploadedPrompts.map { getPromptKey(it) }), totalPrompts)

  init {
    submittedPrompts.forEach(uploadQueue::add)
  }

  /**
   * If this is unset when the worker first calls it, the UninitializedPropertyAccessException is
   * rethrown and ends the worker.
   */
  private lateinit var listener: UploadListener

  fun setListener(l: UploadListener) {
    listener = l
  }

  /**
   * Returns the total number of prompts that the manager has uploaded.
   */
  fun getNumUploaded(): Int = uploadLoop.getTotalUploaded()

  /**
   * Start upload the prompts in a special worker thread.
   */
  fun start() = uploadLoop.start()

  /**
   * Stop the worker thread.
   */
  fun stop() = uploadLoop.stop()

  /**
   * Queue a prompt to be uploaded to AMR.
   */
  fun queuePrompt(prompt: Prompt) = uploadQueue.add(prompt)

  /**
   * Upload worker thread.
   */
  inner class UploadLoop(private val uploadedPrompts: HashSet<String>, private val totalPrompts: Int) : Runnable {

    private val worker = Thread(this)

    // Volatile because getNumUploaded reads it from other threads; it starts at the number of
    // previously uploaded keys.
    @Volatile private var totalUploaded = uploadedPrompts.size

    // Consecutive failures since the last success; it feeds delay.
    private var retryCounter = 0

    fun getTotalUploaded() = totalUploaded

    // Changes only the reported count, not the done-set that ends the loop.
    fun setTotalUploaded(totalUploaded: Int) {
      this.totalUploaded = totalUploaded
    }

    fun start() = worker.start()

    // An interrupt during take or sleep raises InterruptedException, which makes run return
    // without sessionComplete.
    fun stop() = worker.interrupt()

    override fun run() {
      while (true) {
        try {
          // Ends on distinct uploaded keys, not on an empty queue; with prompts still missing,
          // take blocks until more arrive.
          while (uploadedPrompts.size < totalPrompts) {
            val prompt = uploadQueue.take()
            // The wait comes before every taken prompt, including duplicates that are then
            // skipped.
            Thread.sleep(delay)

            val promptKey = getPromptKey(prompt)
            // A key queued twice, or re-queued after a later success, is dropped without any
            // callback.
            if (uploadedPrompts.contains(promptKey)) {
              continue
            }

            try {
              listener.uploadStarted(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
              Logger.i("Uploading Prompt: $prompt")
              upload(prompt)
            } catch (e: Exception) {
              // Any other exception escapes run and ends the worker without sessionComplete.
              if (e !is UploadException && e !is IOException) throw e
              // A failed prompt, refused or cut off, goes to the back of the queue and raises the
              // backoff for the next one.
              uploadQueue.add(prompt)
              ++retryCounter
              Logger.e("Unable to upload prompt: $prompt")
              Logger.e(e)
              continue
            }

            // Only the first success for a key raises the counts and fires uploadSuccess.
            if (!uploadedPrompts.contains(promptKey)) {
              uploadedPrompts.add(promptKey)
              ++totalUploaded
              // Skipped audio, image and video prompts are not counted as workable; instruction
              // and text-input prompts are never counted; conversation prompts always are.
              when (prompt) {
                is AudioPrompt -> if (prompt.file.skipped.not()) ++numSubmittedWorkable
                is ImagePrompt -> if (prompt.file.skipped.not()) ++numSubmittedWorkable
                is VideoPrompt -> if (prompt.file.skipped.not()) ++numSubmittedWorkable
                is ConversationPrompt -> ++numSubmittedWorkable
              }
              listener.uploadSuccess(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
            }
            // A success resets the backoff to the 500 ms base.
            retryCounter = 0
            listener.uploadComplete(prompt.promptNum, totalWorkablePrompts, numSubmittedWorkable)
          }

          // Posted so the listener's final callback runs on the main thread.
          Handler(Looper.getMainLooper()).post {
            listener.sessionComplete(pin, projectId, totalWorkablePrompts, numSubmittedWorkable)
          }
          return
        } catch (e: InterruptedException) {
          // we were interrupted while waiting for a delay or take, and reset the thread's interrupted flag
          Thread.currentThread().interrupt()
          return
        }
      }
    }

    // UploadException and IOException lead to a retry; any other exception ends the worker thread.
    @Throws(UploadException::class, IOException::class)
    private fun upload(prompt: Prompt) {
      // Percent example: 1048576 of 4194304 bytes gives 25; a totalBytes of 0 gives 0 instead of
      // dividing by zero.
      val callback = { bytesSent: Long, totalBytes: Long ->
        val progress = "${DeviceUtilities.formatByteSize(bytesSent)} / ${DeviceUtilities.formatByteSize(totalBytes)}"
        val percent = if (totalBytes > 0) (100 * bytesSent / totalBytes).toInt() else 0
        listener.uploadInProgress(prompt.promptNum, percent, progress)
      }
      // Local files are deleted only after upload returns normally; if it throws, they stay on
      // disk for the retry.
      when (prompt) {
        is InstructionPrompt -> InstructionUploader.upload(contextRef.get(), prompt, callback).also { deleteFile(prompt.file.filePath) }
        is AudioPrompt -> AudioUploader.upload(contextRef.get(), prompt, callback).also { deleteFile(prompt.file.filePath) }
        is ImagePrompt -> ImageUploader.upload(contextRef.get(), prompt, callback).also { deleteFile(prompt.file.filePath) }
        is VideoPrompt -> VideoUploader.upload(contextRef.get(), prompt, callback).also { deleteFile(prompt.file.filePath) }
        is TextInputPrompt -> TextInputUploader.upload(contextRef.get(), prompt, callback).also { deleteFile(prompt.file.filePath) }
        is ConversationPrompt -> ConversationUploader.upload(contextRef.get(), prompt, callback).also {
          prompt.files.forEach { file -> deleteFile(file.filePath) }
        }
        else -> throw Exception("WTF! Unknown prompt: $prompt")
      }
    }

    // The delay for zero failures is 500 ms; after that it is 2^n seconds, so 1 gives 2000, 3
    // gives 8000, and 5 or more is capped at 30000 ms.
    private val delay: Long
      get() = if (retryCounter > 0) 1000 * Math.min(2.0.pow(retryCounter), 30.0).toLong() else 500
  }
}

/**
 * 2 * 1024 * 1024 = 2097152 bytes.
 */
const val CHUNK_SIZE = 2 * 1024 * 1024 // 2MB

/**
 * For example, pin "ab", promptNum 3 and corpusCode "x" give "ab_3_x".
 */
val getPromptKey = { prompt: Prompt ->
    "${prompt.pin}_${prompt.promptNum}_${prompt.corpusCode}"
}

val getUploadUrl = { pin: String ->
    "https://uploads.example/amr/v6/pins/$pin/files"
}

val getUploadChunkUrl = { pin: String ->
    "https://uploads.example/amr/v6/pins/$pin/files/chunk"
}

/**
 * A null context yields null; otherwise the device info is wrapped in a JSONObject and serialized
 * to a string.
 */
fun getDeviceInfo(context: Context?) =
    context?.let { JSONObject(DeviceUtilities.getDeviceInfo(it)).toString() }

/**
 * The JSON of an upload answer's body. A missing body, or one that is not JSON such as a gateway's
 * error page, gives an empty object, so a failed request still ends in an UploadException.
 */
fun parseResponseJson(body: String?): JSONObject =
    try { JSONObject(body) } catch (e: Exception) { JSONObject() }
