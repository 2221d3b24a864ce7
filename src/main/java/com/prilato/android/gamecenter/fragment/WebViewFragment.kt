/*
 * Hosts a WebView configured entirely from fragment arguments: start URL, toolbar title, cookies,
 * JavaScript, opening links externally, and raw CSS/JS resources injected after each page finishes
 * loading. onCreate picks the URL (saved state first, then arguments). onCreateView binds the
 * view, optionally resets cookies, installs the client and loads that URL. onSaveInstanceState
 * stores the page currently shown, so a recreated fragment reopens it. onPause, onResume,
 * onSaveInstanceState and onDestroyView dereference webView with !!, so they expect onCreateView
 * to have bound it.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.utility.BasicWebViewClient

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.injectCss
import com.prilato.android.gamecenter.kext.readRawResource

/**
 * A generic web view fragment that wraps a web view from layout [R.layout.fragment_webview_generic].
 */
open class WebViewFragment : BaseFragment() {

    /**
     * ARG_URL is both an argument key and the key under which the current page is saved across
     * recreation.
     */
    companion object {
        private val LOG_TAG = WebViewFragment::class.java.simpleName
        const val ARG_URL = "url"
        const val ARG_TITLE = "name"
        const val ARG_ENABLE_COOKIES = "enableCookies"
        const val ARG_ENABLE_JS = "enableJs"
        const val ARG_LINKS_IN_NEW_WINDOW = "linksInNewWindow"
        const val ARG_CSS_RES_ID = "cssRes"
        const val ARG_JS_RES_ID = "jsRes"
    }

    /**
     * Open so a subclass can supply its own URL; onCreate reassigns it from saved state or
     * arguments.
     */
    protected open var url: String? = null

    @BindView(layoutId = R.id.web_view)
    protected var webView: WebView? = null
        private set

    /**
     * Should we enable or disable cookies?
     */
    protected open val isCookiesEnabled by lazy {
        // A missing bundle or key yields false; lazy means the arguments are read once, on first
        // use.
        arguments?.getBoolean(ARG_ENABLE_COOKIES) ?: false
    }

    /**
     * Should we enable or disable javascript?
     */
    protected open val isJavascriptEnabled by lazy {
        arguments?.getBoolean(ARG_ENABLE_JS) ?: false
    }

    /**
     * Should links open in new window?
     */
    protected open val linksOpenInNewWindow by lazy {
        arguments?.getBoolean(ARG_LINKS_IN_NEW_WINDOW) ?: false
    }

    /**
     * The title shown at the toolbar instead of the page title.
     */
    protected open val customTitle by lazy {
        arguments?.getString(ARG_TITLE)
    }

    /**
     * Default web view client that handles external links, the title and CSS/JS injection
     */
    private val defaultWebViewClient = object : BasicWebViewClient() {

        // Returning true stops the WebView from loading the link itself; with linksOpenInNewWindow
        // set, every link goes to an ACTION_VIEW intent instead.
        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            if (linksOpenInNewWindow) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            // Allow links to open here anyways
            return false
        }

        // Runs after every page load, so injection repeats on each navigation inside this view;
        // the page title is used only when no custom title was given.
        override fun onPageFinished(view: WebView, url: String) {
            if (view.title != null && customTitle == null) {
                setTitle(view.title)
            }

            // A resource id of 0 means none; getInt defaults to 0, so an absent key skips
            // injection.
            val cssResId = arguments?.getInt(ARG_CSS_RES_ID, 0) ?: 0
            if (cssResId != 0) {
                Log.v(LOG_TAG, "Injecting CSS into $url...")
                activity?.resources?.let { resources ->
                    resources.readRawResource(cssResId)?.let { view.injectCss(it) }
                }
            }

            val jsResId = arguments?.getInt(ARG_JS_RES_ID, 0) ?: 0
            if (jsResId != 0) {
                Log.v(LOG_TAG, "Injecting JS into $url...")
                activity?.resources?.let { resources ->
                    resources.readRawResource(jsResId)?.let { js ->

                        // Append the script, base64 encoded, to the page head
                        val base64 = Base64.encodeToString(js.toByteArray(), Base64.NO_WRAP)
                        // The script travels base64-encoded so quotes or newlines in the resource
                        // cannot break the JavaScript string literal; window.atob decodes it
                        // inside the page.
                        view.loadUrl("""
            javascript:(function() {
                var parent = document.getElementsByTagName('head').item(0);
                var script = document.createElement('script');
                script.type = 'text/javascript';
                script.innerHTML = window.atob('$base64');
                parent.appendChild(script);
                })()
            """)
                    }
                }
            }
        }
    }

    /**
     * Clears existing cookies and sets up the web view to accept cookies
     */
    private fun enableCookies() {
        // Before Lollipop the deprecated removeAllCookie is used; newer releases use
        // removeAllCookies with no completion callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // noinspection deprecation
            CookieManager.getInstance().removeAllCookie()
        } else {
            CookieManager.getInstance().removeAllCookies(null)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Per-WebView third-party cookie acceptance exists only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(customTitle)
        // On first creation savedInstanceState is null, so the argument URL is used; after
        // rotation the saved page wins, for example a link the user followed rather than the start
        // URL.
        url = savedInstanceState?.getString(ARG_URL, url) ?: arguments?.getString(ARG_URL)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_webview_generic, container, false)

        // Must run before webView is dereferenced below.
        bindViews(rootView, this)

        // Cookies are cleared each time the view is created, so earlier sessions do not carry
        // over.
        if (isCookiesEnabled) {
            enableCookies()
        }

        webView!!.apply {
            webViewClient = defaultWebViewClient
            settings.javaScriptEnabled = isJavascriptEnabled
            // A CSS or JS resource forces JavaScript on, even when ARG_ENABLE_JS is false.
            if ((arguments?.getInt(ARG_CSS_RES_ID, 0) ?: 0) != 0 || (arguments?.getInt(ARG_JS_RES_ID, 0) ?: 0) != 0) {
                settings.javaScriptEnabled = true
            }

            // Load the initial url, if any
            this@WebViewFragment.url?.let(this::loadUrl)
        }

        return rootView
    }

    override fun onDestroyView() {
        // Releases the WebView before the fragment's view is torn down.
        webView!!.destroy()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the page currently shown rather than the initial URL; onCreate reads it back.
        outState.putString(ARG_URL, webView!!.url)
    }

}
