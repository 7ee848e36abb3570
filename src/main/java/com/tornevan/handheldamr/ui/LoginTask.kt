/*
 * Runs a PIN login request off the main thread and turns the server's reply into one deferred UI
 * action. onPreExecute shows a blocking spinner. doInBackground checks the network type, posts the
 * request, reads a sub-error code from the JSON reply and stores either a call to the caller's
 * callback or an alert in requestCallback. onPostExecute closes the spinner and runs that stored
 * action on the main thread. The activity is reached only through a weak reference that is read
 * again at each step, so UI steps quietly do nothing once it is gone.
 */
package com.tornevan.handheldamr.ui

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import org.jetbrains.anko.alert
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * args and data go unchanged to HttpClient.post; callback receives pin, projectID, contract
 * number, project name, script path and language in that order, and only for sub-code 5000.
 */
class LoginTask(context: FragmentActivity, private val url: String, private val args: List<Pair<String, Any>>?, private val data: List<Pair<String, Any>>?, private val callback: (String, String, String, String, String, String) -> Unit) : AsyncTask<Void, Int, Void>() {

    /**
     * Assigned only in onPreExecute, and only if the activity is still reachable at that point.
     */
    private lateinit var dialog: ProgressDialog
    /**
     * Set on every path through doInBackground, including the catch block, so onPostExecute always
     * finds a value; actions are built on the worker thread but run on the main thread.
     */
    private lateinit var requestCallback: (() -> Unit)
    /**
     * A weak reference keeps the running task from holding the activity in memory; every use calls
     * get() again rather than caching the result.
     */
    private val contextRef = WeakReference(context)

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.also {
            dialog = ProgressDialog(it)
            dialog.setMessage(it.getString(R.string.verifying_pin_message))
            dialog.setCanceledOnTouchOutside(false)
            // The user cannot close the spinner while the request runs; it is dismissed only in
            // onPostExecute.
            dialog.setCancelable(false)
            dialog.show()
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // If the activity is already gone here, this check is skipped and the request is still
        // sent.
        contextRef.get()?.also { context ->
            // If the device is on mobile data and mobile data has not been allowed by the user then stop here.
            if (DeviceUtilities.getActiveNetwork(context) == ConnectivityManager.TYPE_MOBILE && !User.isMobileDataAllowed()) {
                // The dialog is only described here; building and showing it waits for
                // onPostExecute on the main thread.
                requestCallback = {
                    contextRef.get()?.also { activity ->
                        with(AlertDialog.Builder(activity)) {
                            setTitle(R.string.no_wifi_title)
                            setMessage(R.string.no_wifi_message)
                            setCancelable(false)
                            // Puts SettingsFragment into view_container and adds it to the back
                            // stack, so Back returns to the previous screen.
                            setPositiveButton(R.string.menu_settings) { dialog, _ ->
                                contextRef.get()?.supportFragmentManager?.beginTransaction()
                                        ?.replace(R.id.view_container, SettingsFragment())
                                        ?.addToBackStack(null)
                                        ?.commit()

                                dialog.dismiss()
                            }
                            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                            show()
                        }
                    }
                }
                // Ends the task before any HTTP call is made.
                return null
            }
        }
        try {
            val response = HttpClient.post(url, args, data)
            // The body is read into a string before the close, so every later branch, including
            // the error log, uses this copy.
            val body = response.body()?.string()
            response.body()?.close()
            if (response.isSuccessful) {
                // A null body or a missing key throws here and falls to the catch block, which
                // shows the connection error.
                val json = JSONObject(body)
                val subStatusCode = json.getInt("subErrorCode")
                val subStatusMsg = json.getString("subStatus")
                // The alert branches for 5011, 5013 and 5017 use this single lookup; the 5012
                // branch looks the activity up again when it runs.
                val activity = contextRef.get()

                // Handle log-in status sub error codes.
                when (subStatusCode) {
                    5000 -> { // Successful login request
                        // Parse login parameters from response.
                        val result = json["result"] as JSONObject
                        // A JSON null value becomes the text "null" through toString rather than a
                        // Kotlin null.
                        val pin = result["pin"].toString()
                        val projectID = result["projectID"].toString()
                        val contractNumber = result["number"].toString()
                        val projectName = result["project"].toString()
                        val scriptPath = result["scriptPath"].toString()
                        val language = result["language"].toString()

                        // Pass the login parameters on to the caller.
                        requestCallback = {
                            callback(pin, projectID, contractNumber, projectName, scriptPath, language)
                        }
                    }
                    5011 -> { // No prompts available
                        requestCallback = {
                            activity?.alert(R.string.no_prompts_available_message, R.string.no_prompts_available_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: $subStatusCode, Sub-status msg: $subStatusMsg")
                        }
                    }
                    // Opens the app's store listing; if startActivity fails, the error is printed
                    // and the dialog is already closed.
                    5012 -> { // App version needs to be upgraded. Prompt user to install the latest version.
                        requestCallback = {
                            contextRef.get()?.also { context ->
                                with(AlertDialog.Builder(context)) {
                                    setTitle(R.string.update_app_title)
                                    setMessage(R.string.update_app_message)
                                    setPositiveButton(R.string.update) { dialog, _ ->
                                        dialog.dismiss()
                                        try {
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tornevan.handheldamr"))
                                            context.startActivity(intent)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                                    show()
                                }
                                Logger.i("App needs to be updated to latest version.")
                            }
                        }
                    }
                    5013 -> { // Invalid OS
                        requestCallback = {
                            activity?.alert(R.string.invalid_os, R.string.invalid_os_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: $subStatusCode, Sub-status msg: $subStatusMsg")
                        }
                    }
                    5017 -> { // Invalid Script
                        requestCallback = {
                            activity?.alert(R.string.invalid_script, R.string.invalid_script_title) {
                                positiveButton(android.R.string.ok) { }
                            }?.show()
                            Logger.i("Sub-status code: $subStatusCode, Sub-status msg: $subStatusMsg")
                        }
                    }
                    else -> { // In all other cases it's an incorrect PIN
                        // Any sub-code not matched above, for example 5001, is shown as an
                        // incorrect PIN and is not logged.
                        requestCallback = {
                            activity?.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title)?.show()
                        }
                    }
                }
            } else {
                // Only non-2xx responses reach here: 401 means a wrong PIN, and any other status,
                // such as 500, gets the generic connection alert.
                if (response.code() == 401) { // 401 Means user has provided incorrect PIN
                    requestCallback = {
                        contextRef.get()?.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title) {
                            positiveButton(android.R.string.ok) { }
                        }?.show()
                    }
                    Logger.i("Login failed, Incorrect credentials.")
                } else {
                    requestCallback = { // Any other error shows a generic connection error.
                        contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                            positiveButton(android.R.string.ok) { }
                        }?.show()
                    }
                    Logger.e("Login failed.")
                    // Logs the raw response text kept earlier, since the body stream is already
                    // closed.
                    Logger.e(body)
                }
            }
        } catch (e: Exception) {
            // Any exception during the request or while parsing the response shows a connection error.
            requestCallback = {
                contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
                    positiveButton(android.R.string.ok) { }
                }?.show()
            }
            // Reached for failures in the request, the JSON parsing or the casts, for example when
            // result is not a JSONObject.
            Logger.e("Login failed.")
            Logger.e(e)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // The progress dialog is closed before the stored action runs, so any alert it shows is
        // not left behind the spinner. An activity destroyed meanwhile (e.g. rotated) took the
        // dialog's window with it.
        if (contextRef.get()?.isDestroyed == false) dialog.dismiss()
        // Runs even when the activity is gone; each alert action looks up the activity itself and
        // skips its dialog, but the success action calls callback regardless.
        requestCallback.invoke()
    }
}
