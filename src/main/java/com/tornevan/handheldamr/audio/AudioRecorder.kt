/*
 * Captures microphone PCM on a worker thread into a raw file, then wraps it in a WAV file with
 * padded silence. initialize reads mic_setup into sampleRate, channels and sampleWidth and builds
 * the AudioRecord; without it startRecording reports onFailure. runTake reads until the volatile
 * recording flag is cleared or maxSamples is reached, and posts levels, start, stop and results
 * through mainHandler. release clears the flag and joins the thread before freeing the
 * AudioRecord.
 */
package com.tornevan.handheldamr.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.utilities.Timer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * Records the microphone with AudioRecord as the loaded settings say (mic_setup, mic_recording,
 * mic_recording_post_processing) into a raw PCM temp file, then writes a WAV file.
 * Build it on the main thread; the take runs on its own thread and the callbacks come on the main thread.
 */
class AudioRecorder {

    /**
     * onStart comes once capture has begun, after any delay; onStop when capture ends, before the
     * WAV is written; onStopped carries the take's length in ms and its level in dBFS. onFailure
     * replaces onStopped on any failure and may follow onStop.
     */
    interface RecordingCallback {
        fun onStart()
        fun onStop()
        fun onStopped(duration: Long?, rms: Double?)
        fun onFailure()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val timer = Timer()
    private var callback: RecordingCallback? = null
    /**
     * Gets each read's level in dBFS and that level mapped to 0..100.
     */
    private var noiseMeter: ((Float, Int) -> Unit)? = null

    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Cleared on the caller's thread by stopRecording or release while the worker thread polls it
     * in the read loop.
     */
    @Volatile private var recording = false

    /**
     * Defaults for a missing mic_setup; only 1 or 2 channels and 1- or 2-byte samples are ever
     * used.
     */
    private var sampleRate = 16000
    private var channels = 1
    private var sampleWidth = 2
    private var bufferSize = 0

    fun initialize() {
        audioRecord?.release()
        Settings.getSetting(Settings.mic_setup)?.let {
            // A rate of 0 or less falls back to 16000; any channels value but 2 means mono, any
            // width but 1 means 16-bit.
            sampleRate = it.getInt(Settings.MicSetup.sample_rate).takeIf { v -> v > 0 } ?: 16000
            channels = if (it.getInt(Settings.MicSetup.channels) == 2) 2 else 1
            sampleWidth = if (it.getInt(Settings.MicSetup.sample_width) == 1) 1 else 2
        }
        val channelConfig = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val encoding = if (sampleWidth == 1) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
        // At least a tenth of a second per read.
        bufferSize = maxOf(AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding),
                sampleRate / 10 * channels * sampleWidth)
        // Example of the buffer: 16000 Hz mono 16-bit gives 16000 / 10 * 1 * 2 = 3200 bytes, used
        // unless getMinBufferSize asks for more.
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize)
    }

    /**
     * False before initialize, or when AudioRecord rejected the configuration.
     */
    fun isInitialized(): Boolean = audioRecord?.state == AudioRecord.STATE_INITIALIZED

    fun setRecordingCallback(callback: RecordingCallback) {
        this.callback = callback
    }

    fun setTimer(listener: (Long) -> Unit) {
        timer.setTickListener(listener)
    }

    fun setNoiseMeter(listener: (Float, Int) -> Unit) {
        noiseMeter = listener
    }

    fun isRecording(): Boolean = recording

    /**
     * Records until stopRecording (or max_duration), then writes the WAV file to [path]. The raw take is
     * written beside it, e.g. "record_temp.raw_X.wav" for "X.wav.tmp" (the prompt's recordingTempPath),
     * and deleted once the WAV is written.
     */
    fun startRecording(path: String) {
        // Ignores a start while a take runs or while its thread is still writing the WAV.
        if (recording || thread?.isAlive == true) return
        val record = audioRecord
        if (record == null || !isInitialized()) {
            callback?.onFailure()
            return
        }
        val target = File(path)
        val raw = File(target.parentFile, "record_temp.raw_" + target.name.removeSuffix(".tmp"))
        // Set before the thread starts, so the loop is entered and an early stopRecording still
        // ends it.
        recording = true
        thread = Thread { runTake(record, raw, target) }.apply { start() }
    }

    fun stopRecording() {
        // Only signals: the worker finishes its current read, writes the WAV and posts the results
        // later.
        recording = false
    }

    fun release() {
        recording = false
        // Blocks until the worker, WAV writing included, has finished, so the AudioRecord is not
        // released under a live read.
        thread?.join()
        thread = null
        audioRecord?.release()
        audioRecord = null
    }

    private fun runTake(record: AudioRecord, raw: File, target: File) {
        try {
            val micRecording = Settings.getSetting(Settings.mic_recording)
            val post = Settings.getSetting(Settings.mic_recording_post_processing)
            // All counts here are interleaved samples, rounded down to whole frames; e.g. stereo
            // at 16000 Hz with 0.3333 s leading silence gives 10665 then 10664 samples.
            val samplesPerSecond = sampleRate * channels
            // Silence added before and after the take, in samples.
            val lead = (samplesPerSecond * (post?.getDouble(Settings.MicRecordingPostProcessing.leading_silence) ?: 0.0)).toLong() / channels * channels
            val trail = (samplesPerSecond * (post?.getDouble(Settings.MicRecordingPostProcessing.trailing_silence) ?: 0.0)).toLong() / channels * channels
            // The take with its added silence stays within max_duration (0 or less: no limit).
            val maxDuration = micRecording?.getDouble(Settings.MicRecording.max_duration) ?: 0.0
            // Example: mono 16000 Hz, max 10 s, 0.5 s of silence each side leaves 160000 - 8000 -
            // 8000 = 144000 samples; if the silence fills max_duration, the loop never runs and
            // the take fails as empty.
            val maxSamples = if (maxDuration > 0) (samplesPerSecond * maxDuration).toLong() / channels * channels - lead - trail else Long.MAX_VALUE
            // record_delay is in seconds; the sleep comes before startRecording, so the delay is
            // not captured.
            val delay = ((micRecording?.getDouble(Settings.MicRecording.record_delay) ?: 0.0) * 1000).toLong()

            if (delay > 0) Thread.sleep(delay)
            record.startRecording()
            mainHandler.post {
                callback?.onStart()
                timer.start()
            }

            val bytes = ByteArray(bufferSize)
            // Half as many shorts as bytes, so either read path fills at most bufferSize bytes.
            val shorts = ShortArray(bufferSize / 2)
            var samples = 0L
            var sumSquares = 0.0
            BufferedOutputStream(FileOutputStream(raw)).use { out ->
                while (recording && samples < maxSamples) {
                    // Capped at the samples still allowed; with 8-bit samples one byte is one
                    // sample, so n counts samples on both paths.
                    val size = minOf(if (sampleWidth == 1) bytes.size.toLong() else shorts.size.toLong(), maxSamples - samples).toInt()
                    val n = if (sampleWidth == 1) record.read(bytes, 0, size) else record.read(shorts, 0, size)
                    // Negative results are AudioRecord error codes; they end the take through the
                    // catch.
                    if (n < 0) throw IOException("AudioRecord.read returned $n")
                    if (n == 0) continue
                    var sum = 0.0
                    for (i in 0 until n) {
                        val v = if (sampleWidth == 1) {
                            // 8-bit WAV data is unsigned and written as read; the level centres
                            // it, so 0x80 measures 0.
                            out.write(bytes[i].toInt())
                            ((bytes[i].toInt() and 0xff) - 128) / 128.0
                        } else {
                            val s = shorts[i].toInt()
                            // Little-endian: write keeps the low 8 bits, so the low byte goes
                            // first, then the high byte.
                            out.write(s)
                            out.write(s shr 8)
                            s / 32768.0
                        }
                        sum += v * v
                    }
                    samples += n
                    sumSquares += sum
                    // Level maps -60..0 dB onto 0..100: -30 dB gives 50, anything below -60 dB
                    // gives 0.
                    val db = toDb(sum / n)
                    val level = ((db + 60) * 100 / 60).roundToInt().coerceIn(0, 100)
                    mainHandler.post { noiseMeter?.invoke(db.toFloat(), level) }
                }
            }
            // Also cleared when maxSamples ends the loop, so isRecording turns false without a
            // stopRecording call.
            recording = false
            record.stop()
            mainHandler.post {
                timer.stop()
                callback?.onStop()
            }
            // Thrown after onStop was posted, so the caller then sees onFailure.
            if (samples == 0L) throw IOException("Empty recording")

            writeWav(raw, target, lead, trail)
            raw.delete()
            // The take alone: the added silence does not count toward min_duration.
            val duration = samples / channels * 1000 / sampleRate
            val rms = toDb(sumSquares / samples)
            mainHandler.post { callback?.onStopped(duration, rms) }
        } catch (e: Exception) {
            Logger.e(e)
            recording = false
            try {
                record.stop()
            } catch (ignored: IllegalStateException) {
            }
            mainHandler.post {
                timer.stop()
                callback?.onFailure()
            }
        }
    }

    /** dB relative to full scale of a mean square; -100 for silence. */
    private fun toDb(meanSquare: Double): Double =
            if (meanSquare > 0) maxOf(10 * log10(meanSquare), -100.0) else -100.0

    /** Writes a PCM WAV file: 44-byte RIFF header, leading silence, the raw take, trailing silence. */
    private fun writeWav(raw: File, target: File, lead: Long, trail: Long) {
        // lead and trail count samples, so they are scaled to bytes; the raw file length is
        // already in bytes.
        val dataBytes = (lead + trail) * sampleWidth + raw.length()
        val byteRate = sampleRate * channels * sampleWidth
        BufferedOutputStream(FileOutputStream(target)).use { out ->
            out.write("RIFF".toByteArray())
            // The RIFF size excludes its first 8 bytes: the 36 remaining header bytes plus the
            // data.
            out.writeLe(36 + dataBytes, 4)
            out.write("WAVEfmt ".toByteArray())
            out.writeLe(16, 4)
            out.writeLe(1, 2) // PCM
            out.writeLe(channels.toLong(), 2)
            out.writeLe(sampleRate.toLong(), 4)
            out.writeLe(byteRate.toLong(), 4)
            // Block align, the bytes in one frame, then the bits in one sample.
            out.writeLe((channels * sampleWidth).toLong(), 2)
            out.writeLe(8L * sampleWidth, 2)
            out.write("data".toByteArray())
            out.writeLe(dataBytes, 4)
            // Silence is the unsigned midpoint for 8-bit and zero for signed 16-bit samples.
            val silence = if (sampleWidth == 1) 0x80 else 0
            for (i in 0 until lead * sampleWidth) out.write(silence)
            raw.inputStream().use { it.copyTo(out) }
            for (i in 0 until trail * sampleWidth) out.write(silence)
        }
    }

    private fun OutputStream.writeLe(value: Long, bytes: Int) {
        // Lowest byte first; e.g. 16000 in 4 bytes is 0x80 0x3E 0x00 0x00.
        for (i in 0 until bytes) write((value shr (8 * i)).toInt() and 0xff)
    }
}
