package com.tornevan.handheldamr.audio.audioplayers

import com.tornevan.handheldamr.utilities.Timer

/**
 * A player with a start/stop callback and a timer ticking the playing time; build it on the main thread.
 */
abstract class BasePlayer {

    interface PlayerCallback {
        fun onStarted()
        fun onStopped()
    }

    protected var callback: PlayerCallback? = null
    protected val timer = Timer()

    fun setPlayerCallback(callback: PlayerCallback) {
        this.callback = callback
    }

    fun setTimer(listener: (Long) -> Unit) {
        timer.setTickListener(listener)
    }

    abstract fun isPlaying(): Boolean
    abstract fun startPlaying(path: String)
    abstract fun stopPlaying()
    abstract fun release()
}
