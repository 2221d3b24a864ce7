/*
 * Loads a video page into a WebView, or restores its saved state, and ties the WebView to the
 * fragment's lifecycle. It pauses and resumes the WebView with the fragment and saves its state
 * into the fragment's bundle. When the view goes away it destroys the WebView and drops the
 * reference.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Plays a YouTube video: its page at the argument "url" in a web view, with the scripts and
 * inline playback the page's player needs.
 */
class YouTubeWebViewFragment : BaseFragment() {

    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val url = arguments?.getString("url") ?: return null
        return WebView(inflater.context).apply {
            webView = this
            settings.javaScriptEnabled = true
            // Lets the page's player start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = WebChromeClient()
            // With a WebViewClient set, links open inside this view rather than being handed to
            // another app.
            webViewClient = WebViewClient()
            // restoreState returns null when nothing could be restored; the page then loads afresh
            // from the URL.
            if (savedInstanceState == null || restoreState(savedInstanceState) == null) {
                loadUrl(url)
            }
        }
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved history lets onCreateView restore the page instead of reloading it.
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        webView?.destroy()
        // The reference is dropped so lifecycle calls don't touch a destroyed WebView.
        webView = null
        super.onDestroyView()
    }
}
