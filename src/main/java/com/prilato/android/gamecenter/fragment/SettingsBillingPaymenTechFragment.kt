/*
 * Runs a card-entry form inside a WebView and saves the card it returns as a payment account.
 * onCreateView binds the views, sets up the WebView with JavaScript, the chrome and URL clients
 * and the "interop" bridge, clears cookies, and then calls initializePaymentUrl. That request gets
 * the form URL from the backend, and loadUrl wraps it in a raw HTML template. After each page
 * loads, CSS and a script are injected. When the form goes to the proceed URL, its query
 * parameters are passed to addPaymentMethod, which posts them and hands the new account to
 * SettingsBillingActivity; the cancel paths dismiss the fragment.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.LinearLayout

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.SettingsBillingActivity
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetEntryLocationRequest
import com.prilato.android.gamecenter.api.retail.response.paymentaccount.GetEntryLocationResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.injectCss
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.dpToPx
import androidx.core.net.toUri

class SettingsBillingPaymenTechFragment : BaseFragment() {
    /**
     * False when there are no arguments or the key is missing. It decides whether the save-card
     * controls are shown and whether the saved flag follows the checkbox.
     */
    private val displaySaveCard: Boolean by lazy {
        arguments?.getBoolean(ARG_DISPLAY_SAVE_CARD) == true
    }

    @BindView(layoutId = R.id.save_card)                 private var saveCardForLater: CheckBox? = null
    @BindView(layoutId = R.id.save_card_info)            private var saveCardInfo: View? = null
    @BindView(layoutId = R.id.web_view)                  private var webView: WebView? = null
    @BindView(layoutId = R.id.web_view_progress)         private var webViewProgress: View? = null

    /**
     * Bridge methods run on a WebView background thread rather than the main thread, so all view
     * work is posted to handler. handler is declared below but is only read when the method is
     * called, so it is set by then.
     */
    private val jsInterOp = object {
        @JavascriptInterface
        fun resizeToHeight(contentHeight: Int) {
            Log.d(LOG_TAG, "resizeToHeight($contentHeight)")
            handler.post(object : Runnable {
                override fun run() {
                    val container: ViewGroup = webView!!.parent as ViewGroup
                    // Copies the container's current layout params so that only the height
                    // changes. The height in dp is converted against the WebView's context.
                    val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(container.layoutParams)
                    params.height = contentHeight.dpToPx(webView!!.context)
                    container.layoutParams = params
                    // The progress indicator is hidden only once the form reports its height, so
                    // the form does not show at a wrong size.
                    animateProgressIndicator(false)
                }
            })
        }
    }
    /**
     * Handler() takes the looper of the thread that builds the fragment, and resizeToHeight's
     * runnable runs there.
     */
    private val handler = Handler()

    private val webChromeClient = object : WebChromeClient() {
        // Shows only the first line of the alert. Returning true after confirm() stops the default
        // dialog from appearing and lets the page script go on.
        override fun onJsAlert(view: WebView, url: String, message: String?, result: JsResult): Boolean {
            showErrorMessage(message?.substringBefore("\n"))
            result.confirm()

            return true
        }
    }

    private val paymentTechWebViewClient = object : BasicWebViewClient() {
        // Cases are checked in order, so a URL containing "/terms" opens outside the app even if
        // it also starts with a callback URL. A true result means the URL was handled here.
        override fun onHandleUrl(view: WebView?, url: String?): Boolean =
                when {
                    url != null && url.contains("/terms")     -> {
                        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                        true
                    }
                    url != null && url.startsWith(CANCEL_URL) -> {
                        dismiss()
                        true
                    }
                    url != null && url.startsWith(PROCEED_URL) -> {
                        val uri = url.toUri()
                        val uid = uri.getQueryParameter(PARAMETER_UID)
                        // A value that is not a number becomes null and leads to the error branch.
                        // For example, "uID=abc&PaymentechHppOrderAbstractionId=42" calls
                        // addPaymentMethod(42, "abc"), and "...=4x2" shows the error.
                        val abstractionId = uri.getQueryParameter(PARAMETER_ABSTRACTION_ID)?.toLongOrNull()
                        val action = uri.getQueryParameter(PARAMETER_ACTION)

                        // action=cancel dismisses the fragment before the uid and id are checked,
                        // even when both are present.
                        if (action == PARAMETER_VALUE_CANCEL) {
                            dismiss()
                        } else if (!uid.isNullOrEmpty() && abstractionId != null) {
                            addPaymentMethod(abstractionId,uid)
                        } else {
                            showErrorMessage(R.string.unable_to_process_payment)
                            Log.e(LOG_TAG,"Missing UID (${uid}) or abstraction ID (${abstractionId})")
                            dismiss()
                        }

                        true
                    }
                    else                                      -> {
                        Log.w(LOG_TAG, "webViewClient: ignoring unrecognized URL")
                        false
                    }
                }

        // This runs after every finished page load, so the style and script are injected again
        // each time. Each raw resource is read whole and then closed by use.
        override fun onPageFinished(view: WebView, url: String) {
            Log.v(LOG_TAG, "onPageFinished($url)")
            view.context.resources.let {
                view.injectCss(it.openRawResource(R.raw.payment_tech_convo_style).bufferedReader().use { reader -> reader.readText() })
                view.executeJavaScript(it.openRawResource(R.raw.payment_tech_script).bufferedReader().use { reader -> reader.readText() })
            }
        }
    }

    //region Methods

    /**
     *  Adds the card returned by the payment form to the user's payment accounts.
     */
    private fun addPaymentMethod(orderAbstractionId: Long, uid: String) {
        // The progress indicator turned on here is turned off in both the success and the failure
        // callback.
        toggleProgressIndicator(true)

        // The account id is optional: as? Long gives null if it is missing or not a Long. The
        // saved flag is true whenever the checkbox is hidden. Because of short-circuiting, the
        // checkbox is read only when it is shown.
        RequestManager.addRequest(newRequest<SettingsBillingActivity.AddResponse>(
                session.token,
                "api/paymentAccount/add",
                SettingsBillingActivity.AddRequest(
                        "CreditCard",
                        PaymentAccountSpec(
                                PaymentAccountSpec.CreditCardToken(uid, orderAbstractionId),
                                arguments?.get(ARG_ACCOUNT_ID) as? Long,
                                !displaySaveCard || saveCardForLater!!.isChecked,
                                null,
                                arguments?.getString(ARG_LOCATION)
                        ))
                , {
                      // The new account is passed on only when the host activity is a
                      // SettingsBillingActivity.
                      animateProgressIndicator(false)

                      ((activity as? SettingsBillingActivity)
                          ?.completePaymentEntry(it!!.paymentAccount!!))
                  }, {
                      animateProgressIndicator(false)
                      // The fragment is dismissed before the error is shown. If the error or its
                      // message is null, a generic string is used.
                      dismiss()

                      showErrorMessage(it?.message ?: getString(R.string.error_adding_payment_method))
                  }))
    }

    /**
     *  Request initialization data from the backend. This gives us the URL for the PaymentTech
     *  payment form.
     */
    private fun initializePaymentUrl() {
        toggleProgressIndicator(true)

        // ARG_ADDRESS is required: the non-null cast fails if it is missing. The proceed and
        // cancel URLs sent here are the ones onHandleUrl matches by prefix.
        RequestManager.addRequest(newRequest<GetEntryLocationResponse>(
                session.token,
                "api/paymentAccount/getEntryLocation",
                GetEntryLocationRequest(
                        null,
                        arguments?.get(ARG_ADDRESS) as Address,
                        "_dk",
                        PROCEED_URL,
                        CANCEL_URL,
                        "CreditCard",
                        "Physical",
                        arguments?.get(ARG_ACCOUNT_ID) as? Long)
                , {
                      // The form URL is loaded before the progress indicator is animated away.
                      loadUrl(it!!.url)
                      animateProgressIndicator(false)
                  }, {
                      dismiss()
                      animateProgressIndicator(false)

                      showErrorMessage(it?.message ?: getString(R.string.error_loading_payment_info))
                  }))
    }

    /**
     * Does nothing if the fragment has no activity. The template is a format string whose first
     * specifier gets the payment URL, so any literal % in it must be escaped. WEBVIEW_BASE_URL
     * becomes the page's origin.
     */
    private fun loadUrl(paymentUrl: String) {
        activity?.let {
            it.resources.openRawResource(R.raw.payment_tech_template).bufferedReader().use { reader -> reader.readText() }.let {
                webView!!.loadDataWithBaseURL(WEBVIEW_BASE_URL,
                                            String.format(it, paymentUrl),
                                            "text/html",
                                            "UTF-8",
                                            null)
            }
        }
    }

    //endregion

    //region Callbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.credit_card_info)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is created and none of the setup below runs, including the
        // payment request.
        if (container == null) {
            return null
        }

        return inflater.inflate(R.layout.fragment_settings_billing_paymentech, container, false).apply {
            bindViews(this, this@SettingsBillingPaymenTechFragment)

            saveCardForLater!!.setVisible(displaySaveCard)
            // The checkbox is set to checked only on first creation, so a restored state is kept.
            if (savedInstanceState == null) {
                saveCardForLater!!.isChecked = true
            }

            saveCardInfo!!.setVisible(displaySaveCard)
            saveCardInfo!!.setOnClickListener {
                // Opens an info pane; MoreInfoFragment reads the title and text resource ids from
                // these argument keys.
                MoreInfoFragment().apply {
                    arguments = Bundle().apply {
                        putInt("titleResId", R.string.saved_cards)
                        putInt("textResId", R.string.saved_card_info)
                    }
                }.show(parentFragmentManager, "optionPane")
            }

            // The clients and the "interop" bridge are attached before initializePaymentUrl loads
            // anything, so the first page already has them.
            webView!!.run {
                settings.javaScriptEnabled = true

                webChromeClient = this@SettingsBillingPaymenTechFragment.webChromeClient
                webViewClient = paymentTechWebViewClient
                addJavascriptInterface(jsInterOp, "interop")
            }

            webViewProgress!!.visibility = View.GONE

            // Cookies are cleared before the form loads, using removeAllCookies on API 21 and
            // newer and the older removeAllCookie below that.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null)
            } else {
                CookieManager.getInstance().removeAllCookie()
            }

            initializePaymentUrl()
        }
    }

    //endregion

    override val analyticsPath: String
        get() = "/Settings/EditPaymentTech"

    companion object {
        //region Constants

        const val ARG_ACCOUNT_ID: String = "accountId"
        const val ARG_ADDRESS: String = "address"
        const val ARG_DISPLAY_SAVE_CARD: String = "displaySaveCard"
        const val ARG_LOCATION: String = "location"
        private val LOG_TAG = SettingsBillingPaymenTechFragment::javaClass.name

        /**
         * These two URLs are both sent to the backend and matched in onHandleUrl, so a change here
         * affects both.
         */
        private const val CANCEL_URL = "https://callback.example/cancel"
        private const val PARAMETER_ABSTRACTION_ID = "PaymentechHppOrderAbstractionId"
        private const val PARAMETER_ACTION = "action"
        private const val PARAMETER_UID = "uID"
        private const val PARAMETER_VALUE_CANCEL = "cancel"
        private const val PROCEED_URL = "https://callback.example/confirm"

        /**
         * The origin given to the template page in loadDataWithBaseURL.
         */
        private const val WEBVIEW_BASE_URL = "http://m.shop.example"

        //endregion Constants
    }
}
