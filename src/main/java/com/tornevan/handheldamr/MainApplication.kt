/*
 * Holds the process-wide application object: onCreate stores itself in the companion's instance,
 * starts analytics and loads the shared typeface, and getRootDir builds a data folder path under
 * the internal files directory.
 */
package com.tornevan.handheldamr

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.support.multidex.MultiDex
import android.support.v7.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics

class MainApplication : Application() {

    companion object {
        lateinit var instance: MainApplication
            private set
    }

    lateinit var mainFont: Typeface
        private set
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate() {
        // Set first: the font load below and getRootDir both read instance, and reading a lateinit
        // before it is set throws.
        instance = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mainFont = Typeface.createFromAsset(instance.assets, "fonts/HelveticaLTPro-Roman.ttf")
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this)
    }

    fun getRootDir(): String {
        return "${instance.filesDir}/AMR_DATA"
    }

}
