package com.prilato.android.gamecenter.utility

import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Sends every navigation, through either form of shouldOverrideUrlLoading, to [onHandleUrl]: true
 * means the client handled the URL and the WebView doesn't load it.
 */
abstract class BasicWebViewClient : WebViewClient() {
    abstract fun onHandleUrl(view: WebView?, url: String?): Boolean

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = onHandleUrl(view, url)

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            onHandleUrl(view, request?.url?.toString())
}
