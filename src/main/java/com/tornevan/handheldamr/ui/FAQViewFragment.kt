/*
 * Shows the FAQ page, an HTML file bundled in the app's assets, in a WebView under a toolbar whose
 * back arrow pops the fragment back stack. A custom WebViewClient sends every link to another app
 * instead of loading it in the WebView. The string-URL callback and the request-based one follow
 * the same rules. The toolbar is the activity's own when it has one, or a new one added at the top
 * of this layout.
 */
package com.tornevan.handheldamr.ui

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.R

class FAQViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_faqview, container, false) as ViewGroup
        val toolbarContainer = layout.findViewById<LinearLayout>(R.id.faq_layout)
        setupToolbar(toolbarContainer)

        val webview = layout.findViewById<WebView>(R.id.webView)

        // A transparent background lets the layout behind show through the page.
        webview.setScrollContainer(false)
        webview.setBackgroundColor(Color.TRANSPARENT)
        val webSettings = webview.settings
        // Scripts can run only in the asset page itself, since no link ever loads inside this
        // WebView.
        webSettings.javaScriptEnabled = true

        webview.webViewClient = object : WebViewClient() {

            // Every link leaves the WebView: mailto: links go to a mail app through ACTION_SENDTO,
            // and anything else opens through ACTION_VIEW. With no app to take the link it is only
            // logged. Returning true stops the WebView from loading it itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                try {
                    if (url.startsWith("mailto:")) {
                        val mailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        startActivity(mailIntent)
                    } else {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    }
                } catch (e: ActivityNotFoundException) {
                    Logger.e(e)
                }
                return true
            }

            // This request-based callback is the one the platform uses from API 24, and it gives
            // request.url the same mailto and fallback handling, also returning true.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                try {
                    // The check is a case-sensitive prefix match, so only lowercase mailto: goes
                    // to ACTION_SENDTO, and an https link, for example, goes to ACTION_VIEW.
                    if (uri.toString().startsWith("mailto:")) {
                        val mailIntent = Intent(Intent.ACTION_SENDTO, uri)
                        startActivity(mailIntent)
                    } else {
                        val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(browserIntent)
                    }
                } catch (e: ActivityNotFoundException) {
                    Logger.e(e)
                }
                return true
            }
        }
        // The page is read from the app's assets through a file URL, not from the network.
        webview.loadUrl("file:///android_asset/faq.htm")

        return layout
    }

    private fun setupToolbar(container: LinearLayout) {
        // activity!! throws if the fragment is not attached when the view is built.
        var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        // A toolbar made here belongs to this layout's container, so it goes away with this view,
        // while a reused activity toolbar keeps the title and back handler set below after this
        // screen leaves.
        if (toolbar == null) {
            toolbar = Toolbar(context)
            toolbar.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            toolbar.visibility = View.VISIBLE
            container.addView(toolbar, 0)
        }
        toolbar.setTitle(R.string.menu_faq)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Popping returns to whatever was shown before this fragment, provided it was added to the
        // back stack.
        toolbar.setNavigationOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
