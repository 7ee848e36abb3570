/*
 * Builds and sets up each activity the one before it started, passing on its intent, until an
 * activity starts nothing; that last activity is the screen reported. Native graphics mode is
 * needed because the decor view is drawn into a real bitmap.
 */
package com.tornevan.handheldamr

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app here (see README): the collection-server stand-in, then SplashActivity in
 * Robolectric, following the activities it starts; prints the screen it reaches and saves a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val server = ServerRule()

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        while (true) {
            // nextStartedActivity consumes the intent, so each started activity is followed only
            // once.
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next)
                    .setup().get()
        }
        // Runs the main looper once, so work posted by the last activity shows before the screen
        // is read.
        waitUntil { true }
        val root = activity.window.decorView
        val fragment = (activity as? FragmentActivity)?.shownFragment()
        println("Screen: ${activity.javaClass.simpleName}${fragment?.let { " / " + it.javaClass.simpleName } ?: ""}")
        texts(root).forEach { println("  $it") }
        // The decor view is measured and laid out at 480x800 by hand, the same size as the bitmap
        // it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    /**
     * Walks depth-first in child order, and leaves out views that are not visible along with all
     * their children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // A TextView gives its text, or its hint when the text is blank; a blank hint is still
        // listed, and a null one adds nothing.
        view is TextView -> listOfNotNull((view.text?.toString() ?: view.hint?.toString())?.takeIf { it.isNotBlank() }
                ?: view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
