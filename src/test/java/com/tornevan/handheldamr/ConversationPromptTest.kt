/*
 * Robolectric tests for the conversation prompt, reached by skipping the audio prompt that comes
 * before it. They save turns from the record tab, review, play and delete them in the history tab,
 * submit all, and check where the file lands and what is uploaded. They also cover a turn below
 * the minimum length and a temp file left before the screen opens. The tab, rows and turns helpers
 * find each child fragment's view by its type and read the history rows' labels.
 */
package com.tornevan.handheldamr

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.ui.promptviews.AudioPromptView
import com.tornevan.handheldamr.ui.promptviews.ImagePromptView
import com.tornevan.handheldamr.ui.promptviews.conversationprompt.ConversationalPromptView
import com.tornevan.handheldamr.ui.promptviews.conversationprompt.ConvoHistoryTab
import com.tornevan.handheldamr.ui.promptviews.conversationprompt.RecordingTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** Job 11: the conversation prompt of PIN 310001's script (min 1 s; 0.5 s silence added each side of a take). */
@RunWith(RobolectricTestRunner::class)
class ConversationPromptTest {
    @get:Rule
    val server = ServerRule()
    private val session = SessionRun()

    @After
    fun end() = session.close()

    @Test
    fun turnsAreReviewedTrimmedAndSubmittedUnderTheirFinalNames() {
        val main = toConversationPrompt()
        val prompt = main.getPrompt() as ConversationPrompt
        val convo = main.shownFragment() as ConversationalPromptView
        // Two turns are saved: 1 s for speaker 1, then 2 s for speaker 2. They are listed in order
        // with their speaker numbers.
        saveTurn(convo, R.id.btn_record_spkr1, 1.0)
        saveTurn(convo, R.id.btn_record_spkr2, 2.0)
        assertEquals(listOf("Turn 1: Speaker 1", "Turn 2: Speaker 2"), turns(convo))

        // The shadow player reports 2000 ms, so row 0 is still playing when its button is read
        // back as the stop label.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        row(convo, 0).findViewById<View>(R.id.btn_play).tap()
        assertEquals(main.getString(R.string.conversation_stop), row(convo, 0).findViewById<TextView>(R.id.btn_play).text)
        // Deleting the first turn renumbers the rest: speaker 2's turn becomes turn 1.
        row(convo, 0).findViewById<View>(R.id.btn_delete).tap()
        assertEquals(listOf("Turn 1: Speaker 2"), turns(convo))

        tab<RecordingTab>(convo).findViewById<View>(R.id.btn_submit).tap()
        settle()
        // This confirms the submit dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val dir = File(prompt.destination)
        // Only the surviving 2 s turn is saved for this prompt, under the name asserted here.
        assertEquals(listOf("310001_3_CON01_1_2.wav"), dir.list()!!.filter { it.contains("CON01") })
        // 44 header bytes plus 2 bytes per sample: 8000 samples of silence on each side and 32000
        // for the 2 s take at 16 kHz, so 96044 bytes.
        val bytes = 44L + 2 * (8000 + 32000 + 8000)
        assertEquals(bytes, File(dir, "310001_3_CON01_1_2.wav").length())
        assertEquals(PromptState.SUBMITTED, prompt.state)
        // The image prompt follows, and the server receives the file with the same name and
        // length.
        waitRunning { main.shownFragment() is ImagePromptView }
        waitRunning { server.server.uploadedFiles(session.pin).any { it.name == "310001_3_CON01_1_2.wav" && it.length() == bytes } }
    }

    @Test
    fun turnShorterThanMinDurationIsNotSavedAndSubmitAllWaitsForATurn() {
        val main = toConversationPrompt()
        val convo = main.shownFragment() as ConversationalPromptView
        val record = tab<RecordingTab>(convo)
        // Submit stays hidden while no turn is saved, and it is still hidden after a refused turn.
        assertEquals(View.INVISIBLE, record.findViewById<View>(R.id.btn_submit).visibility)
        // 0.5 s is under the 1 s minimum. Done still appears, and tapping it gives the too-short
        // alert and adds no row.
        recordTake(record.findViewById(R.id.btn_record_spkr1), 0.5, record.findViewById(R.id.btn_done))
        record.findViewById<View>(R.id.btn_done).tap()
        assertEquals(main.getString(R.string.audio_too_short_message), latestAlertMessage())
        assertTrue(turns(convo).isEmpty())
        assertEquals(View.INVISIBLE, record.findViewById<View>(R.id.btn_submit).visibility)
    }

    @Test
    fun takeLeftFromBeforeTheScreenOpenedOffersNoDone() {
        // A 44-byte temp file is written into the session path before the conversation screen
        // opens. With it present, Done is not offered.
        val main = toConversationPrompt { File(it.session.path, "${session.pin}_3_CON01.tmp").writeBytes(ByteArray(44)) }
        val record = tab<RecordingTab>(main.shownFragment() as ConversationalPromptView)
        assertEquals(View.INVISIBLE, record.findViewById<View>(R.id.btn_done).visibility)
    }

    /** Starts the session, taps Next on the instruction, runs [before] and submits the audio prompt skipped. */
    private fun toConversationPrompt(before: (MainActivity) -> Unit = {}): MainActivity {
        // Frames come at their time; otherwise each timer tick's frame moves the clock to the next tick, endlessly.
        ShadowChoreographer.setPaused(true)
        val main = session.start()
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_next).tap()
        waitRunning { main.shownFragment() is AudioPromptView }
        before(main)
        (main.getPrompt() as AudioPrompt).file.skipped = true
        main.submitPrompt(main.getPrompt())
        // This waits for the fragment's view as well, since tab looks up the child fragments'
        // views.
        waitRunning { main.shownFragment() is ConversationalPromptView && main.shownFragment()!!.view != null }
        settle()
        return main
    }

    /** Records a take for the speaker of [button] on the record tab and taps Done. */
    private fun saveTurn(convo: ConversationalPromptView, button: Int, seconds: Double) {
        val record = tab<RecordingTab>(convo)
        recordTake(record.findViewById(button), seconds, record.findViewById(R.id.btn_done))
        record.findViewById<View>(R.id.btn_done).tap()
        settle()
    }

    /**
     * single throws unless exactly one child fragment has type T, and its view must already be
     * created.
     */
    private inline fun <reified T> tab(convo: ConversationalPromptView): View =
            (convo.childFragmentManager.fragments.single { it is T }).view!!

    /**
     * Lists the history tab's row views in display order.
     */
    private fun rows(convo: ConversationalPromptView): List<View> =
            tab<ConvoHistoryTab>(convo).findViewById<ViewGroup>(R.id.history_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun row(convo: ConversationalPromptView, index: Int) = rows(convo)[index]

    private fun turns(convo: ConversationalPromptView) = rows(convo).map { it.findViewById<TextView>(R.id.tv_turn).text.toString() }
}
