/*
 * Runs a worker login request off the main thread while a non-cancelable progress dialog is shown.
 * doInBackground works out the outcome and saves it as a deferred action in requestCallback, which
 * onPostExecute runs on the UI thread after it dismisses the dialog. On success the token and
 * worker id are stored on User and the caller's callback gets the worker id. Otherwise an alert
 * explains the failure. The activity is held only through a weak reference, so the UI steps check
 * that it still exists before using it.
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
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import org.jetbrains.anko.alert
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * args and data are passed unchanged to HttpClient.post. callback runs only on a successful login,
 * with the worker id from the response.
 */
class WorkerLoginTask(context: FragmentActivity,
                      private val url: String,
                      private val args: List<Pair<String, Any>>?,
                      private val data: List<Pair<String, Any>>?,
                      private val callback: (String) -> Unit)
    : AsyncTask<Void, Int, Void>() {

    /**
     * A weak reference lets the activity be collected if it finishes while the request is still
     * running.
     */
    internal val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    /**
     * Every path through doInBackground assigns this before returning, and onPostExecute then
     * invokes it on the UI thread.
     */
    private lateinit var requestCallback: () -> Unit
    private lateinit var dialog: ProgressDialog

    override fun onPreExecute() {
        super.onPreExecute()

        val context = contextRef.get()

        if (context != null) {
            dialog = ProgressDialog(context).apply {
                setMessage(context.getString(R.string.verifying_password_message))
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
        }
    }

    override fun doInBackground(vararg params: Void): Void? {
        val context = contextRef.get()

        // If the activity is already gone, the mobile data check is skipped and the request is
        // still sent.
        if (context != null) {
            // block mobile data use if Wi-Fi not connected and no mobile data allowed.
            if (DeviceUtilities.getActiveNetwork(context) == ConnectivityManager.TYPE_MOBILE
                    && !User.isMobileDataAllowed()) {
                // The alert is only wrapped in a closure here because this method runs on a
                // background thread. Returning right after means no request is made.
                requestCallback = {
                    contextRef.get()?.let { activity ->
                        AlertDialog.Builder(activity).apply {
                            setTitle(R.string.no_wifi_title)
                            setMessage(R.string.no_wifi_message)
                            setCancelable(false)
                            setPositiveButton(R.string.menu_settings) { d, _ ->
                                contextRef.get()?.let {
                                    // Replaces view_container with SettingsFragment and adds the
                                    // change to the back stack, so Back returns to the previous
                                    // screen.
                                    it.supportFragmentManager.beginTransaction()
                                            .replace(R.id.view_container, SettingsFragment())
                                            .addToBackStack(null)
                                            .commit()
                                }
                                d.dismiss()
                            }
                            setNegativeButton(R.string.cancel) { d, _ ->
                                d.dismiss()
                            }
                        }.show()
                    }
                }
                return null
            }
        }

        try {
            val authResponse = HttpClient.post(url, args, data)
            // peekBody buffers the whole response body into a separate copy, so the original
            // response can be closed at once.
            val body = authResponse.peekBody(Long.MAX_VALUE)
            // The status code and isSuccessful stay readable after close, and the body is read
            // from the peeked copy.
            authResponse.close()

            if (authResponse.isSuccessful) {
                val responseString = body.string()
                val responseJSON = JSONObject(responseString)
                // JSONObject.get throws if a key is missing, which lands in the catch block. The
                // token is stored before worker_connect_id is read, so a missing worker id leaves
                // the token stored.
                val token = responseJSON.get("access_token").toString()
                User.storeToken(token)

                val workerId = responseJSON.get("worker_connect_id").toString()
                User.storeWorkerId(workerId)

                requestCallback = {
                    callback(workerId)
                }
            } else if (authResponse.code() == 401) {
                requestCallback = {
                    contextRef.get()?.let {
                        it.alert(R.string.incorrect_password_message, R.string.incorrect_password_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.i("Login failed, Incorrect credentials.")
            } else {
                requestCallback = {
                    contextRef.get()?.let {
                        it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                            positiveButton(android.R.string.ok) {}
                        }.show()
                    }
                }
                Logger.e("Login failed.")
            }
        } catch (e: Exception) {
            requestCallback = {
                contextRef.get()?.let {
                    it.alert(R.string.unable_to_connect, R.string.network_error_title) {
                        positiveButton(android.R.string.ok) {}
                    }.show()
                }
            }
            Logger.e("Login failed.")
            Logger.e(e)
        }

        return null
    }

    /**
     * Runs on the UI thread, so requestCallback can safely build dialogs and fragment
     * transactions.
     */
    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        // dismiss dialog, unless the activity was destroyed (e.g. rotated) and took its window
        if (contextRef.get()?.isDestroyed == false) dialog.dismiss()
        // perform actions after completing request
        requestCallback()
    }

}
