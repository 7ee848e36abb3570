/*
 * Downloads a zipped script behind a modal progress dialog, unpacks it into a destination folder,
 * then runs a callback or shows an error alert. The AsyncTask lifecycle fixes the order of the
 * work. onPreExecute shows the dialog on the UI thread, doInBackground fetches and extracts the
 * archive off that thread while publishing percentages, and onPostExecute dismisses the dialog and
 * runs the callback that doInBackground chose. The context is held weakly, so a screen that has
 * gone away skips the dialog and alert rather than being kept alive.
 */
package com.tornevan.handheldamr.utilities

import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.httprequests.HttpClient
import okhttp3.Response
import okio.Okio
import java.io.File
import java.lang.ref.WeakReference
import java.util.zip.ZipFile
import kotlin.math.max
import org.jetbrains.anko.alert

class ScriptDownloader(context: Context,
                       private val url: String,
                       private val args: List<Pair<String, Any>>?,
                       private val pin: String,
                       private val destination: String,
                       private val callback: () -> Unit) : AsyncTask<Void, Int, Void?>()
{
    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Assigned in doInBackground on both the success path and the caught-exception path, and read
     * only in onPostExecute.
     */
    private lateinit var requestCallback: () -> Unit
    private lateinit var dialog: ProgressDialog

    override fun onPreExecute()
    {
        super.onPreExecute()
        this.contextRef.get()?.run {
            dialog = ProgressDialog(this)
            dialog.setMessage(this.resources.getString(R.string.downloading_message))
            dialog.isIndeterminate = false
            dialog.max = 100
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void?
    {
        // Download the script
        val output = File(destination, "$pin.zip")

        try
        {
            // Progress is the percentage of bytes received, for example 512 of 2048 gives 25, and
            // any negative result is clamped to 0.
            val response: Response = HttpClient.get(url, args, onProgress = { bytesWritten: Long, totalSize: Long ->
                val progress = max(0, (((bytesWritten.toDouble() / totalSize.toDouble()) * 100).toInt()))
                publishProgress(progress)
            })
            if(!response.isSuccessful)
                // A non-success status becomes an exception carrying the response body text, so it
                // takes the same alert path as a network failure.
                throw Exception(response.body()?.string())
            // Both the file and the response are closed also when the transfer fails partway.
            val sink = Okio.buffer(Okio.sink(output))
            sink.use { response.body()!!.use { body -> sink.writeAll(body.source()) } }

            // Extract the downloaded script
            val baseDir = File(destination).canonicalFile
            ZipFile(output).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val target = File(destination, entry.name).canonicalFile
                    // Each entry's canonical path must be the base folder or lie inside it. Adding
                    // the separator stops a sibling folder such as scripts2 from passing the
                    // prefix test for scripts, and an entry like ../x is rejected.
                    if (target != baseDir && !target.path.startsWith(baseDir.path + File.separator))
                        throw Exception("Invalid zip entry: ${entry.name}")
                    // A folder entry makes its folder.
                    if (entry.isDirectory) {
                        target.mkdirs()
                        return@forEach
                    }

                    // A file entry can come before any entry for its folder, so parent folders are
                    // created on demand.
                    target.parentFile.run {
                        if (!exists())
                            mkdirs()
                    }

                    zip.getInputStream(entry).use { input ->
                        target.run {
                            outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
            requestCallback = callback
        }
        catch (ex: Exception)
        {
            // The alert and the logging are deferred to onPostExecute, which runs on the UI thread
            // where the alert can be shown.
            requestCallback = {
                contextRef.get()?.run {
                    alert(R.string.unable_to_download_error, R.string.download_error_title).show()
                }
                Logger.e("Error downloading script")
                Logger.e(ex)
            }
        }

        return null
    }

    override fun onProgressUpdate(vararg values: Int?)
    {
        super.onProgressUpdate(*values)
        // Only the first value is read, because doInBackground publishes one percentage per call.
        dialog.progress = values[0]!!
    }

    override fun onPostExecute(result: Void?)
    {
        super.onPostExecute(result)
        dialog.dismiss()
        requestCallback()
    }
}
