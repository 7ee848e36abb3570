/*
 * Runs the prompt uploads as a foreground service and shows their progress in two notifications: a
 * primary one with the overall prompt count, and a secondary one for the prompt being sent now. A
 * client starts the service with an intent carrying "num_prompts" and "num_uploaded". It then
 * binds through ServiceBinder and calls init before enqueue, addLog or numUploaded, because those
 * read lateinit fields that init sets. The listener from getListener receives UploadManager
 * events, updates the notifications, and re-posts each event on the main thread to the listener
 * the client set. When the session completes, the pending logs are sent, the server session is
 * closed, and the callback given to onSessionClosed runs.
 */
package com.tornevan.handheldamr.uploader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.app.NotificationCompat
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.SplashActivity
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.Prompt
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

const val NOTIFICATION_CHANNEL_ID = "AMR Upload Notification Channel ID"

const val NOTIFICATION_CHANNEL_NAME = "AMR Upload Notification Channel Name"

/**
 * The primary id belongs to the foreground notification. The secondary id is reused for every
 * per-prompt status, so each new prompt replaces the previous one in place.
 */
const val PRIMARY_NOTIFICATION_ID = 1

const val SECONDARY_NOTIFICATION_ID = 2

class UploadService : Service() {

    /**
     * Set in onCreate. onDestroy and every listener callback use it.
     */
    private lateinit var nm: NotificationManager

    /**
     * The builders are kept across calls, so each update changes only progress and text on the
     * same notification instead of rebuilding icons and intents.
     */
    private lateinit var primaryNotification: NotificationCompat.Builder
    private lateinit var secondaryNotification: NotificationCompat.Builder

    private lateinit var uploadManager: UploadManager
    private lateinit var logUploader: LogUploader

    private val binder = ServiceBinder()

    /**
     * Set by onSessionClosed. It is invoked only through the success branch of closeSession, so a
     * failed close never reaches it.
     */
    private var onSessionClosedCallback: (() -> Unit)? = null

    /**
     * May be null, in which case events only update the notifications. It is read at each event,
     * so replacing it takes effect from the next event.
     */
    private var uploadListener: UploadManager.UploadListener? = null

    /**
     * Returned from onBind, so a bound client gets this exact service instance and can call init
     * and the other public methods on it.
     */
    inner class ServiceBinder: Binder() {
        val service: UploadService
        get() = this@UploadService
    }

    override fun onCreate() {
        super.onCreate()

        // The builders and the channel created below must use the same id. From API 26,
        // notifications posted to a channel that was never created are not shown.
        val channelId = "AMR Upload Notification Channel ID"
        // Tapping opens SplashActivity on a fresh task stack. Request code 0 with
        // FLAG_UPDATE_CURRENT makes repeated builds reuse one PendingIntent.
        primaryNotification = NotificationCompat.Builder(this, channelId)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.appen_logo_notification))
                .setSmallIcon(R.drawable.appen_logo_monochromatic)
                .setContentTitle(resources.getString(R.string.notification_title))
                .setContentIntent(
                        TaskStackBuilder.create(this)
                                .addNextIntent(Intent(this, SplashActivity::class.java))
                                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                )
                .setOnlyAlertOnce(true)
                .setOngoing(true)


        secondaryNotification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.appen_logo_monochromatic)
                .setOngoing(true)
                .setOnlyAlertOnce(true)

        nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Below that, the channel id given to the
        // builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    channelId,
                    "AMR Upload Notification Channel Name",
                    NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * Each start command rebuilds the foreground notification from the intent extras, and missing
     * extras default to 0. For example, 120 prompts with 30 uploaded show "30 / 120" and a bar at
     * 30 of 120.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val totalWorkablePrompts = intent.getIntExtra("num_prompts", 0)
        val workableCompleted = intent.getIntExtra("num_uploaded", 0)
        val notificationText = resources.getString(R.string.notification_upload_status)
        val notification = primaryNotification
                .setProgress(totalWorkablePrompts, workableCompleted, false)
                .setContentText(notificationText.replace(
                        "#PROGRESS#", "$workableCompleted / $totalWorkablePrompts"))
                .build()

        // Later updates use the same PRIMARY_NOTIFICATION_ID, so they replace this foreground
        // notification rather than adding new ones.
        startForeground(PRIMARY_NOTIFICATION_ID, notification)

        return Service.START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()

        // The isInitialized checks cover a service destroyed before init ever ran, where a plain
        // access would throw.
        if (::uploadManager.isInitialized) uploadManager.stop()
        if (::logUploader.isInitialized) logUploader.stop()
        stopForeground(true)

        // Only ids 1 and 2 are cancelled. The completion notification that closeSession posts
        // under id 3 stays visible after the service ends.
        nm.cancel(PRIMARY_NOTIFICATION_ID)
        nm.cancel(SECONDARY_NOTIFICATION_ID)
    }

    fun init(pin: String,
             projectId: Int,
             totalPrompts: Int,
             uploadedPrompts: List<Prompt>,
             submittedPrompts: List<Prompt>,
             totalWorkablePrompts: Int,
             numSubmittedWorkable: Int,
             logPath: String?) {
        // Any previous managers are stopped before being replaced, so calling init twice does not
        // leave two upload loops running. The listener is attached before start, so events raised
        // once started reach it.
        if (::uploadManager.isInitialized) uploadManager.stop()
        if (::logUploader.isInitialized) logUploader.stop()

        uploadManager = UploadManager(this, pin, projectId,
                uploadedPrompts,
                submittedPrompts,
                totalPrompts,
                totalWorkablePrompts,
                numSubmittedWorkable)
        uploadManager.setListener(getListener())
        uploadManager.start()

        logUploader = LogUploader(pin, projectId, logPath)
        logUploader.start()
    }

    /**
     * Like addLog and numUploaded, this needs init to have run first; otherwise the lateinit
     * access throws UninitializedPropertyAccessException.
     */
    fun enqueue(prompt: Prompt) {
        uploadManager.queuePrompt(prompt)
    }

    fun addLog(log: String) {
        logUploader.addLog(log)
    }

    val numUploaded: Int
        get() = uploadManager.getNumUploaded()

    /**
     * Sends the close request on a background thread. On success it posts a dismissible completion
     * notification under id 3 and runs callback on the UI thread. An unsuccessful status or an
     * exception is only logged, and callback is not called.
     */
    internal fun closeSession(pin: String, projectId: Int, callback: () -> Unit) {
        doAsync {
            try {
                val response = HttpClient
                        .post("https://uploads.example/amr/v6/pins/$pin/close?projectID=$projectId")
                if (response.isSuccessful) {
                    nm.notify(3,
                            NotificationCompat.Builder(this@UploadService, "AMR Upload Notification Channel ID")
                                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.appen_logo_notification))
                                    .setSmallIcon(R.drawable.appen_logo_monochromatic)
                                    .setOngoing(false)
                                    .setProgress(0, 0, false)
                                    .setContentTitle(resources.getString(R.string.upload_complete_title))
                                    .setContentText(resources.getString(R.string.complete_session_message))
                                    .setContentIntent(
                                            TaskStackBuilder.create(this@UploadService)
                                                    .addNextIntent(Intent(this@UploadService, SplashActivity::class.java))
                                                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                                    )
                                    .setAutoCancel(true)
                                    .build())

                    uiThread {
                        callback.invoke()
                    }
                } else {
                    Logger.e(response.body()?.string())
                }
            } catch (e: Exception) {
                Logger.e(e)
            }

        }
    }

    fun onSessionClosed(cb: () -> Unit) {
        onSessionClosedCallback = cb
    }

    fun setUploadListener(listener: UploadManager.UploadListener?) {
        this.uploadListener = listener
    }

    /**
     * Each event first updates the notifications on the thread that raised it. It then forwards
     * the same arguments to uploadListener through a main-looper Handler, so a client may touch
     * views in its handlers.
     */
    private fun getListener(): UploadManager.UploadListener{
        return object: UploadManager.UploadListener{
            override fun uploadStarted(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // An indeterminate bar is shown while the prompt is prepared. The title set here
                // stays until the next uploadStarted.
                nm.notify(SECONDARY_NOTIFICATION_ID, secondaryNotification
                        .setContentTitle("Uploading Prompt $promptNum")
                        .setContentText("Processing...")
                        .setProgress(100, 0, true)
                        .build())

                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post({
                        listener.uploadStarted(promptNum, totalPrompts, uploadedPrompts)
                    })
                }
            }

            /**
             * progress is a percentage, so the bar max is 100. For example, progressSize "1.2 MB"
             * with progress 40 shows "1.2 MB (40%)".
             */
            override fun uploadInProgress(promptNum: Int, progress: Int, progressSize: String) {
                nm.notify(SECONDARY_NOTIFICATION_ID, secondaryNotification
                        .setContentText(progressSize + " (" + progress + "%)")
                        .setProgress(100, progress, false)
                        .build())

                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post({
                        listener.uploadInProgress(promptNum, progress, progressSize)
                    })
                }
            }

            override fun uploadSuccess(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // The overall bar advances only on success. For example, 31 uploaded of 120 sets
                // it to 31/120 with the text "31 / 120".
                nm.notify(PRIMARY_NOTIFICATION_ID,
                        primaryNotification.setProgress(totalPrompts, uploadedPrompts, false)
                                .setContentText(resources.getString(R.string.notification_upload_status)
                                        .replace("#PROGRESS#", "$uploadedPrompts / $totalPrompts"))
                                .build())

                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post({
                        listener.uploadSuccess(promptNum, totalPrompts, uploadedPrompts)
                    })
                }
            }

            override fun uploadComplete(promptNum: Int, totalPrompts: Int, uploadedPrompts: Int) {
                // Removes the per-prompt notification once that prompt is finished.
                nm.cancel(SECONDARY_NOTIFICATION_ID)
                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post({
                        listener.uploadComplete(promptNum, totalPrompts, uploadedPrompts)
                    })
                }
            }

            override fun sessionComplete(pin: String, projectId: Int, totalPrompts: Int, uploadedPrompts: Int) {
                Logger.i("Session complete.")

                uploadListener?.let { listener ->
                    Handler(Looper.getMainLooper()).post({
                        listener.sessionComplete(pin, projectId, totalPrompts, uploadedPrompts)
                    })
                }

                // The log uploader is stopped before the final flush. The server close happens
                // only after sendPendingLogs calls back, and onSessionClosedCallback runs only if
                // that close succeeds.
                logUploader.stop()

                // Send the remaining logs, then close the session on the server
                logUploader.sendPendingLogs({
                    closeSession(pin, projectId, {
                        onSessionClosedCallback?.invoke()
                    })
                })
            }
        }
    }
}
