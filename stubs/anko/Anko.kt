// Stand-in for the Anko helpers (org.jetbrains.anko), which no registry serves: only the members
// that this app calls, written from those callers on the platform's own dialogs, intents and threads.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }

    var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    internal fun message(message: CharSequence) {
        builder.setMessage(message)
    }

    fun build(): DialogInterface = builder.create()

    fun show(): DialogInterface = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null) =
        AlertBuilder(this).apply {
            if (title != null) this.title = title
            message(message)
            if (init != null) init()
        }

fun Context.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null) =
        alert(resources.getText(message), title?.let { resources.getText(it) }, init)

fun Fragment.alert(message: Int, title: Int? = null, init: (AlertBuilder.() -> Unit)? = null) =
        requireActivity().alert(message, title, init)

fun Context.indeterminateProgressDialog(message: CharSequence): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(message)
        }

fun Context.indeterminateProgressDialog(message: Int) = indeterminateProgressDialog(resources.getText(message))

/**
 * This stub keeps the receiver as a plain strong reference and uiThread always calls f, unlike
 * Anko, whose context holds a weak reference and skips f once the receiver has been collected.
 */
class AnkoAsyncContext<T>(val receiver: T)

private val asyncExecutor = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] off the main thread; an exception it throws is printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(this)
    return asyncExecutor.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs [f] on the main thread with the receiver of doAsync. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f(receiver) else mainHandler.post { f(receiver) }
}

inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Int>): Intent =
        Intent(this, T::class.java).apply { putExtras(bundleOf(*params)) }

/**
 * Only Int values are taken here, unlike Anko's bundleOf, which accepts pairs of many value types.
 */
fun bundleOf(vararg params: Pair<String, Int>): Bundle = Bundle().apply {
    for ((key, value) in params) putInt(key, value)
}

fun Intent.newTask(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

fun Intent.clearTop(): Intent = addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
