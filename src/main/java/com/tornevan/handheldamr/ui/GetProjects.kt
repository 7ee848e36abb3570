/*
 * An AsyncTask whose onPreExecute shows a non-cancellable progress dialog, whose doInBackground
 * picks the outcome and stores it in requestCallback instead of touching the UI off the main
 * thread, and whose onPostExecute dismisses the dialog and runs that outcome. The outcomes are a
 * mobile-data alert, the parsed projects handed to the callback, a credentials alert for 401, or a
 * network error alert. The activity is held weakly, and each UI step is skipped once it is gone.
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
import com.tornevan.handheldamr.httprequests.Project
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.google.gson.Gson
import java.lang.ref.WeakReference
import org.jetbrains.anko.alert

/**
 * Loads the worker's project list off the main thread behind a progress dialog, then runs one
 * deferred outcome (the callback or an alert) on the main thread. Same shape as GetTasks.
 */
class GetProjects(context: FragmentActivity, private val url: String, private val callback: (List<Project>) -> Unit) : AsyncTask<Void, Int, Void>() {

    /**
     * Weak so a running task does not keep a finished activity alive; every use checks get().
     */
    private val contextRef: WeakReference<FragmentActivity> = WeakReference(context)
    /**
     * A no-op until doInBackground sets one of the outcomes; onPostExecute runs the last one set.
     */
    private var requestCallback: () -> Unit = {}
    private var dialog: ProgressDialog? = null

    override fun onPreExecute() {
        super.onPreExecute()
        contextRef.get()?.let {
            dialog = ProgressDialog(it).apply {
                setMessage(it.getString(R.string.loading_projects))
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
        }
    }

    override fun doInBackground(vararg params: Void?): Void? {
        contextRef.get()?.let { context ->
            if (DeviceUtilities.getActiveNetwork(context) == ConnectivityManager.TYPE_MOBILE && !User.isMobileDataAllowed()) {
                requestCallback = {
                    AlertDialog.Builder(context).apply {
                        setTitle(R.string.no_wifi_title)
                        setMessage(R.string.no_wifi_message)
                        setCancelable(false)
                        setPositiveButton(R.string.menu_settings) { di, _ ->
                            contextRef.get()?.supportFragmentManager?.beginTransaction()?.replace(R.id.view_container, SettingsFragment())?.addToBackStack(null)?.commit()
                            di.dismiss()
                        }
                        setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
                        show()
                    }
                }
                return null
            }
        }
        try {
            val response = HttpClient.get(url)
            // The body is read into a string before closing, so it can still be parsed below.
            val body = response.body()?.string()
            response.body()?.close()
            if (response.isSuccessful) {
                // The body must be a JSON array of projects; a body that cannot be parsed throws
                // and ends in the network error alert.
                val projects = Gson().fromJson(body, Array<Project>::class.java).asList()
                requestCallback = { callback(projects) }
            } else if (response.code() == 401) {
                requestCallback = {
                    contextRef.get()?.alert(R.string.incorrect_password_message, R.string.incorrect_password_title) {
                        positiveButton(android.R.string.ok) {}
                    }?.show()
                }
                Logger.i("Load projects failed, Incorrect credentials.")
            } else {
                requestCallback = { showNetworkError() }
                Logger.e("Load projects failed.")
            }
        } catch (e: Exception) {
            requestCallback = { showNetworkError() }
            Logger.e("Load projects failed.")
            Logger.e(e)
        }
        return null
    }

    private fun showNetworkError() {
        contextRef.get()?.alert(R.string.unable_to_connect, R.string.network_error_title) {
            positiveButton(android.R.string.ok) {}
        }?.show()
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        dialog?.dismiss()
        // Runs on the main thread, after the progress dialog is gone.
        requestCallback()
    }
}
