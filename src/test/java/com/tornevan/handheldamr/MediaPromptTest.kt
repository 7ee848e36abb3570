package com.tornevan.handheldamr

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.models.prompts.AudioPrompt
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.ui.promptviews.TextInputPromptView
import com.tornevan.handheldamr.ui.promptviews.VideoPromptView
import com.tornevan.handheldamr.uploader.UploadService
import com.tornevan.handheldamr.utilities.ScriptDownloader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** Jobs 12 and 13: the image and video prompts of PIN 310001's script (2 skips allowed). */
@RunWith(RobolectricTestRunner::class)
class MediaPromptTest {
    @get:Rule
    val server = ServerRule()
    private val run = ScriptRun(server)

    @After
    fun end() = run.close()

    @Test
    fun pictureFromTheCameraIsShownAndSubmitted() {
        val main = run.at("IMG01")
        val prompt = main.getPrompt() as ImagePrompt
        val jpeg = jpeg()
        answerCamera(main, MediaStore.ACTION_IMAGE_CAPTURE, prompt.file.filePath, jpeg)
        val view = main.shownFragment()!!.view!!
        val thumbnail = view.findViewById<ImageView>(R.id.iv_thumbnail)
        waitUntil { thumbnail.visibility == View.VISIBLE }
        assertTrue(thumbnail.drawable is BitmapDrawable)

        run.click(view.findViewById(R.id.btn_submit))
        assertEquals(PromptState.SUBMITTED, prompt.state)
        assertFalse(prompt.file.skipped)
        waitUntil { main.shownFragment() is VideoPromptView }
        assertArrayEquals(jpeg, run.uploaded(prompt.file.filePath).readBytes())
    }

    @Test
    fun pictureFromTheGalleryIsCopiedToThePromptsFile() {
        val main = run.at("IMG01")
        val prompt = main.getPrompt() as ImagePrompt
        val view = main.shownFragment()!!.view!!
        val picked = Uri.parse("content://media/external/images/media/7")
        val jpeg = jpeg()
        shadowOf(main.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg))
        run.click(view.findViewById(R.id.btn_gallery))
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(jpeg, File(prompt.file.filePath).readBytes())
        waitUntil { view.findViewById<ImageView>(R.id.iv_thumbnail).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_submit).visibility)
    }

    @Test
    fun videoFromTheCameraIsShownAndSubmitted() {
        val main = run.at("VID01")
        val prompt = main.getPrompt() as VideoPrompt
        val path = prompt.file.filePath
        // What the platform's retriever would read from a 2 s, 64x48 video: its size and the middle frame.
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, frame)
        val video = ByteArray(4096) { it.toByte() }
        answerCamera(main, MediaStore.ACTION_VIDEO_CAPTURE, path, video)
        val view = main.shownFragment()!!.view!!
        val thumbnail = view.findViewById<ImageView>(R.id.iv_thumbnail)
        waitUntil { thumbnail.visibility == View.VISIBLE }
        assertTrue(frame.sameAs((thumbnail.drawable as BitmapDrawable).bitmap))

        run.click(view.findViewById(R.id.btn_submit))
        assertEquals(PromptState.SUBMITTED, prompt.state)
        waitUntil { main.shownFragment() is TextInputPromptView }
        assertArrayEquals(video, run.uploaded(path).readBytes())
    }

    /** Image and video share one skip: the audio prompt on the way was skipped, so one more is allowed. */
    @Test
    fun skipLeavesAnEmptyFileWithinTheQuotaAndIsRefusedPastIt() {
        val main = run.at("IMG01")
        val image = main.getPrompt() as ImagePrompt
        run.click(main.shownFragment()!!.view!!.findViewById(R.id.btn_skip))
        assertEquals(main.getString(R.string.skip_prompt_text), latestAlertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(image.file.skipped)
        assertEquals(0L, File(image.file.filePath).length())
        assertEquals(PromptState.SUBMITTED, image.state)
        assertEquals(2, main.session.stats.numSkipped)

        waitUntil { main.shownFragment() is VideoPromptView && main.shownFragment()!!.view != null }
        val video = main.getPrompt() as VideoPrompt
        run.click(main.shownFragment()!!.view!!.findViewById(R.id.btn_skip))
        assertEquals(main.getString(R.string.max_skip_text), latestAlertMessage())
        assertFalse(video.file.skipped)
        assertFalse(File(video.file.filePath).exists())
        assertSame(video, main.getPrompt())
    }

    /** Taps the camera button and answers as the camera app would, writing [media] to EXTRA_OUTPUT ([path]). */
    private fun answerCamera(main: MainActivity, action: String, path: String, media: ByteArray) {
        run.click(main.shownFragment()!!.view!!.findViewById(R.id.btn_camera))
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!
        assertEquals(path, output)
        File(output).writeBytes(media)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}

/**
 * PIN 310001's session ("everything" script: instruction, audio, conversation, image, video, text
 * input) opened on the stand-in as the task list opens it, its script downloaded, the user logged
 * in and MainActivity started with UploadService bound as Android binds it; [at] submits the
 * prompts before the one wanted, media ones skipped; [close] ends them.
 */
internal class ScriptRun(private val server: ServerRule) {
    private val pin = "310001"
    private val app = RuntimeEnvironment.getApplication()
    private var activity: ActivityController<MainActivity>? = null
    private var service: ServiceController<UploadService>? = null

    fun at(corpusCode: String): MainActivity {
        val email = "worker@example.com"
        val result = HttpClient.post("https://collect.example/amr/v6/pins/$pin/sessions",
                listOf("projectID" to "101", "email" to email), listOf("app_version" to "1.0", "os" to "android"))
                .use { JSONObject(it.body()!!.string()).getJSONObject("result") }
        val resources = File(app.filesDir, "AMR_DATA/resources").apply { mkdirs() }.absolutePath
        var downloaded = false
        ScriptDownloader(app, result.getString("scriptPath"), listOf("projectID" to "101"), pin, resources) { downloaded = true }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitUntil { downloaded }
        User.login(email, pin, "101", result.getString("number"), result.getString("project"), resources, result.getString("language"))
        val svc = Robolectric.buildService(UploadService::class.java).create().also { service = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, UploadService::class.java), svc.onBind(Intent()))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }.get()
        waitUntil { main.shownFragment() != null }
        while (main.getPrompt().corpusCode != corpusCode) {
            val prompt = main.getPrompt()
            when (prompt) {
                is InstructionPrompt -> prompt.file
                is AudioPrompt -> prompt.file.also { it.skipped = true }
                is ImagePrompt -> prompt.file.also { it.skipped = true }
                is VideoPrompt -> prompt.file.also { it.skipped = true }
                else -> null
            }?.let { File(it.filePath).createNewFile() }
            main.submitPrompt(prompt)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitUntil { main.shownFragment()?.view != null }
        return main
    }

    /** Taps past the prompt views' 300 ms double-tap guard. */
    fun click(v: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        v.performClick()
    }

    /** The stand-in's copy of the file at [path], once uploaded. */
    fun uploaded(path: String): File {
        var file: File? = null
        waitUntil { server.server.uploadedFiles(pin).firstOrNull { it.name == File(path).name }?.also { file = it } != null }
        return file!!
    }

    fun close() {
        activity?.pause()?.stop()?.destroy()
        service?.destroy()
    }
}
