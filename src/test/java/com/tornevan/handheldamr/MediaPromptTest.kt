/*
 * Drives the image and video prompts through Robolectric: SessionRun.at moves a new session to the
 * prompt under test, the helpers answer the camera or gallery request the prompt view starts, and
 * each test then checks the thumbnail, the prompt's state and the bytes the CollectionServer
 * received. The rule and the SessionRun are per-test fields, so each test gets its own server
 * state and session, which end closes afterwards. Thumbnails and uploads finish on other threads,
 * so results are read through waitUntil polling rather than asserted at once.
 */
package com.tornevan.handheldamr

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import com.tornevan.handheldamr.models.prompts.ImagePrompt
import com.tornevan.handheldamr.models.prompts.PromptState
import com.tornevan.handheldamr.models.prompts.VideoPrompt
import com.tornevan.handheldamr.ui.promptviews.TextInputPromptView
import com.tornevan.handheldamr.ui.promptviews.VideoPromptView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO

/** Jobs 12 and 13: the image and video prompts of PIN 310001's script (2 skips allowed). */
@RunWith(RobolectricTestRunner::class)
class MediaPromptTest {
    @get:Rule
    val server = ServerRule()
    private val run = SessionRun()

    @After
    fun end() = run.close()

    @Test
    fun pictureFromTheCameraIsShownAndSubmitted() {
        val main = run.at("IMG01")
        val prompt = main.getPrompt() as ImagePrompt
        val jpeg = jpeg()
        // The camera writes through a content URI, and answerCamera checks that the bytes land at
        // the prompt's own filePath before it returns the result.
        answerCamera(main, MediaStore.ACTION_IMAGE_CAPTURE, prompt.file.filePath, jpeg)
        val view = main.shownFragment()!!.view!!
        val thumbnail = view.findViewById<ImageView>(R.id.iv_thumbnail)
        // The thumbnail is built off the main thread, so the view becomes visible only once
        // waitUntil has run the looper past the result it posts.
        waitUntil { thumbnail.visibility == View.VISIBLE }
        assertTrue(thumbnail.drawable is BitmapDrawable)

        view.findViewById<View>(R.id.btn_submit).tap()
        assertEquals(PromptState.SUBMITTED, prompt.state)
        assertFalse(prompt.file.skipped)
        // Waiting for the next prompt's view shows that submit moved the session on, before the
        // upload is checked.
        waitUntil { main.shownFragment() is VideoPromptView }
        // uploaded polls until a file of the same name arrives, so this proves the upload finished
        // and matches byte for byte.
        assertArrayEquals(jpeg, server.uploaded(run.pin, prompt.file.filePath).readBytes())
    }

    @Test
    fun pictureFromTheGalleryIsCopiedToThePromptsFile() {
        val main = run.at("IMG01")
        val prompt = main.getPrompt() as ImagePrompt
        val view = main.shownFragment()!!.view!!
        val picked = Uri.parse("content://media/external/images/media/7")
        val jpeg = jpeg()
        // Puts the JPEG behind the picked URI, so the app's copy reads these bytes from the
        // resolver.
        shadowOf(main.contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg))
        view.findViewById<View>(R.id.btn_gallery).tap()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        // The picked URI comes back as the result data, and the copy into filePath is already done
        // when this call returns, as the next line checks without waiting.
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
        // The frame is registered at 1_000_000 µs, the middle of the 2000 ms duration above, and
        // the assertion below expects the thumbnail to be this frame.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, frame)
        // The 4096 bytes count upward and wrap from 127 to -128, so a truncated or reordered
        // upload would not match.
        val video = ByteArray(4096) { it.toByte() }
        answerCamera(main, MediaStore.ACTION_VIDEO_CAPTURE, path, video)
        val view = main.shownFragment()!!.view!!
        val thumbnail = view.findViewById<ImageView>(R.id.iv_thumbnail)
        waitUntil { thumbnail.visibility == View.VISIBLE }
        // sameAs compares size and pixels, so the thumbnail must be the registered red frame
        // itself.
        assertTrue(frame.sameAs((thumbnail.drawable as BitmapDrawable).bitmap))

        view.findViewById<View>(R.id.btn_submit).tap()
        assertEquals(PromptState.SUBMITTED, prompt.state)
        // After VID01 the script moves on to a text input prompt.
        waitUntil { main.shownFragment() is TextInputPromptView }
        assertArrayEquals(video, server.uploaded(run.pin, path).readBytes())
    }

    @Test
    fun videoThePlatformCannotReadShowsNoThumbnail() {
        val main = run.at("VID01")
        // No metadata or frame is registered for this path, so the retriever has nothing to read
        // for these 4096 zero bytes.
        answerCamera(main, MediaStore.ACTION_VIDEO_CAPTURE, (main.getPrompt() as VideoPrompt).file.filePath, ByteArray(4096))
        // No thumbnail will appear, so the test waits for the task itself instead of a change in
        // visibility.
        afterThumbnailTask()
        val view = main.shownFragment()!!.view!!
        // Submit still shows: a video without a thumbnail can still be submitted.
        assertNotEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_thumbnail).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_submit).visibility)
    }

    /** Image and video share one skip: the audio prompt on the way was skipped, so one more is allowed. */
    @Test
    fun skipLeavesAnEmptyFileWithinTheQuotaAndIsRefusedPastIt() {
        val main = run.at("IMG01")
        val image = main.getPrompt() as ImagePrompt
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_skip).tap()
        // A skip asks for confirmation first; this message means the skip is within the quota.
        assertEquals(main.getString(R.string.skip_prompt_text), latestAlertMessage())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs what the confirm click posted, so the skip is recorded before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(image.file.skipped)
        // A skipped prompt still leaves its file at filePath, created empty.
        assertEquals(0L, File(image.file.filePath).length())
        assertEquals(PromptState.SUBMITTED, image.state)
        // 2 counts the audio prompt that at skipped on the way plus this image.
        assertEquals(2, main.session.stats.numSkipped)

        // Also waits for the view, since the skip button is looked up in it next.
        waitUntil { main.shownFragment() is VideoPromptView && main.shownFragment()!!.view != null }
        val video = main.getPrompt() as VideoPrompt
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_skip).tap()
        // The quota of two is used up, so the other alert shows, and the checks below need no
        // click on it.
        assertEquals(main.getString(R.string.max_skip_text), latestAlertMessage())
        assertFalse(video.file.skipped)
        // The refused skip creates no file and leaves the session on the same video prompt.
        assertFalse(File(video.file.filePath).exists())
        assertSame(video, main.getPrompt())
    }

    /** Taps the camera button and answers as the camera app would, writing [media] through the content URI in EXTRA_OUTPUT. */
    private fun answerCamera(main: MainActivity, action: String, path: String, media: ByteArray) {
        // FileProvider keeps the files folder of the first test that used it; each test here has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // tap rather than performClick, so the click gets past the view's double-tap guard.
        main.shownFragment()!!.view!!.findViewById<View>(R.id.btn_camera).tap()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        // Without this grant the camera app could not write through the URI.
        assertTrue(request.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", output.scheme)
        // Writes through the resolver as the camera app would; the next line checks that the URI
        // maps onto the prompt's file.
        main.contentResolver.openOutputStream(output)!!.use { it.write(media) }
        assertArrayEquals(media, File(path).readBytes())
        // The result carries no data, so the app has to use the file it named in EXTRA_OUTPUT.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    /** Waits for the thumbnail task on AsyncTask's serial executor, then runs what it posted to the main thread. */
    private fun afterThumbnailTask() {
        val done = CountDownLatch(1)
        // SERIAL_EXECUTOR runs one task at a time in order, so this latch task runs only after the
        // thumbnail task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        done.await()
        // The task's result is posted to the main looper, which runs only when idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A blank 64x48 JPEG from ImageIO, which the app can decode into a thumbnail.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()
}

/** The stand-in's copy of the file at [path] of [pin]'s session, once uploaded. */
internal fun ServerRule.uploaded(pin: String, path: String): File {
    var file: File? = null
    // Polls until a file with the same base name as path shows up among the pin's uploads and
    // keeps it in file; the folders in path play no part.
    waitUntil { server.uploadedFiles(pin).firstOrNull { it.name == File(path).name }?.also { file = it } != null }
    // Not null here: waitUntil returns only once the condition has stored a file, and throws on
    // timeout.
    return file!!
}
