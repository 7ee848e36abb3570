package com.tornevan.handheldamr.utilities

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.view.inputmethod.InputMethodManager
import java.util.Locale

/**
 * Device, app-version and network facts, plus small UI helpers.
 */
object DeviceUtilities {

    /** The OS name and version, e.g. "Android 9 (API 28)". */
    val OSInfo: String
        get() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun getDeviceInfo(context: Context): Map<String, String> = linkedMapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "os" to OSInfo,
            "locale" to Locale.getDefault().toString(),
            "app_version" to getAppBuildVersion(context),
            "app_build" to getAppBuildNumber(context).toString()
    )

    /** The version name, or "" when it cannot be read. */
    fun getAppBuildVersion(context: Context?): String =
            context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""

    @Suppress("DEPRECATION")
    fun getAppBuildNumber(context: Context): Int =
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun hideSoftKeyboard(activity: Activity?) {
        val view = activity?.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** A readable size, e.g. 1536 gives "1.5 KB". */
    fun formatByteSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = bytes / 1024.0
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit])
    }

    /**
     * The active network's type: 0 for mobile (ConnectivityManager.TYPE_MOBILE, equal to
     * NetworkCapabilities.TRANSPORT_CELLULAR), 1 for Wi-Fi, -1 when there is none.
     */
    @Suppress("DEPRECATION")
    fun getActiveNetwork(context: Context): Int {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.type ?: -1
    }
}
