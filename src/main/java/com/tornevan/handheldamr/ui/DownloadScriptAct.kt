/*
 * An AsyncTask that posts a session request off the main thread and reads the server's JSON reply.
 * From the reply it picks a UI outcome: a warning, error or update dialog, or the caller's
 * callback with the session fields. Every path through doInBackground stores that outcome as a
 * lambda in requestCallback rather than running it. onPostExecute then runs the lambda on the main
 * thread. The activity is held only weakly, so each lambda looks it up again when it runs.
 */
package com.tornevan.handheldamr.ui

import android.app.AlertDialog
import android.content.DialogInterface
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
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert
import org.json.JSONObject

/**
 *  Generate PINs for a specific session.
 */
internal class DownloadScriptAct(context: FragmentActivity, private val sessionUrl: String, private val args: List<Pair<String, Any>>?, private val data: List<Pair<String, Any>>?, val callback: (pin: String, projectID: String, projectNumber: String, projectName: String, scriptUrl: String, preferredLanguage: String) -> Unit?) : AsyncTask<Void, Int, Void>() {

    /**
     * Weak so a pending task does not keep a finished activity alive; lambdas re-read it at run
     * time and show nothing if it has been collected.
     */
    val contextRef = WeakReference(context)
    /**
     * Must be assigned before doInBackground returns, because onPostExecute invokes it
     * unconditionally; it is built on the worker thread but only executed on the main thread,
     * where dialogs and fragment transactions are allowed.
     */
    private lateinit var requestCallback: () -> Unit

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // Display alert if a mobile network occurred before download takes place.
        contextRef.get()?.let { context ->
            if (DeviceUtilities.getActiveNetwork(context) == ConnectivityManager.TYPE_MOBILE && !User.isMobileDataAllowed()) {

                // On a mobile connection with mobile data disallowed, no request is sent; the
                // dialog's Settings button swaps SettingsFragment into view_container and adds it
                // to the back stack so Back returns to the previous screen.
                requestCallback = {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.no_wifi_title)
                    builder.setMessage(R.string.no_wifi_message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.menu_settings) { di: DialogInterface, which: Int ->
                        contextRef.get()?.let { activity ->
                            activity.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                        }
                        di.dismiss()
                    }
                    builder.setNegativeButton(R.string.cancel) { di: DialogInterface, which: Int ->
                        di.dismiss()
                    }
                    builder.show()
                }

                // Returning here skips the HTTP request entirely; only the dialog lambda above
                // reaches onPostExecute.
                return null
            }
        }

        // Request scripts file.
        try {
            // run makes the response the receiver, so body(), isSuccessful and code() below all
            // refer to this response.
            HttpClient.post(sessionUrl, args, data).run {  // Server response
                val responseJson = body()?.string()
                // The body is read into a string first and closed afterwards; the string is what
                // later parsing and error logging use.
                body()?.close()

                if (isSuccessful) {
                    val responseObject = JSONObject(responseJson)

                    // A successful HTTP status still carries a sub-code that selects the outcome;
                    // if subErrorCode or subStatus is missing, getInt or getString throws and the
                    // catch below shows the network error dialog.
                    val subErrorCode = responseObject.getInt("subErrorCode")
                    val subStatusMsg = responseObject.getString("subStatus")

                    // The activity may already be gone here; the alert calls below use safe calls,
                    // so nothing is shown in that case.
                    contextRef.get().let { context ->
                        when (subErrorCode) {
                            // Sub-code 5011 means no prompts are available; the OK button only
                            // closes the alert.
                            5011 -> {
                                requestCallback = {
                                    context?.alert(R.string.no_prompts_available_message, R.string.no_prompts_available_title) {
                                        positiveButton(android.R.string.ok) {

                                        }
                                    }?.show()

                                    Logger.i("Sub-status code: $subErrorCode, Sub-status msg: $subStatusMsg")
                                }
                            }
                            // Sub-code 5012 asks the user to update the app; the activity is
                            // looked up again when the dialog is built, not when the response
                            // arrived.
                            5012 -> {
                                requestCallback = {
                                    contextRef.get()?.let { activity ->
                                        val builder = AlertDialog.Builder(activity)
                                        builder.setTitle(R.string.update_app_title)
                                        builder.setMessage(R.string.update_app_message)
                                        builder.setPositiveButton(R.string.update) { di: DialogInterface, which: Int ->
                                            di.dismiss()

                                            // Opens the app's store listing with ACTION_VIEW; if
                                            // no activity can handle the intent, the exception is
                                            // printed and the dialog is already dismissed.
                                            try {  // Open Play Store app for download.
                                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tornevan.handheldamr"))
                                                activity.startActivity(intent)
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                        builder.setNegativeButton(R.string.cancel) { di: DialogInterface, which: Int ->
                                            di.dismiss()
                                        }
                                        builder.show()

                                        Logger.i("App needs to be updated to latest version.")
                                    }
                                }
                            }
                            // Sub-code 5013 reports an unsupported OS version.
                            5013 -> {
                                requestCallback = {
                                    context?.alert(R.string.invalid_os, R.string.invalid_os_title) {
                                        positiveButton(android.R.string.ok) {

                                        }
                                    }?.show()

                                    Logger.i("Sub-status code: $subErrorCode, Sub-status msg: $subStatusMsg")
                                }
                            }
                            // Sub-code 5000 is success: all six fields are read on the worker
                            // thread and converted with toString. For example, a numeric pin 1234
                            // becomes "1234". If result is not a JSONObject, the cast throws and
                            // the catch shows the network error dialog.
                            5000 -> {
                                val result = responseObject["result"] as JSONObject
                                val pin = result["pin"].toString()
                                val projectID = result["projectID"].toString()
                                val projectNumber = result["number"].toString()
                                val projectName = result["project"].toString()
                                val scriptUrl = result["scriptPath"].toString()
                                val language = result["language"].toString()
                                requestCallback = { callback(pin, projectID, projectNumber, projectName, scriptUrl, language) }
                            }
                            else -> {
                                // Any other sub-code is treated as an incorrect PIN.
                                requestCallback = {
                                    context?.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title)?.show()
                                }
                            }
                        }
                    }
                } else if (code() == 401) {
                    // Token is invalid/incorrect.
                    requestCallback = {
                        contextRef.get()?.let { activity ->
                            activity.alert(R.string.invalid_incorrect_pin, R.string.incorrect_pin_title) {
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }

                    // Only the HTTP status is logged; the body is not.
                    Logger.i("Login failed, Incorrect credentials.")
                } else {  // Network error.
                    // Any status other than a success or 401 is treated as a connection problem.
                    requestCallback = {
                        contextRef.get()?.let { activity ->
                            activity.alert(R.string.unable_to_connect, R.string.network_error_title) {
                                positiveButton(android.R.string.ok) {
                                }
                            }.show()
                        }
                    }

                    Logger.e("Login failed.")
                    // The raw response body is logged to help diagnose server-side failures.
                    Logger.e(responseJson)
                }
            }
        } catch (e: Exception) {
            // Network Exception.
            requestCallback = {
                contextRef.get()?.let { activity ->
                    activity.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) {

                        }
                    }.show()
                }
            }

            // Reached on a thrown request, malformed JSON, a missing key or a failed cast; all of
            // these show the same connection error.
            Logger.e("Generate pins failed.")
            Logger.e(e)
        }

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // Runs on the main thread after doInBackground, so the stored dialog or the caller's
        // callback executes where UI work is permitted.
        requestCallback.invoke()
    }
}
