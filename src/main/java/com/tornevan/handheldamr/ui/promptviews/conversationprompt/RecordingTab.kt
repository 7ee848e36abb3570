/*
 * Records one conversation turn for either of two speakers into a single file at a path supplied
 * by the parent fragment, lets the user play it back, and then hands the file to the parent with
 * its speaker number, duration and RMS. onCreate takes the parent's RecordingInterface, and
 * onCreateView binds the views. onStart checks the microphone permission and, once it is granted,
 * initRecorder builds the recorder and player with callbacks. Clicks toggle recording or playback,
 * and the recorder and player callbacks redraw the buttons. Done checks the duration against the
 * settings before calling addFile. onPause stops any activity, and onStop releases both objects so
 * the next onStart rebuilds them.
 */
package com.tornevan.handheldamr.ui.promptviews.conversationprompt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.audio.AudioPlayer
import com.tornevan.handheldamr.audio.AudioRecorder
import com.tornevan.handheldamr.audio.audioplayers.BasePlayer
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.ui.promptviews.ConvoRecordButton
import com.tornevan.handheldamr.ui.promptviews.NoiseMeterView
import com.tornevan.handheldamr.ui.promptviews.TimerView

import java.io.File

import org.jetbrains.anko.alert

// code to identify the audio recording
private const val REQUEST_AUDIO_RECORDING = 1
// speaker 1
private const val SPEAKER_1 = 1
// speaker 2
private const val SPEAKER_2 = 2

/**
 * Handles all five buttons through one onClick, routed by view id.
 */
class RecordingTab : Fragment(), View.OnClickListener {

    /**
     * Contract the parent fragment must implement; onCreate casts parentFragment to it, so hosting
     * this tab under any other parent throws a ClassCastException.
     */
    interface RecordingInterface {
        fun addFile(recordingPath: String, speakerNum: Int, duration: Long? = null, rms: Double? = null)
        fun submitAll()
        val recordingPath: String
        val promptText: String
        fun allowSubmitAll(): Boolean
    }

    private lateinit var recordingInterface: RecordingInterface
    lateinit var webView : WebView
    private lateinit var btnRecordSpkr1: ConvoRecordButton
    private lateinit var btnRecordSpkr2: ConvoRecordButton
    private lateinit var btnPlay: AppCompatButton
    private lateinit var btnDone: AppCompatButton
    private lateinit var btnSubmitAll: AppCompatButton
    private lateinit var timerView: TimerView
    private lateinit var noiseMeterView: NoiseMeterView

    private lateinit var recordingPath: String
    private var promptText: String? = null

    private var audioRecorder: AudioRecorder? = null
    private var audioPlayer: AudioPlayer? = null

    /**
     * Set only by the recorder's onStopped callback and kept until the next recording stops; Done
     * compares the duration with settings values multiplied by 1000.
     */
    private var duration: Long? = null
    private var rms: Double? = null

    /**
     * Set on every record press, including the press that stops recording, and read by the
     * callbacks and by Done to pick the speaker.
     */
    private var currentSpeaker: Int? = null

    /**
     * Time of the last accepted click, used by onClick for its 300 ms debounce.
     */
    private var mLastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, which reads promptText through this reference.
        recordingInterface = parentFragment as RecordingInterface
        promptText = recordingInterface.promptText
        recordingPath = recordingInterface.recordingPath
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_prompt_conversation_record, container, false) as ViewGroup

        webView = root.findViewById(R.id.web_view)
        btnRecordSpkr1 = ConvoRecordButton(context, root.findViewById(R.id.btn_record_spkr1), root.findViewById(R.id.tv_spkr_1))
        btnRecordSpkr2 = ConvoRecordButton(context, root.findViewById(R.id.btn_record_spkr2), root.findViewById(R.id.tv_spkr_2))
        btnPlay = root.findViewById(R.id.btn_play)
        timerView = TimerView(root.findViewById(R.id.tv_timer))
        noiseMeterView = NoiseMeterView(root.findViewById(R.id.rms_bar), root.findViewById(R.id.tv_rms))
        btnDone = root.findViewById(R.id.btn_done)
        btnSubmitAll = root.findViewById(R.id.btn_submit)

        // Passing a null base URL means relative links in the prompt HTML have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, recordingInterface.promptText, "text/html", "UTF-8", null)
        webView.settings?.setDefaultFixedFontSize(20)

        btnRecordSpkr1.button.setOnClickListener(this)
        btnRecordSpkr2.button.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnDone.setOnClickListener(this)
        btnSubmitAll.setOnClickListener(this)

        // A file left at recordingPath from an earlier take of this tab lets Play and Done show at
        // once. One found before any speaker was chosen here has no speaker to be saved under.
        redrawButtons(File(recordingPath).exists() && currentSpeaker != null)

        return root
    }

    override fun onStart() {
        super.onStart()

        // With no context attached nothing happens, so the recorder stays uncreated until a later
        // onStart.
        context?.let {
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                try {
                    // The request code must match the check in onRequestPermissionsResult.
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORDING)
                } catch (e: RuntimeException) {
                    // A failed request leaves no way to record, so a non-cancelable alert whose OK
                    // finishes the host activity is shown.
                    it.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                        positiveButton(android.R.string.ok) {
                            activity?.finish()
                        }
                        isCancelable = false
                    }.show()
                    Logger.e(e)
                }

            } else {
                initRecorder()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array is ignored, which leaves the recorder uncreated until the next
        // onStart checks again.
        if (requestCode == REQUEST_AUDIO_RECORDING && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initRecorder()
            } else {
                context?.alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                    positiveButton(android.R.string.ok) {
                        activity?.finish()
                    }
                    isCancelable = false
                }?.show()
            }
        }
    }

    /**
     * Stops any active recording or playback when the fragment leaves the foreground, but keeps
     * the objects alive until onStop.
     */
    override fun onPause() {
        super.onPause()
        audioRecorder?.let {
            if (it.isRecording())
                it.stopRecording()
        }
        audioPlayer?.let {
            if (it.isPlaying())
                it.stopPlaying()
        }
    }

    override fun onStop() {
        super.onStop()
        // Each release has its own try, so a failure in the recorder's release still lets the
        // player be released.
        try {
            audioRecorder?.let {
                it.release()
            }
        } catch (e: RuntimeException) {
            Logger.e(e)
        }
        try {
            audioPlayer?.let{
                it.release()
            }
        } catch (e: RuntimeException) {
            Logger.e(e)
        }
        // Clearing both references makes initRecorder create fresh objects on the next onStart.
        audioRecorder = null
        audioPlayer = null
    }

    /**
     * Returns early when a recorder already exists and is initialized, so repeated onStart or
     * permission results do not rebuild it.
     */
    private fun initRecorder() {
        audioRecorder?.let {
            if (it.isInitialized())
                return
        }

        // Loads Settings, which the Done branch of onClick reads for the duration limits.
        loadSettings(context)

        try {
            audioRecorder = AudioRecorder()
            audioRecorder?.apply {
                initialize()
                setRecordingCallback(getRecordingCallback())
                setTimer { timerView.postData(it) }
                setNoiseMeter { dbRMS, scaledDbRMS -> noiseMeterView.postData(dbRMS, scaledDbRMS) }
            }
            audioPlayer = AudioPlayer()
            audioPlayer?.apply {
                setPlayerCallback(getPlayerCallback())
                setTimer { timerView.postData(it) }
            }
        } catch (e: Exception) {
            // On failure the user sees an alert whose OK button only dismisses it, and the error
            // is logged.
            context?.let {
                it.alert(R.string.generic_error, R.string.script_error_title) {
                    positiveButton(android.R.string.ok) {

                    }
                }.show()
            }
            Logger.e(e)
        }
    }

    override fun onClick(v: View) {
        // check for duplicate clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.btn_record_spkr1 -> onRecord(SPEAKER_1)
            R.id.btn_record_spkr2 -> onRecord(SPEAKER_2)
            R.id.btn_play -> onPlay()
            R.id.btn_done -> {
                assert(File(recordingPath).exists())
                assert(currentSpeaker == SPEAKER_1 || currentSpeaker == SPEAKER_2)
                assert(duration != null)

                // check recording duration
                Settings.getSetting("mic_recording")?.let {
                    // Settings values are scaled by 1000 before comparison, so a min_duration of
                    // 1.5 gives 1500. If the mic_recording setting is absent, no length check is
                    // made.
                    val minDur = it.getDouble("min_duration") * 1000
                    val maxDur = it.getDouble("max_duration") * 1000

                    // A null duration skips both checks and goes straight to addFile.
                    duration?.let {
                        if (it < minDur) {
                            context?.alert(R.string.audio_too_short_message, R.string.recording_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            return
                        } else if (maxDur > 0 && it > maxDur) {
                            context?.alert(R.string.audio_too_long_message, R.string.recording_error_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            return
                        }
                    }
                }
                // All buttons stay disabled after handing off the file; in this class only the
                // recorder callbacks enable them again.
                disableButtons()
                // The !! throws if no speaker was ever chosen.
                recordingInterface.addFile(recordingPath, currentSpeaker!!, duration, rms)
            }
            R.id.btn_submit -> {
                recordingInterface.submitAll()
            }
        }
    }

    /**
     * Records the speaker first, then toggles the same recorder. While one speaker records, the
     * other button is hidden, so the stopping press always comes from the same speaker.
     */
    private fun onRecord(speakerNum: Int) {
        currentSpeaker = speakerNum

        audioRecorder?.let {
            if (!it.isRecording()) {
                // Re-initializes a recorder that exists but is not initialized before starting.
                if (!it.isInitialized())
                    it.initialize()

                it.startRecording(recordingPath)
            } else {
                it.stopRecording()
            }
        }
    }

    private fun onPlay() {
        audioPlayer?.let {
            if (!it.isPlaying()) {
                it.startPlaying(recordingPath)
            } else {
                it.stopPlaying()
            }
        }
    }

    /**
     * onStart highlights the active speaker's button and hides the others. onStop disables
     * everything until onStopped delivers the duration and RMS, then redraws with a recording
     * available. onFailure resets the timer and meter and hides Play and Done.
     */
    private fun getRecordingCallback(): AudioRecorder.RecordingCallback {
        return object : AudioRecorder.RecordingCallback {
            override fun onStart() {
                assert(currentSpeaker == SPEAKER_1 || currentSpeaker == SPEAKER_2)

                if (currentSpeaker == SPEAKER_1) {
                    btnRecordSpkr1.updateBackground(true)
                    btnRecordSpkr2.hide()
                } else {
                    btnRecordSpkr2.updateBackground(true)
                    btnRecordSpkr1.hide()
                }

                btnPlay.visibility = View.INVISIBLE
                btnDone.visibility = View.INVISIBLE
                btnSubmitAll.visibility = View.INVISIBLE
            }

            override fun onStop() {
                disableButtons()
            }

            override fun onStopped(duration: Long?, rms: Double?) {
                this@RecordingTab.duration = duration
                this@RecordingTab.rms = rms
                // A null duration shows 0 on the timer.
                timerView.postData(duration ?: 0)
                noiseMeterView.reset()
                redrawButtons(true)
                enableButtons()
            }

            override fun onFailure() {
                timerView.reset()
                noiseMeterView.reset()
                redrawButtons(false)
                enableButtons()
                context?.let {
                    it.alert(R.string.generic_error, R.string.recording_error_title) {
                        positiveButton(android.R.string.ok) {

                        }
                    }.show()
                }
            }
        }
    }

    /**
     * Switches the Play button's drawable between the start and stop icons and hides both record
     * buttons during playback. On stop, the timer is set back to the recording's duration, since
     * the player's timer overwrote it.
     */
    private fun getPlayerCallback(): BasePlayer.PlayerCallback {
        return object : BasePlayer.PlayerCallback {
            override fun onStarted() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_stop_playing, null)
                btnRecordSpkr1.hide()
                btnRecordSpkr2.hide()
            }

            override fun onStopped() {
                btnPlay.background = ResourcesCompat.getDrawable(resources, R.drawable.button_start_playing, null)
                btnRecordSpkr1.show()
                btnRecordSpkr2.show()
                timerView.postData(duration ?: 0)
            }
        }
    }

    /**
     * Resets both record buttons to their idle look and shows them. Play and Done appear only when
     * recordingAvailable is true.
     */
    private fun redrawButtons(recordingAvailable: Boolean) {
        btnRecordSpkr1.updateBackground(false)
        btnRecordSpkr2.updateBackground(false)

        btnRecordSpkr1.show()
        btnRecordSpkr2.show()

        if (recordingAvailable) {
            btnPlay.visibility = View.VISIBLE
            btnDone.visibility = View.VISIBLE
            currentSpeaker?.let {
                // Example: with speaker 2, the placeholder #RECORDING# in the done string becomes
                // "Recording 2".
                btnDone.text = getString(R.string.done).replace("#RECORDING#", "Recording $it")
            }
            duration?.let {
                timerView.postData(it)
            }
            btnSubmitAll.visibility = View.INVISIBLE
        } else {
            btnPlay.visibility = View.INVISIBLE
            btnDone.visibility = View.INVISIBLE
        }

        // Runs last, so the parent's allowSubmitAll decides Submit's final visibility and
        // overrides the INVISIBLE set above.
        if (recordingInterface.allowSubmitAll())
            btnSubmitAll.visibility = View.VISIBLE
        else
            btnSubmitAll.visibility = View.INVISIBLE

    }

    // disable buttons while processing
    private fun disableButtons() {
        btnRecordSpkr1.disable()
        btnRecordSpkr2.disable()
        btnPlay.isEnabled = false
        btnDone.isEnabled = false
        btnSubmitAll.isEnabled = false
    }

    /**
     * Enables every button, including hidden ones; which ones show is left to redrawButtons.
     */
    private fun enableButtons() {
        btnRecordSpkr1.enable()
        btnRecordSpkr2.enable()
        btnPlay.isEnabled = true
        btnDone.isEnabled = true
        btnSubmitAll.isEnabled = true
    }
}

/**
 * Does nothing for a null context. Otherwise it throws if User.resourcePath is null, and it passes
 * settings.json and settings_schema.json from that directory, plus the bundled
 * settings_default.json asset stream, to Settings.load.
 */
fun loadSettings(context : Context?) {
    if (context != null) {
        val resourcePath = User.resourcePath!!
        val settingsFile = File(resourcePath, "settings.json")
        val schemaFile = File(resourcePath, "settings_schema.json")
        val defaultSettings = context.assets.open("settings_default.json")

        Settings.load(settingsFile, schemaFile, defaultSettings)
    }
}
