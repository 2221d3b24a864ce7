/*
 * Shows a support page in a WebView after asking a server endpoint for that page's URL. Subclasses
 * choose the page through urlType and addPageArgs, and the title through titleResId. On first
 * creation the URL is fetched and loaded. After recreation, the WebView state written in
 * onSaveInstanceState is restored instead, so no new request is made. Links starting with tel: go
 * to the phone dialer.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.RetailRequest
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate

open class SupportFragment : BaseFragment() {

    /** The page the support endpoint is asked for, and the screen's title. */
    protected open val urlType = "Home"
    protected open val titleResId = R.string.prilato_support

    /** Further query arguments a page needs. */
    protected open fun addPageArgs(request: RetailRequest<*, *>) {}

    @BindView(layoutId = R.id.web_view)
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment is created without a parent container.
        val v = container!!.inflate(R.layout.fragment_webview_generic)
        bindViews(v, this)

        setTitle(titleResId)

        enableCookies()
        // The client property declared below is set during construction, so it already exists
        // here.
        webView!!.webViewClient = webViewClient

        val webSettings = webView!!.settings
        webSettings.javaScriptEnabled = true

        // Restoring and fetching exclude each other: a saved bundle brings the page back from
        // saved state, otherwise a fresh URL is requested.
        if (savedInstanceState != null) {
            webView!!.restoreState(savedInstanceState)
        }

        if (savedInstanceState == null) {
            loadUrl()
        }

        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView!!.saveState(outState)
    }

    private fun enableCookies() {
        CookieManager.getInstance().setAcceptCookie(true)

        // Documentation says API 21+ only:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
    }

    private fun loadUrl() {
        // Adds urlType, then lets a subclass append its own query arguments to the same request
        // before it is queued.
        RequestManager.addRequest(
                RequestManager.createRequest(
                        session.token,
                        "api/support/getSupportIframeSourceUrl",
                        GetSupportIFrameSourceUrl::class.java,
                        { response -> webView!!.loadUrl(response!!.supportUrl) },
                        { e ->
                            showErrorMessage(e?.message ?: activity?.getString(R.string.error_unknown))
                        }
                ).addQueryArg("urlType", urlType).also { addPageArgs(it) }
        )
    }

    // Opens tel: links in the dialer instead of the web view
    private val webViewClient: BasicWebViewClient = object : BasicWebViewClient() {
        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            when {
                // For example, tel:5551234 opens the dialer with that number filled in and returns
                // true; every other URL, or null, returns false.
                url != null && url.startsWith("tel:") -> {
                    startActivity(Intent(Intent.ACTION_DIAL, url.toUri()))
                    return true
                }

                else -> {
                    return false
                }
            }
        }
    }

    /**
     * Response body; only supportUrl is read, in loadUrl's success callback.
     */
    private class GetSupportIFrameSourceUrl(val supportUrl: String? = null)
}
