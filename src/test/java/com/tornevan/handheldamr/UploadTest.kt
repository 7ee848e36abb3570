package com.tornevan.handheldamr

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.ui.RecordingCompleteViewFragment
import com.tornevan.handheldamr.ui.UploadCompleteViewFragment
import com.tornevan.handheldamr.uploader.CHUNK_SIZE
import com.tornevan.handheldamr.uploader.LOG_MAX
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.random.Random

/** Jobs 15 and 16: the upload service and its uploaders, the completion screens, the logs. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val server = ServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val run = SessionRun(PIN)
    /**
     * A session run for PIN 310001, used by the lost-chunk tests.
     */
    private val every = SessionRun("310001")

    @After
    fun end() {
        run.close()
        every.close()
    }

    @Test
    fun answeredSessionUploadsEveryPromptClosesItAndShowsUploadComplete() {
        val main = run.start()
        val recorded = HashMap<String, String>()
        repeat(3) {
            // Lets pending main-thread work run, so the next prompt's view is in place before it
            // is read.
            shadowOf(Looper.getMainLooper()).idle()
            val prompt = main.session.current() as AudioPrompt
            val view = main.shownFragment()!!.view!!
            view.findViewById<View>(R.id.btn_record).tap()
            // A set duration is taken as the end of recording; the tmp file's hash is then the
            // expected content of the upload named after filePath.
            waitUntil { prompt.file.duration != null }
            recorded[File(prompt.file.filePath).name] = md5(File(prompt.file.tmpPath).readBytes())
            view.findViewById<View>(R.id.btn_submit).tap()
        }
        waitUntil { main.shownFragment() is RecordingCompleteViewFragment }
        waitUntil { main.shownFragment() is UploadCompleteViewFragment }
        assertEquals("closed", server.server.sessionStatus(PIN))
        val done = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
        assertEquals(app.getString(R.string.upload_complete_title), shadowOf(done).contentTitle)
        // Compares every file name with its hash, so a missing, extra or damaged upload each fails
        // the test.
        assertEquals(recorded, server.server.uploadedFiles(PIN).associate { it.name to md5(it.readBytes()) })
    }

    @Test
    fun recordingOverTwoMegabytesGoesInChunksAndArrivesWhole() {
        val main = run.start()
        val prompt = main.session.current() as AudioPrompt
        // 2 * CHUNK_SIZE + 12345 bytes split into two full chunks and one of 12345 bytes, hence
        // the three chunk posts counted below.
        val bytes = Random(1).nextBytes(2 * CHUNK_SIZE + 12345)
        File(prompt.file.filePath).writeBytes(bytes)
        main.submitPrompt(prompt)
        waitUntil { server.server.uploadedFiles(PIN).isNotEmpty() }
        assertEquals(md5(bytes), md5(server.server.uploadedFiles(PIN).single().readBytes()))
        assertEquals(3, server.server.answered.count { it.second == "POST /amr/v6/pins/$PIN/files/chunk 200" })
    }

    /** A resumed upload whose first chunk the stand-in holds damaged: assembly is refused (5002), then all is sent again. */
    @Test
    fun refusedUploadIsRetriedAfterTheBackOffAndCounted() {
        val bytes = Random(2).nextBytes(CHUNK_SIZE + 4096)
        val main = run.start {
            // The held chunk 1 is all zeros, while the answer, CHUNK_SIZE + 4096 bytes, is written
            // into the app's data folder for prompt 1 as if recorded earlier; the session
            // therefore resumes at prompt 2.
            File(server.server.stateDir, "$PIN/chunks/1/RD01/0/1.chunk").apply { parentFile.mkdirs() }.writeBytes(ByteArray(CHUNK_SIZE))
            File(app.filesDir, "AMR_DATA/${PIN}_Street Sounds/${PIN}_1_RD01.wav").apply { parentFile.mkdirs() }.writeBytes(bytes)
        }
        assertEquals(2, main.session.current().promptNum)
        waitUntil { server.server.uploadedFiles(PIN).isNotEmpty() }
        // 2 s of back-off between the refusal and the next attempt
        val chunks = server.server.answered.filter { it.second.startsWith("POST /amr/v6/pins/$PIN/files/chunk") }
        // answered holds (time in ms, "METHOD path code") pairs in order, so the gap between the
        // first 400 and the next chunk post measures the back-off.
        val refused = chunks.indexOfFirst { it.second.endsWith(" 400") }
        assertTrue(chunks[refused + 1].first - chunks[refused].first >= 2000)
        assertEquals(md5(bytes), md5(server.server.uploadedFiles(PIN).single().readBytes()))
        // The service's own count of uploaded files must reach exactly 1 for the single resent
        // file.
        waitUntil { main.uploadService.numUploaded == 1 }
    }

    @Test
    fun uploadCutOffByTheServerGoingDownIsSentWhenItIsBack() {
        val main = run.start()
        // The server goes down before anything is submitted, so the first attempt at each upload
        // fails.
        server.server.stop()
        val sent = HashMap<String, String>()
        repeat(3) {
            val prompt = main.session.current() as AudioPrompt
            // Random(it) gives each prompt different bytes, so no two files can match by accident.
            val bytes = Random(it).nextBytes(4096)
            File(prompt.file.filePath).writeBytes(bytes)
            sent[File(prompt.file.filePath).name] = md5(bytes)
            main.submitPrompt(prompt)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // prompt 2 is tried once prompt 1 has failed
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notes.getNotification(2)?.let { shadowOf(it).contentTitle } == "Uploading Prompt 2" }
        server.restart()
        // The test waits for the session to close rather than for the files; every file sent must
        // then be there with its hash.
        waitUntil { server.server.sessionStatus(PIN) == "closed" }
        assertEquals(sent, server.server.uploadedFiles(PIN).associate { it.name to md5(it.readBytes()) })
    }

    @Test
    fun audioWhoseFirstChunkTheStandInLostArrivesWhole() = arrivesWholeAfterTheStandInLosesChunk1("2_REC01.wav")

    @Test
    fun conversationTurnWhoseFirstChunkTheStandInLostArrivesWhole() = arrivesWholeAfterTheStandInLosesChunk1("3_CON01_2_2.wav")

    @Test
    fun imageWhoseFirstChunkTheStandInLostArrivesWholeAfterAGatewayErrorPage() = arrivesWholeAfterTheStandInLosesChunk1("4_IMG01.jpg", gatewayPage = true)

    @Test
    fun videoWhoseFirstChunkTheStandInLostArrivesWhole() = arrivesWholeAfterTheStandInLosesChunk1("5_VID01.mp4")

    @Test
    fun textInputWhoseFirstChunkTheStandInLostArrivesWhole() = arrivesWholeAfterTheStandInLosesChunk1("6_INP01.json")

    @Test
    fun loggedLinesReachTheStandInAndTheSessionLogFile() {
        val main = run.start()
        repeat(LOG_MAX) { Logger.i("line $it of the test") }
        val logFile = File(main.session.path, "Log_$PIN.txt")
        waitUntil { logFile.readText().contains("line 0 of the test") }
        val sent = server.server.logText(PIN)
        assertTrue(sent.contains("line 0 of the test"))
        // The session-start line comes from the app itself; the test never logs it.
        assertTrue(sent.contains("SESSION_STARTED: Project 'Street Sounds' with PIN '$PIN'"))
    }

    /**
     * Resumes PIN 310001's session with each prompt up to [big] answered by an earlier run, [big] being
     * three chunks long and the stand-in holding its chunk 1. The stand-in loses chunk 1 at the first
     * request for that prompt, which with [gatewayPage] gets a gateway's error page for an answer:
     * still the file arrives whole.
     */
    private fun arrivesWholeAfterTheStandInLosesChunk1(big: String, gatewayPage: Boolean = false) {
        val names = listOf("1_INS01.instruction", "2_REC01.wav", "3_CON01_1_1.wav", "3_CON01_2_2.wav", "4_IMG01.jpg", "5_VID01.mp4", "6_INP01.json")
        // 2 * CHUNK_SIZE + 1 bytes make three chunks, the last one byte long.
        val bytes = Random(3).nextBytes(2 * CHUNK_SIZE + 1)
        // For example, "3_CON01_2_2.wav" gives [3, CON01, 2, 2], so chunk 1 lies under 3/CON01/2;
        // "2_REC01.wav" gives [2, REC01] and sequence folder 0.
        val parts = big.substringBefore('.').split('_')  // promptnum, corpuscode[, sequenceno, speakerno]
        val chunk1 = File(server.server.stateDir, "310001/chunks/${parts[0]}/${parts[1]}/${parts.getOrElse(2) { "0" }}/1.chunk")
        var lost = false
        // The first request naming that corpuscode deletes chunk 1, and lost turns true only if
        // the delete succeeds, so a failed delete is retried on the next match. That request gets
        // the 502 page only when gatewayPage is set; otherwise it and all later ones are routed
        // normally.
        server.server.gateway = { r -> (r.p("corpuscode") == parts[1] && !lost).also { if (it) lost = chunk1.delete() } && gatewayPage }
        every.start {
            // Every answer file up to and including big is written, the others as 44 bytes of
            // ones, so the earlier prompts have answers on disk too.
            names.take(names.indexOf(big) + 1).forEach { name ->
                File(app.filesDir, "AMR_DATA/310001_Street Sounds/310001_$name").apply { parentFile.mkdirs() }.writeBytes(if (name == big) bytes else ByteArray(44) { 1 })
            }
            chunk1.apply { parentFile.mkdirs() }.writeBytes(bytes.copyOf(CHUNK_SIZE))
        }
        val arrived = File(server.server.stateDir, "310001/files/310001_$big")
        // Waits up to 60000 ms for the file to appear under its own name with the right hash.
        waitUntil(60000) { arrived.exists() && md5(arrived.readBytes()) == md5(bytes) }
    }

    /**
     * Hex MD5 left-padded with zeros to 32 digits, since BigInteger drops leading zeros.
     */
    private fun md5(bytes: ByteArray) = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)))

    private companion object {
        const val PIN = "310002"
        const val EMAIL = "worker@example.com"
    }
}
