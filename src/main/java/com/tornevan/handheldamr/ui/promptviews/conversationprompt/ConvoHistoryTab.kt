/*
 * Shows the turns held by the parent fragment as rows, and plays one turn at a time through an
 * AudioPlayer. showFiles rebuilds every row from historyInterface.files and the parallel states
 * list. The player's start and stop callbacks change states and redraw, so the playing row shows a
 * stop button and its duration field receives the player's timer ticks. The player exists only
 * between onStart and onStop, and onPause halts playback. A delete stops playback, lets the parent
 * remove the file, and redraws.
 */
package com.tornevan.handheldamr.ui.promptviews.conversationprompt

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.audio.AudioPlayer
import com.tornevan.handheldamr.audio.audioplayers.BasePlayer
import com.tornevan.handheldamr.models.prompts.ConversationFile
import com.tornevan.handheldamr.ui.promptviews.TimerView

/**
 * The conversation prompt's second tab: the recorded turns (number, speaker, duration), each with
 * play / stop and delete.
 */
class ConvoHistoryTab : Fragment() {

    /**
     * The parent supplies the turns, which are read on every redraw, and removes one turn by its
     * row index in deleteFile.
     */
    interface ConversationHistoryInterface {
        val files: MutableList<ConversationFile>
        fun deleteFile(index: Int)
    }

    private lateinit var historyInterface: ConversationHistoryInterface
    private lateinit var list: LinearLayout

    /**
     * Non-null only between onStart and onStop. While it is null, onPlay does nothing and onDelete
     * still deletes.
     */
    private var audioPlayer: AudioPlayer? = null
    /**
     * Holds one state per row, parallel to historyInterface.files. showFiles resets every entry to
     * STOPPED whenever the two sizes differ.
     */
    private val states = mutableListOf<FileState>()
    // The row asked to play, and the timer of the row that plays.
    private var selected = -1
    /**
     * showFiles clears this on each redraw and points it at the new duration view of the PLAYING
     * row, so ticks never go to a removed view.
     */
    private var timerView: TimerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The parent fragment must implement ConversationHistoryInterface.
        historyInterface = parentFragment as ConversationHistoryInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_prompt_conversation_history, container, false)
        list = root.findViewById(R.id.history_list)
        showFiles()
        return root
    }

    override fun onStart() {
        super.onStart()
        audioPlayer = AudioPlayer().apply {
            setPlayerCallback(object : BasePlayer.PlayerCallback {
                override fun onStarted() {
                    // selected may no longer be a valid row if turns were deleted after onPlay
                    // chose it. In that case only a redraw happens.
                    if (selected in states.indices) states[selected] = FileState.PLAYING
                    showFiles()
                }

                override fun onStopped() {
                    // At most one row plays, so resetting all of them puts the playing row's
                    // button back to play.
                    states.fill(FileState.STOPPED)
                    showFiles()
                }
            })
            // Ticks are dropped while no row is playing, because timerView is null then.
            setTimer { timerView?.postData(it) }
        }
    }

    override fun onPause() {
        super.onPause()
        audioPlayer?.let { if (it.isPlaying()) it.stopPlaying() }
    }

    override fun onStop() {
        super.onStop()
        audioPlayer?.release()
        audioPlayer = null
    }

    private fun showFiles() {
        val files = historyInterface.files
        // Example: three turns with row 1 playing, then a delete. The sizes are now 2 and 3, so
        // states becomes two STOPPED entries.
        if (states.size != files.size) {
            states.clear()
            files.forEach { _ -> states.add(FileState.STOPPED) }
        }
        list.removeAllViews()
        timerView = null
        files.forEachIndexed { index, file ->
            val row = layoutInflater.inflate(R.layout.row_conversation_history, list, false)
            row.findViewById<TextView>(R.id.tv_turn).text =
                    getString(R.string.conversation_turn, index + 1, file.speakerNum)
            val duration = TimerView(row.findViewById(R.id.tv_duration))
            // A turn with no recorded duration shows 0.
            duration.postData(file.duration ?: 0)
            val playing = states[index] == FileState.PLAYING
            if (playing) timerView = duration
            row.findViewById<AppCompatButton>(R.id.btn_play).apply {
                background = ResourcesCompat.getDrawable(resources,
                        if (playing) R.drawable.button_stop_playing else R.drawable.button_start_playing, null)
                setText(if (playing) R.string.conversation_stop else R.string.label_play)
                setOnClickListener { onPlay(index) }
            }
            row.findViewById<AppCompatButton>(R.id.btn_delete).setOnClickListener { onDelete(index) }
            list.addView(row)
        }
    }

    private fun onPlay(index: Int) {
        audioPlayer?.let {
            // This is read before stopping. A tap on the playing row therefore only stops it,
            // while a tap on another row stops the current turn and starts this one.
            val wasPlaying = states[index] == FileState.PLAYING
            if (it.isPlaying()) it.stopPlaying()
            if (!wasPlaying) {
                selected = index
                it.startPlaying(historyInterface.files[index].stagedFilePath)
            }
        }
    }

    private fun onDelete(index: Int) {
        audioPlayer?.let { if (it.isPlaying()) it.stopPlaying() }
        // The file count now differs from states, so the redraw resets every row to STOPPED.
        historyInterface.deleteFile(index)
        showFiles()
    }
}
