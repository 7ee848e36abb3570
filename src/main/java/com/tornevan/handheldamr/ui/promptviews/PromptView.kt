/*
 * Base fragment for prompt screens. It drops rapid repeat clicks before passing them to
 * onButtonPressed, takes its PromptViewInterface from the host on attach and clears it on detach,
 * and steps the web view's text zoom.
 */
package com.tornevan.handheldamr.ui.promptviews

import android.content.Context
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.View
import android.webkit.WebView
import com.tornevan.handheldamr.models.prompts.Prompt

abstract class PromptView : Fragment(), View.OnClickListener, ZoomControlListener {

    abstract fun onButtonPressed(v: View)

    abstract var webView: WebView?

    private var mLastClickTime = 0L

    override fun onClick(v: View) {
        // Only accepted taps reset the clock. For example, a tap at 1000 ms after one accepted at
        // 800 ms is ignored.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        onButtonPressed(v)
    }

    interface PromptViewInterface {
        fun getPrompt(): Prompt
        fun allowSkipping(): Boolean
        fun submitPrompt(prompt: Prompt)
    }

    var promptViewInterface: PromptViewInterface? = null
        protected set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is PromptViewInterface) {
            throw RuntimeException("$context must implement PromptViewInterface")
        } else {
            promptViewInterface = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        promptViewInterface = null
    }

    /**
     * Text zoom in percent, starting at 100. Each call moves it by 5 with no bound.
     */
    private var zoom = 100

    override fun zoomIn(): Int {
        zoom += 5
        webView?.settings?.textZoom = zoom
        return zoom
    }

    override fun zoomOut(): Int {
        zoom -= 5
        webView?.settings?.textZoom = zoom
        return zoom
    }
}
