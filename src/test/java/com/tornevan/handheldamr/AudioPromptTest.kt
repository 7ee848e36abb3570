/*
 * Robolectric tests that drive the audio prompt through MainActivity against the ServerRule
 * server. They cover a full record, play, transcribe and submit run, a take below the minimum
 * length, the skip quota, and the transcription dialog. Each test reaches the prompt through
 * toAudioPrompt and records with recordTake, which feeds a synthetic tone to ShadowAudioRecord and
 * taps record twice. SessionRun starts the session and is closed after each test.
 */
package com.tornevan.handheldamr

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.ui.promptviews.AudioPromptView
import com.tornevan.handheldamr.ui.promptviews.conversationprompt.ConversationalPromptView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

/** Job 10: the audio prompt of PIN 310001's script (settings: min 1 s, 0.5 s silence added each side; 2 skips). */
@RunWith(RobolectricTestRunner::class)
class AudioPromptTest {
    /**
     * The server's uploaded files are checked after submits.
     */
    @get:Rule
    val server = ServerRule()
    private val session = SessionRun()

    @After
    fun end() = session.close()

    @Test
    fun takeIsRecordedPlayedTranscribedAndSubmitted() {
        val main = toAudioPrompt()
        val prompt = main.getPrompt() as AudioPrompt
        val view = main.shownFragment()!!.view!!
        val record = view.findViewById<View>(R.id.btn_record)
        // A 1.5 s take is stored with a duration of 1500 ms.
        recordTake(record, 1.5, view.findViewById(R.id.btn_submit))
        assertEquals(1500L, prompt.file.duration)

        // The shadow player reports a 2500 ms length, so idling 3 s moves the clock past the end
        // of playback. The record button is hidden while playback lasts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
        view.findViewById<View>(R.id.btn_play).tap()
        assertEquals(View.INVISIBLE, record.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, record.visibility)

        view.findViewById<View>(R.id.btn_tx).tap()
        answerTranscription("the quick brown fox")
        view.findViewById<View>(R.id.btn_submit).tap()
        val wav = File(prompt.file.filePath)
        // A 44-byte header plus 2 bytes per sample. That is 8000 samples (0.5 s at 16 kHz) of
        // silence on each side plus 24000 for the 1.5 s tone, so 44 + 2 × 40000 = 80044 bytes.
        val bytes = 44L + 2 * (8000 + 24000 + 8000)
        assertEquals(bytes, wav.length())
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        assertEquals("the quick brown fox", File(prompt.file.txPath).readText().trim())
        assertEquals(PromptState.SUBMITTED, prompt.state)
        // After submitting, the next prompt is the conversation, and the server receives a file
        // with the same name and length.
        waitRunning { main.shownFragment() is ConversationalPromptView }
        waitRunning { server.server.uploadedFiles(session.pin).any { it.name == wav.name && it.length() == bytes } }
    }

    @Test
    fun takeShorterThanMinDurationIsRefused() {
        val main = toAudioPrompt()
        val prompt = main.getPrompt() as AudioPrompt
        val view = main.shownFragment()!!.view!!
        // 0.5 s is below the 1 s minimum, so submit is refused with a message and no wav file is
        // written.
        recordTake(view.findViewById(R.id.btn_record), 0.5, view.findViewById(R.id.btn_submit))
        view.findViewById<View>(R.id.btn_submit).tap()
        assertEquals(main.getString(R.string.audio_too_short_message), latestAlertMessage())
        assertFalse(File(prompt.file.filePath).exists())
        assertSame(prompt, main.getPrompt())
    }

    @Test
    fun skipIsRefusedPastTheSessionsQuota() {
        val main = toAudioPrompt()
        val prompt = main.getPrompt() as AudioPrompt
        val skip = main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_skip)
        assertEquals(2, main.session.stats.maxAllowableSkips)
        // With the quota of 2 already used, the confirmed skip is refused and the prompt stays
        // shown and unskipped.
        main.session.stats.numSkipped = 2 // as after two skipped prompts: the quota is used up
        skip.tap()
        // This confirms the skip dialog. The refusal then appears as a newer alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(main.getString(R.string.max_skip_text), latestAlertMessage())
        assertSame(prompt, main.getPrompt())
        assertFalse(prompt.file.skipped)

        // With one skip used the skip goes through. The prompt file is marked skipped, reads as 0
        // bytes long, and the conversation prompt follows.
        main.session.stats.numSkipped = 1
        skip.tap()
        assertTrue(prompt.file.skipped)
        assertEquals(0L, File(prompt.file.filePath).length())
        waitRunning { main.shownFragment() is ConversationalPromptView }
    }

    @Test
    fun submitNeedsTheTranscriptionTheDialogHandsBack() {
        val main = toAudioPrompt()
        val prompt = main.getPrompt() as AudioPrompt
        val view = main.shownFragment()!!.view!!
        val submit = view.findViewById<View>(R.id.btn_submit)
        recordTake(view.findViewById(R.id.btn_record), 1.5, submit)
        // A take with no transcription cannot be submitted.
        submit.tap()
        assertEquals(main.getString(R.string.no_transcription_message), latestAlertMessage())

        view.findViewById<View>(R.id.btn_tx).tap()
        // Surrounding spaces are trimmed. Reopening the dialog shows the current text, and
        // answering with nothing clears the transcription and shows the error view.
        answerTranscription("  two words ")
        assertEquals("two words", prompt.file.transcription)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.tx_error).visibility)
        view.findViewById<View>(R.id.btn_tx).tap()
        assertEquals("two words", answerTranscription(""))
        assertNull(prompt.file.transcription)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tx_error).visibility)
        // Before submit, no wav file exists at the prompt's path.
        assertFalse(File(prompt.file.filePath).exists())
    }

    /** Starts the session and taps Next on its instruction prompt. */
    private fun toAudioPrompt(): MainActivity {
        // Frames come at their time; otherwise each timer tick's frame moves the clock to the next tick, endlessly.
        ShadowChoreographer.setPaused(true)
        // The session opens on its instruction prompt, so Next is tapped to reach the audio
        // prompt.
        val main = session.start()
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_next).tap()
        waitRunning { main.shownFragment() is AudioPromptView }
        return main
    }

    /** Types [text] into the open transcription dialog and taps OK; returns what the field showed. */
    private fun answerTranscription(text: String): String {
        // settle runs before the dialog is fetched, so the one just opened is found. It runs again
        // after OK so the prompt sees the answer.
        settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val edit = dialog.findViewById<EditText>(R.id.tx_edit)
        val shown = edit.text.toString()
        edit.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        return shown
    }
}

/**
 * Records a take with [record]: the microphone gives [seconds] of a 440 Hz tone (16 kHz mono), then
 * nothing until [record] is tapped again; waits until [ready] is shown and enabled.
 */
internal fun recordTake(record: View, seconds: Double, ready: View) {
    // These are the tone samples still to hand out, e.g. 1.5 s gives 24000. The count is atomic
    // because the source's reads and the waiting test both touch it.
    val left = AtomicInteger((16000 * seconds).toInt())
    var t = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            val n = minOf(size, left.get())
            // Once the tone is used up the source returns 0 samples and sleeps 5 ms, so the reader
            // does not spin.
            if (n == 0) Thread.sleep(5)
            // t counts samples across calls, so the sine continues without a phase jump from one
            // read to the next. The amplitude is 8000.
            for (i in 0 until n) a[offset + i] = (8000 * sin(2 * PI * 440 * t++ / 16000)).toInt().toShort()
            left.addAndGet(-n)
            return n
        }
    })
    record.tap()
    // The second tap stops recording only after every tone sample has been read. The take then
    // ends right after the tone.
    waitRunning { left.get() == 0 }
    record.tap()
    waitRunning { ready.visibility == View.VISIBLE && ready.isEnabled }
}
