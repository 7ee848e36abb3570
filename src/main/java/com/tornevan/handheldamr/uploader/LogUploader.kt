/*
 * Buffers log lines and posts them in batches to a per-pin log endpoint, both on a fixed timer and
 * whenever the buffer fills. addLog feeds a synchronized queue. sendPendingLogs runs on a
 * background thread and sends either a batch that failed earlier (held in currentLog) or the whole
 * queue joined by newlines. A failed batch is kept and sent first on the next run, ahead of newer
 * lines. start must run before fill-triggered sends happen, and after stop the java.util.Timer
 * cannot be scheduled again.
 */
package com.tornevan.handheldamr.uploader

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import com.tornevan.handheldamr.httprequests.HttpClient
import java.io.File
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

/**
 * Number of queued lines at which addLog sends at once instead of waiting for the timer.
 */
const val LOG_MAX = 50
/**
 * Two minutes, so 120000 ms between timer-driven sends.
 */
const val LOG_INTERVAL = 2 * DateUtils.MINUTE_IN_MILLIS

/**
 * Manager uploads logs from client to AMR.
 *
 * If log upload fails, the logs are kept and sent again on the next attempt.
 */
class LogUploader(private val pin: String, private val projectId: Int, logPath: String?) {

  private val pendingLogs = ArrayList<String>()
  private val timer = Timer()
  private var isRunning: Boolean = false
  private var logFile: File? = null
  private var currentLog: String? = null

  /**
   * With a path given, the file is deleted if present and recreated, so each uploader starts from
   * an empty file.
   */
  init {
    if (logPath != null) {
      logFile = File(logPath)
      logFile?.let {
        if (it.exists()) {
          it.delete()
        }
        it.createNewFile()
      }
    }
  }

  fun start() {
    // First run fires immediately (delay 0), then every LOG_INTERVAL; the timer thread only hands
    // off to doAsync.
    timer.schedule(
      object : TimerTask() {
        override fun run() {
          sendPendingLogs()
        }
      },
      0,
      LOG_INTERVAL
    )
    isRunning = true
  }

  fun stop() {
    timer.cancel()
    isRunning = false
  }

  /**
   * Returns true once the queue holds LOG_MAX lines, e.g. on the 50th add, and for every later add
   * until it is drained.
   */
  private fun enqueue(log: String): Boolean {
    synchronized(pendingLogs) {
      pendingLogs += log
      return pendingLogs.size >= LOG_MAX
    }
  }

  private fun dequeue(): String? {
    synchronized(pendingLogs) {
      // An empty queue joins to "" and becomes null, so no request is made.
      val data = pendingLogs.joinToString("\n").let { if (it.isEmpty()) null else it }
      pendingLogs.clear()
      return data
    }
  }

  fun addLog(log: String) {
    val isFull = enqueue(log)
    // Before start, lines only accumulate, even past LOG_MAX.
    if (isRunning && isFull) {
      sendPendingLogs()
    }
  }

  fun sendPendingLogs(callback: (() -> Unit)? = null) {
    doAsync {
      try {
        // A retained failed batch wins, and the queue is not drained in that run, so new lines
        // wait for a later send.
        val logs = currentLog ?: dequeue()
        currentLog = null
        logs?.let { // have log entries to deliver
          val url = "https://collect.example/amr/v6/pins/$pin/log?projectID=$projectId"
          val response = HttpClient.post(url, data = arrayListOf("message" to it))
          if (response.isSuccessful) {
            // File.printWriter opens without append, so the file holds only the most recent
            // delivered batch.
            logFile?.apply { printWriter().use { out -> out.println(it) } }
          } else {
            // Keep the logs to send them again on the next attempt.
            currentLog = it
          }
        }
      } finally {
        // Runs whether the post succeeded, failed or threw, and always on the main thread.
        Handler(Looper.getMainLooper()).post { callback?.invoke() }
      }
    }
  }
}
