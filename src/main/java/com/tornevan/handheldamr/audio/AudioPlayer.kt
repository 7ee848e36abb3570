/*
 * Wraps one MediaPlayer per playback: startPlaying builds and starts it, and release tears it
 * down, clears the playing flag and stops the inherited timer. stopPlaying, reached on request or
 * from the completion listener, reports onStopped only while playing. A failed setup sends no
 * onStarted.
 */
package com.tornevan.handheldamr.audio

import android.media.MediaPlayer
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.audio.audioplayers.BasePlayer

/**
 * Plays an audio file with MediaPlayer; stops on completion or on request.
 */
class AudioPlayer : BasePlayer() {

    private var player: MediaPlayer? = null
    private var playing = false

    override fun isPlaying(): Boolean = playing

    override fun startPlaying(path: String) {
        try {
            player = MediaPlayer().apply {
                setDataSource(path)
                prepare()
                setOnCompletionListener { stopPlaying() }
                start()
            }
        } catch (e: Exception) {
            Logger.e(e)
            release()
            return
        }
        playing = true
        timer.start()
        callback?.onStarted()
    }

    override fun stopPlaying() {
        // This guard keeps a second stop, or completion after a manual stop, from sending a second
        // onStopped.
        if (!playing) return
        release()
        callback?.onStopped()
    }

    override fun release() {
        playing = false
        timer.stop()
        player?.apply {
            try {
                // MediaPlayer.stop throws IllegalStateException in states where stopping is not
                // allowed; it is swallowed so release still runs.
                stop()
            } catch (e: IllegalStateException) {
            }
            release()
        }
        player = null
    }
}
