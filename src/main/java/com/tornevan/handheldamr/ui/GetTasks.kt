/*
 * Loads a list of Task objects from url with an HTTP GET on a background thread while a progress
 * dialog blocks the screen. doInBackground never touches the UI itself. Instead it stores one
 * closure in requestCallback, which onPostExecute runs on the main thread after dismissing the
 * dialog. The request outcome picks the closure: a prompt offering Settings when on mobile data
 * that is not allowed, the caller's callback with the parsed tasks, an incorrect-password alert on
 * 401, or a connection-error alert for other statuses and exceptions. The activity is held weakly,
 * so the task does not keep it alive.
 */
package com.tornevan.handheldamr.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.httprequests.Task
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.google.gson.Gson
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert

class GetTasks(context: FragmentActivity, private val url: String, private val callback: (List<Task>) -> Unit): AsyncTask<Void, Int, Void>() {

    /**
     * Each use calls get() again and skips its work when the activity is gone.
     */
    internal val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    /**
     * Set by doInBackground and run by onPostExecute, which keeps all UI work on the main thread.
     */
    private lateinit var requestCallback: () -> Unit
    /**
     * Created in onPreExecute, which must run before onPostExecute dismisses it.
     */
    private lateinit var dialog: ProgressDialog

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it)
            dialog.setMessage(it.getString(R.string.loading_tasks))
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        contextRef.get()?.let { context ->
            // On mobile data without permission to use it, offer the settings screen instead of loading
            if (DeviceUtilities.getActiveNetwork(context) == ConnectivityManager.TYPE_MOBILE && !User.isMobileDataAllowed()) {
                // Built as a closure because dialogs and fragment transactions must happen on the
                // main thread, not here.
                requestCallback = {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { di, _ ->
                        contextRef.get()?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                        di.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { di, _ ->
                        di.dismiss()
                    }
                    builder.show()
                }
                // Returning early skips the network request.
                return null
            }
        }
        try {
            val response = HttpClient.get(url)
            // The body text is captured before the body is closed, and parsing uses this string.
            val body = response.peekBody(Long.MAX_VALUE)?.string()
            response.body()?.close()
            if (response.isSuccessful) {
                // A JSON array is parsed into Array<Task> and wrapped as a list, so a body of "[]"
                // still calls the callback, with an empty list.
                val tasks = Gson().fromJson(body, Array<Task>::class.java).asList()
                requestCallback = {
                    callback(tasks)
                }
            } else if (response.code() == 401) {
                // A 401 status is reported as wrong credentials rather than a network error.
                requestCallback = {
                    contextRef.get()?.let { context ->
                        context.alert(R.string.incorrect_password_message, R.string.incorrect_password_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.i("Generate pins failed, Incorrect credentials.")
            } else {
                requestCallback = {
                    contextRef.get()?.let { context ->
                        context.alert(R.string.unable_to_connect, R.string.network_error_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.e("Generate pins failed.")
            }
        } catch (e: Exception) {
            // Reached by any exception from the request, the body read or Gson parsing of a
            // malformed body.
            requestCallback = {
                contextRef.get()?.let { context ->
                    context.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                }
            }
            Logger.e("Load task failed.")
            Logger.e(e)
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // The dialog is dismissed first, so the result or alert is not shown beneath it.
        dialog.dismiss()
        requestCallback()
    }
}
