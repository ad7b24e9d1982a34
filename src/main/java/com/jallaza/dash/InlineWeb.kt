/*
 * Hosts a single WebView overlaid on the dashboard root layout. It is created lazily on first use
 * and driven entirely by script calls. show or load creates it hidden at 1×1 and loads a page,
 * setBounds then places it in CSS-pixel units, and setVisible toggles it without losing the page.
 * close pauses video, then blanks and destroys the view and clears the reference, so the next show
 * builds a fresh one. Every view operation is posted to the UI thread.
 */
package com.jallaza.dash

import android.app.Activity
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * A WebView that renders a web page INLINE at an exact position/size on the
 * dashboard instead of opening a separate full-screen window.
 * The web layer positions it via setBounds().
 */
class InlineWeb(private val act: Activity, private val root: FrameLayout) {
    /**
     * Null until ensure builds the view and again after close; setBounds, setVisible and back do
     * nothing while it is null.
     */
    private var wv: WebView? = null

    private fun ensure(): WebView {
        // Returns the existing view, so settings and clients are applied once per WebView.
        wv?.let { return it }
        val w = WebView(act)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.mediaPlaybackRequiresUserGesture = false
        w.settings.loadWithOverviewMode = true
        w.settings.useWideViewPort = true
        w.setBackgroundColor(Color.BLACK)
        w.webViewClient = object : WebViewClient() {
            // keep http(s) in-view; block other schemes
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url.toString()
                // Returning false keeps any URL starting with "http" loading inside this view. Any
                // other scheme is cancelled and opened nowhere.
                return !u.startsWith("http")
            }
        }
        w.webChromeClient = WebChromeClient()
        // Starts hidden at 1×1 until show and setBounds place it.
        w.visibility = android.view.View.GONE
        root.addView(w, FrameLayout.LayoutParams(1, 1))
        wv = w
        return w
    }

    @JavascriptInterface fun available(): Boolean = true

    @JavascriptInterface
    fun show(url: String) {
        act.runOnUiThread {
            val w = ensure()
            // Loads only into an empty view, so showing again keeps the current page and its
            // history; load is used to change pages.
            if (w.url == null || w.url == "about:blank") w.loadUrl(url)
            w.visibility = android.view.View.VISIBLE
            w.onResume()
        }
    }

    @JavascriptInterface
    fun load(url: String) { act.runOnUiThread { ensure().loadUrl(url) } }

    @JavascriptInterface
    fun setBounds(x: Double, y: Double, w: Double, h: Double) {
        act.runOnUiThread {
            val view = wv ?: return@runOnUiThread
            // Converts CSS pixels to device pixels; with density 2.0, x=10 and w=300 give a left
            // margin of 20 and a width of 600. Sizes under one pixel are raised to 1.
            val d = act.resources.displayMetrics.density
            val lp = FrameLayout.LayoutParams(
                (w * d).toInt().coerceAtLeast(1), (h * d).toInt().coerceAtLeast(1))
            lp.leftMargin = (x * d).toInt(); lp.topMargin = (y * d).toInt()
            view.layoutParams = lp
        }
    }

    @JavascriptInterface
    fun setVisible(visible: Boolean) {
        act.runOnUiThread {
            val w = wv ?: return@runOnUiThread
            // Showing again does not restart a video that hiding paused.
            if (visible) { w.visibility = android.view.View.VISIBLE; w.onResume() }
            else {
                // pause any playing video before hiding
                w.evaluateJavascript("document.querySelectorAll('video').forEach(function(x){x.pause()})", null)
                w.visibility = android.view.View.GONE
            }
        }
    }

    @JavascriptInterface
    fun back() { act.runOnUiThread { wv?.let { if (it.canGoBack()) it.goBack() } } }

    @JavascriptInterface
    fun close() {
        act.runOnUiThread {
            wv?.let {
                // stop playback and release the page before removing
                it.evaluateJavascript("document.querySelectorAll('video').forEach(function(x){x.pause()})", null)
                it.loadUrl("about:blank")
                root.removeView(it); it.destroy()
            }
            // Cleared even when no view existed, so the next show or load creates a new WebView.
            wv = null
        }
    }
}
