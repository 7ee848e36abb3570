package com.tornevan.handheldamr

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

object Logger {

    interface LogSender {
        fun sendLog(log: String)
    }

    enum class Levels {
        DEBUG, ERROR, INFO, WARN
    }

    var logPath: String? = null
    private var logSender: LogSender? = null
    private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

    fun setSender(sender: LogSender?) {
        logSender = sender
    }

    fun d(msg: String?) {
        log(msg, Levels.DEBUG.toString())
    }

    fun i(msg: String?) {
        log(msg, Levels.INFO.toString())
    }

    fun w(msg: String?) {
        log(msg, Levels.WARN.toString())
    }

    fun e(msg: String?) {
        log(msg, Levels.ERROR.toString())
    }

    /**
     * The whole stack trace is logged as one multi-line ERROR message.
     */
    fun e(e: Throwable) {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        log(writer.toString(), Levels.ERROR.toString())
    }

    private fun log(msg: String?, logLevel: String) {
        if (msg != null) {
            // Null messages are dropped entirely. Otherwise the line reads "LEVEL: timestamp:
            // msg", e.g. "INFO: <ISO time with zone offset>: started".
            // SimpleDateFormat is not thread-safe, and lines come from several threads.
            val line = "$logLevel: ${synchronized(dateTimeFormatter) { dateTimeFormatter.format(Date()) }}: $msg"
            // Local copy so the smart cast holds even if setSender changes the field mid-call.
            val logSender = logSender
            if (logSender != null) {
                // The sender receives the formatted line before it is printed to stdout.
                logSender.sendLog(line)
            }

            // debug log all
            println(line)
        }
    }
}
