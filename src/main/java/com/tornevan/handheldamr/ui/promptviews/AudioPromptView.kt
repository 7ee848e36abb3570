/*
 * Shows one audio prompt's HTML content, records an answer into the prompt file's temporary path,
 * plays it back, optionally collects a transcription, and then submits or skips the prompt through
 * promptViewInterface. onStart checks the microphone permission and, once it is granted,
 * initRecorder loads settings and builds the recorder and player. Their callbacks drive button
 * visibility, the shared timer and the noise meter. The prompt is shared state: callbacks write
 * duration, rms and predicted transcription into prompt.file, and onSubmit reads them to validate
 * before moving the temp recording to its final path. onStop releases and nulls the recorder and
 * player, so the next onStart builds new ones.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.audio.AudioPlayer
import com.tornevan.handheldamr.audio.AudioRecorder
import com.tornevan.handheldamr.audio.audioplayers.BasePlayer
import com.tornevan.handheldamr.models.Settings
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.TxType
import com.tornevan.handheldamr.utilities.audio.AudioToTextHelper
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import android.content.Context

/**
 * Implements TranscriptionDialog.OnSubmitTxListener so the dialog opened in showTxDialog, which
 * targets this fragment, can hand the chosen transcription back through onSubmitTx.
 */
class AudioPromptView : PromptView(), TranscriptionDialog.OnSubmitTxListener {

    /**
     * Assigned in onCreate from the host; its file field holds the paths and metadata that every
     * step below reads or writes.
     */
    private lateinit var prompt: AudioPrompt

    /**
     * These are nullable because they exist only between initRecorder and onStop; every use goes
     * through ?., so a click before the permission is granted does nothing.
     */
    private var audioRecorder: AudioRecorder? = null
    private var audioPlayer: AudioPlayer? = null

    private lateinit var btnRecord: AppCompatButton
    private lateinit var btnPlay: AppCompatButton
    private lateinit var btnSubmit: AppCompatButton
    private lateinit var submitSpinner: ProgressBar
    private lateinit var btnSkip: AppCompatButton
    private lateinit var btnTx: AppCompatImageButton
    private lateinit var txError: AppCompatImageView

    private lateinit var timerView: TimerView
    private lateinit var noiseMeterView: NoiseMeterView

    /**
     * Overrides the base class's web view property; it is filled in onCreateView with the prompt's
     * HTML.
     */
    override var webView: WebView? = null

    /**
     * Assigned when the transcription dialog opens, so ASR results produced after a later
     * recording reach it; while it is null, the prediction is only stored on prompt.file.
     */
    private var asrCallback: AudioToTextHelper.AsrCallback? = null

    private lateinit var resourceDir: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host returns null or a prompt that is not an AudioPrompt.
        prompt = promptViewInterface?.getPrompt() as AudioPrompt
        // The !! throws if no resource path has been set for the user.
        resourceDir = User.resourcePath!!
    }

    /**
     * Create a view for this class
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_prompt_audio, container, false) as ViewGroup

        webView = view.findViewById(R.id.web_view)
        // With a null base URL the HTML is loaded as a data page, so relative links in the content
        // have nothing to resolve against.
        webView?.loadDataWithBaseURL(null, prompt.content, "text/html", "UTF-8", null)
        webView?.settings?.setDefaultFixedFontSize(20)

        btnRecord = view.findViewById(R.id.btn_record)
        btnPlay = view.findViewById(R.id.btn_play)
        btnSubmit = view.findViewById(R.id.btn_submit)
        submitSpinner = view.findViewById(R.id.spinner)
        btnSkip = view.findViewById(R.id.btn_skip)
        btnTx = view.findViewById(R.id.btn_tx)
        txError = view.findViewById(R.id.tx_error)
        val timerTextView = view.findViewById<View>(R.id.tv_timer) as TextView
        timerView = TimerView(timerTextView)
        val rmsProgressBar = view.findViewById<View>(R.id.rms_bar) as ProgressBar
        val rmsTextView = view.findViewById<View>(R.id.tv_rms) as TextView
        noiseMeterView = NoiseMeterView(rmsProgressBar, rmsTextView)


        btnRecord.setOnClickListener(this)
        btnPlay.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)

        // The Skip listener is attached only for skippable prompts; INVISIBLE keeps the button's
        // space in the layout, unlike GONE.
        if (prompt.skippable) {
            btnSkip.setOnClickListener(this)
            btnSkip.visibility = View.VISIBLE
        } else {
            btnSkip.visibility = View.INVISIBLE
        }

        // If a temp recording is left over from an earlier visit, play and submit are shown at
        // once.
        redrawButtons(File(prompt.file.tmpPath).exists())

        // toggleTxError receives whether a transcription already exists; the error icon shows only
        // when one is required and still missing.
        if (prompt.requiresTx) {
            btnTx.setOnClickListener(this)
            btnTx.visibility = View.VISIBLE
            toggleTxError(prompt.file.transcription != null)
        } else {
            btnTx.visibility = View.INVISIBLE
            toggleTxError(false)
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        context?.apply {
            // The check runs on every start, because the user can revoke the permission while the
            // fragment is not visible.
            if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                try {
                    // The request code must match the branch handled in onRequestPermissionsResult.
                    requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQUEST_AUDIO_RECORDING
                    )

                } catch (e: RuntimeException) {
                    // If the request itself throws, an uncancellable alert closes the host
                    // activity, because recording cannot proceed.
                    alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {
                            activity?.finish()
                        }
                    }.show()
                    Logger.e(e)
                }
            } else {
                // Permission has already been granted
                initRecorder()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_AUDIO_RECORDING -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()) {
                    // Only the first result is read, because exactly one permission is requested.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initRecorder()
                    } else {
                        // Without the permission the activity is closed
                        context?.apply {
                            alert(R.string.permissions_not_set_error, R.string.permissions_required_title) {
                                isCancelable = false
                                positiveButton(android.R.string.ok) {
                                    activity?.finish()
                                }
                            }.show()
                        }
                    }
                }
                return
            }
        }
    }

    private fun initRecorder() {
        // Returns early if an initialized recorder already exists, so calls from both onStart and
        // the permission result do not build duplicates.
        audioRecorder?.let {
            if (it.isInitialized()) return
        }
        // Settings are loaded before the recorder is built; loadSettings does nothing when the
        // fragment has no context.
        context.loadSettings()
        try {
            // If initialize throws, the recorder stays assigned but uninitialized and the player
            // is never built; onRecord retries initialize on the next press.
            audioRecorder = AudioRecorder()
            audioRecorder?.apply {
                initialize()
                setRecordingCallback(getRecordingCallback())
                // The recorder and the player post to the same timerView, so whichever is running
                // drives one display.
                setTimer {
                    timerView.postData(it)
                }
                setNoiseMeter { dbRMS, scaledDbRMS ->
                    noiseMeterView.postData(dbRMS, scaledDbRMS)
                }
            }

            audioPlayer = AudioPlayer()
            audioPlayer?.apply {
                setPlayerCallback(getPlayerCallback())
                setTimer {
                    timerView.postData(it)
                }
            }

        } catch (e: Exception) {
            context?.apply {
                alert(R.string.generic_error, R.string.script_error_title) {
                    positiveButton(android.R.string.ok) { }
                }.show()
            }
            Logger.e(e)
        }
    }

    private fun getRecordingCallback(): AudioRecorder.RecordingCallback {
        return object : AudioRecorder.RecordingCallback {
            /**
             * While a recording runs, play and submit are hidden so the unfinished file cannot be
             * played or submitted, and Skip is locked.
             */
            override fun onStart() {
                // on start recording
                btnRecord.background = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_stop_recording,
                        null)
                btnPlay.visibility = View.INVISIBLE
                btnSubmit.visibility = View.INVISIBLE
                if (prompt.skippable) {
                    btnSkip.isEnabled = false
                }
            }

            override fun onStop() {
                // on stop recording; disabled after the redraw, which enables Skip
                btnSubmit.text = null
                // The spinner replaces the submit label while the recorder finishes processing the
                // audio; onStopped restores the label.
                submitSpinner.visibility = View.VISIBLE
                submitSpinner.bringToFront()
                redrawButtons(true)
                disableButtons()
            }

            /**
             * Duration and rms may be null; the timer then shows 0, and onSubmit skips its
             * duration limits when duration is null.
             */
            override fun onStopped(duration: Long?, rms: Double?) {
                // stopped recording and audio processing has finished
                prompt.file.duration = duration
                prompt.file.rms = rms
                timerView.postData(duration ?: 0) // show duration
                noiseMeterView.reset()
                btnSubmit.text = context?.resources?.getString(R.string.submit)
                submitSpinner.visibility = View.INVISIBLE
                btnSubmit.bringToFront()
                redrawButtons(true)
                enableButtons()

                // Do ASR decoding (if required)
                if (prompt.requiresTx && prompt.txType == TxType.TEXT) {
                    // Recognition runs off the main thread, and the result is stored and forwarded
                    // on the UI thread; this happens only for TEXT transcriptions.
                    doAsync {
                        val predictedTx = AudioToTextHelper.recognize(prompt.file.tmpPath)
                        uiThread {
                            prompt.file.predictedTx = predictedTx
                            asrCallback?.onAudioRecognized(predictedTx)
                        }
                    }
                }
            }

            /**
             * After a failure the recording counts as absent: play and submit are hidden even if
             * an older recording is still on disk.
             */
            override fun onFailure() {
                timerView.reset()
                noiseMeterView.reset()
                redrawButtons(false)
                enableButtons()
                context?.alert(
                        R.string.generic_error,
                        R.string.recording_error_title) {
                    positiveButton(android.R.string.ok) { }
                }?.show()
            }
        }
    }

    private fun getPlayerCallback(): BasePlayer.PlayerCallback {
        return object : BasePlayer.PlayerCallback {
            /**
             * Recording is hidden during playback, so the file being played cannot be re-recorded
             * at the same time.
             */
            override fun onStarted() {
                btnPlay.background = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_stop_playing,
                        null)
                btnRecord.visibility = View.INVISIBLE
            }

            override fun onStopped() {
                btnPlay.background = ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.button_start_playing,
                        null)
                btnRecord.visibility = View.VISIBLE
                // Restores the recording's own duration after the playback timer has been
                // counting.
                timerView.postData(prompt.file.duration ?: 0)
            }
        }
    }

    override fun onPause() {
        // Active recording or playback is stopped when the fragment leaves the foreground, before
        // onStop releases the objects.
        super.onPause()
        // Stop recording
        audioRecorder?.apply {
            if (isRecording()) stopRecording()
        }

        // Stop playing audio
        audioPlayer?.apply {
            if (isPlaying()) stopPlaying()
        }
    }

    override fun onStop() {
        super.onStop()
        audioRecorder?.apply {
            // Release failures are only logged, so the references are still cleared below.
            try {
                release()
            } catch (e: RuntimeException) {
                Logger.e(e)
            }
        }

        audioPlayer?.apply {
            try {
                release()
            } catch (e: RuntimeException) {
                Logger.e(e)
            }
        }
        // Nulling the references makes initRecorder build fresh objects the next time the fragment
        // starts.
        audioRecorder = null
        audioPlayer = null
    }

    /**
     * btn_skip and btn_tx ids arrive here only when onCreateView attached their listeners.
     */
    override fun onButtonPressed(v: View) {
        when (v.id) {
            R.id.btn_play -> onPlay()
            R.id.btn_record -> onRecord()
            R.id.btn_skip -> onSkip()
            R.id.btn_submit -> onSubmit()
            R.id.btn_tx -> showTxDialog()
        }
    }

    /**
     * The record button toggles, and each new take targets the same tmpPath; initialize is retried
     * here if an earlier attempt in initRecorder failed.
     */
    private fun onRecord() {
        audioRecorder?.apply {
            if (!isRecording()) {
                if (!isInitialized()) initialize()
                startRecording(prompt.file.tmpPath)
            } else {
                stopRecording()
            }
        }
    }

    /**
     * The play button toggles and always plays the temp recording, not the final file.
     */
    private fun onPlay() {
        audioPlayer?.apply {
            if (!isPlaying()) {
                startPlaying(prompt.file.tmpPath)
            } else {
                stopPlaying()
            }
        }
    }

    private fun onSkip() {
        // Performs the actual skip and runs either directly or from the confirmation dialog below.
        fun completion() {
            promptViewInterface?.let {
                // The host decides whether another skip is allowed; when promptViewInterface is
                // null this check is passed over and the skip goes ahead.
                if (!it.allowSkipping()) {
                    context?.alert(R.string.max_skip_text, R.string.max_skip_reached_title) {
                        positiveButton(android.R.string.ok) {}
                    }?.show()
                    Logger.i("Unable to skip prompt. Already skipped too many prompts." +
                             "Prompt num: ${prompt.promptNum}. Type: Audio prompt.")
                    return
                }
            }

            Logger.i("Skipping prompt. Prompt num: ${prompt.promptNum}. Type: Audio prompt.")
            // Submit is disabled so it cannot be pressed while the skip is under way.
            btnSubmit.isEnabled = false
            try {
                // Deletes the file only if it exists; the Boolean result of delete is not read.
                val tryDelete: (String) -> Unit = { path ->
                    val file = File(path)
                    if (file.exists()) file.delete()
                }

                // Remove any recorded data of this prompt
                arrayListOf(
                        prompt.file.filePath,
                        prompt.file.recordingTempPath,
                        prompt.file.tmpPath
                ).forEach(tryDelete)
                // The final path is recreated as an empty file; if this throws, the error alert is
                // shown but the prompt is still marked skipped and submitted.
                File(prompt.file.filePath).createNewFile() // recreate empty file

            } catch (e: IOException) {
                context?.alert(
                        R.string.generic_error,
                        R.string.recording_error_title) {
                    positiveButton(android.R.string.ok) { }
                }?.show()
            }

            prompt.file.skipped = true
            promptViewInterface?.submitPrompt(prompt)
        }

        // The explanation dialog appears until the user confirms once; confirming sets the flag,
        // so later skips go straight to completion, while Cancel leaves it unset.
        if (!User.isSkipInfoShown) {
            context?.apply {
                AlertDialog.Builder(this)
                        .apply {
                            setTitle(R.string.skip_prompt)
                            setMessage(R.string.skip_prompt_text)
                            setPositiveButton(R.string.skip) { dialog, _ ->
                                dialog.dismiss()
                                User.isSkipInfoShown = true
                                completion()
                            }
                            setNegativeButton(R.string.cancel) { dialog, _ ->
                                dialog.dismiss()
                            }

                        }.show()
            }
        } else {
            completion()
        }
    }

    /**
     * The checks run in order (duration limits, then transcription), and the first that fails
     * shows an alert and returns before any file is touched.
     */
    private fun onSubmit() {

        // If there is no "mic_recording" setting, no duration check runs.
        Settings.getSetting("mic_recording")?.apply {
            // The settings are in seconds; for example, min_duration 1.5 gives 1500.0 ms, so a
            // 1200 ms recording is rejected as too short.
            val minDurationMillis = 1000 * getDouble("min_duration")
            val maxDurationMillis = 1000 * getDouble("max_duration")
            val duration = prompt.file.duration

            var error: Int? = null
            when {
                // Without a measured duration both limits are passed over.
                duration == null -> {}
                duration < minDurationMillis -> {
                    error = R.string.audio_too_short_message
                }
                // A max of 0 or less turns off the upper limit; for example, max_duration 0 lets a
                // 90000 ms recording pass.
                maxDurationMillis > 0 && duration > maxDurationMillis -> {
                    error = R.string.audio_too_long_message
                }
            }

            when (error) {
                null -> {}
                else -> {
                    context?.alert(error, R.string.recording_error_title) {
                        isCancelable = false
                        positiveButton(android.R.string.ok) {}
                    }?.show()
                    return
                }
            }
        }

        if (prompt.requiresTx) {
            if (prompt.file.transcription == null) {
                context?.alert(R.string.no_transcription_message, R.string.recording_error_title) {
                    isCancelable = false
                    positiveButton(android.R.string.ok) {}
                }?.show()
                return
            }
        }

        try {
            (File(prompt.file.filePath)).let {
                if (it.exists()) it.delete()
                File(prompt.file.tmpPath).renameTo(it)
            }

            if (prompt.requiresTx) {
                (File(prompt.file.txPath)).let {
                    if (it.exists()) it.delete()
                    // The check above guarantees that the transcription is not null here.
                    writeFile(it.absolutePath, prompt.file.transcription)
                }
            }
        } catch (e: IOException) {
            // writeFile's FileNotFoundException and UnsupportedEncodingException are both
            // subclasses of IOException, so they land here.
            context?.alert(R.string.generic_error, R.string.file_error) {
                isCancelable = false
                positiveButton(android.R.string.ok) {}
            }?.show()
            Logger.e(e)
            return
        }

        // Reset so a prompt skipped on an earlier visit counts as answered now.
        prompt.file.skipped = false
        promptViewInterface?.submitPrompt(prompt)
    }

    private fun showTxDialog() {
        // Partial transcription is allowed only for TEXT; other types get their choices from
        // prompt.attr["txValues"] when that is a list, and null otherwise.
        val dialog = TranscriptionDialog.newInstance(
                currentTx = prompt.file.transcription,
                txType = prompt.txType.value,
                allowPartialTx = prompt.txType == TxType.TEXT,
                predictedTx = prompt.file.predictedTx,
                options = if (prompt.txType == TxType.TEXT) null else prompt.attr["txValues"] as? List<*>,
                predictedTxCount = prompt.txPredictionType.value)
        // The cast throws if the dialog does not implement AsrCallback; keeping the reference lets
        // later recognition results reach the dialog.
        asrCallback = dialog as AudioToTextHelper.AsrCallback
        // Makes this fragment the dialog's target fragment, the usual way for a dialog fragment to
        // report back to the fragment that opened it.
        dialog.setTargetFragment(this, 0)
        dialog.show(activity?.supportFragmentManager, null)
    }

    /**
     * A null transcription means none was given, so the error icon reappears when one is required.
     */
    override fun onSubmitTx(tx: String?) {
        toggleTxError(tx != null)
        prompt.file.transcription = tx
    }

    private fun toggleTxError(hasTx: Boolean) {
        if (prompt.requiresTx && !hasTx) {
            txError.visibility = View.VISIBLE
        } else {
            txError.visibility = View.INVISIBLE
        }
    }

    /**
     * Always resets the record button to its start icon and makes it visible; when recorded is
     * true it also shows play and submit and posts the stored duration, if there is one.
     */
    fun redrawButtons(recorded: Boolean) {
        btnRecord.background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.button_start_recording,
                null)
        btnRecord.visibility = View.VISIBLE

        if (recorded) {
            btnPlay.visibility = View.VISIBLE
            btnSubmit.visibility = View.VISIBLE
            prompt.file.duration?.let {
                timerView.postData(it)
            }
        } else {
            btnPlay.visibility = View.INVISIBLE
            btnSubmit.visibility = View.INVISIBLE
        }

        if (prompt.skippable) {
            btnSkip.isEnabled = true
        }
    }

    fun enableButtons() {
        btnRecord.isEnabled = true
        btnPlay.isEnabled = true
        btnSubmit.isEnabled = true

        if (prompt.skippable) {
            btnSkip.isEnabled = true
        }
    }

    /**
     * Skip is changed only for skippable prompts, matching how onCreateView wires it.
     */
    fun disableButtons() {
        btnRecord.isEnabled = false
        btnPlay.isEnabled = false
        btnSubmit.isEnabled = false
        if (prompt.skippable) {
            btnSkip.isEnabled = false
        }
    }

    /**
     * Writes the text content to the given file, if there is any.
     *
     * @param filepath path to the text file
     * @param content text content to be written
     */
    @Throws(FileNotFoundException::class, UnsupportedEncodingException::class)
    private fun writeFile(filepath: String, content: String?) {
        // With null content no file is created; in onSubmit any old transcription file has already
        // been deleted by then.
        if (content == null) return
        // The PrintWriter constructor that takes a charset name throws FileNotFoundException if
        // the file cannot be opened, and println ends the text with a line separator.
        val writer = PrintWriter(filepath, "UTF-8")
        writer.println(content)
        writer.close()
    }

}

/**
 * Request code for the microphone permission; onStart and onRequestPermissionsResult must use the
 * same value.
 */
internal const val REQUEST_AUDIO_RECORDING = 1

/**
 * An extension on a nullable Context so callers can pass context as is; it does nothing for null,
 * and the !! calls throw if no resource path is set. It passes the user's settings and schema
 * files together with a stream of the bundled settings_default.json asset.
 */
internal fun Context?.loadSettings() {
    this?.let {
        val settings = File(User.resourcePath!!, "settings.json")
        val settingsSchema = File(User.resourcePath!!, "settings_schema.json")
        Settings.load(
                settings,
                settingsSchema,
                it.assets.open("settings_default.json")
        )
    }
}
