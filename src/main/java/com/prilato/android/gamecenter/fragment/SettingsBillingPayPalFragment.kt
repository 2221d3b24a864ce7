/*
 * Lets the user link a PayPal account inside an embedded WebView. When the view is created, the
 * WebView gets JavaScript, an alert handler and a URL interceptor, and its cookies are cleared.
 * Then initializePaymentUrl asks the server for the payment page and loads it. The interceptor
 * checks each navigation: the cancel prefix closes the fragment, and the proceed prefix yields a
 * token that addPaymentMethod sends to the server. On success the new account goes to the hosting
 * SettingsBillingActivity; on a request error the fragment is dismissed and a message shown.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.SettingsBillingActivity
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetEntryLocationRequest
import com.prilato.android.gamecenter.api.retail.response.paymentaccount.GetEntryLocationResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.BasicWebViewClient

import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.BindView

class SettingsBillingPayPalFragment : BaseFragment() {

    /**
     * Set by bindViews from the inflated layout in onCreateView; later code dereferences it with
     * !!, so nothing may touch it before that binding.
     */
    @field:BindView(layoutId = R.id.web_view) private var webView: WebView? = null

    private val webChromeClient = object : WebChromeClient() {
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            // Page alerts appear as the fragment's error message instead of a dialog. Confirming
            // the result and returning true marks the alert as handled, so the page script
            // continues.
            showErrorMessage(message)
            result.confirm()
            return true
        }
    }

    private val payPalWebViewClient = object : BasicWebViewClient() {
        // The payment page redirects to PROCEED_URL with the payment token as a query parameter.
        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            // The cancel link closes the page; the success redirect is intercepted. A null URL and
            // every other page return false, so the WebView loads them itself.
            if (url?.startsWith(CANCEL_URL) == true) {
                dismiss()
                return true
            }
            if (url?.startsWith(PROCEED_URL) != true) {
                return false
            }

            val paypalToken = url.toUri().getQueryParameter("token")
            if (paypalToken != null) {
                addPaymentMethod(paypalToken)
            }

            return true
        }
    }

    override val analyticsPath: String?
        get() = "/Settings/EditPaypal"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.paypal)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a container no view is built, so the WebView setup and the payment request are
        // skipped as well.
        container ?: return null

        val contentView = inflater.inflate(
            R.layout.fragment_settings_billing_paypal, container, false
        )
        bindViews(contentView, this)

        webView!!.apply {
            settings.javaScriptEnabled = true
            webChromeClient = this@SettingsBillingPayPalFragment.webChromeClient
            webViewClient = payPalWebViewClient

            // removeAllCookies exists from Lollipop onward; older versions fall back to the
            // deprecated call. Either way the payment page starts without cookies stored earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null)
            } else {
                @Suppress("DEPRECATION")
                CookieManager.getInstance().removeAllCookie()
            }
        }
        // Runs after both clients are attached, so redirects from the loaded page are already
        // intercepted.
        initializePaymentUrl()

        return contentView
    }

    private fun initializePaymentUrl() {
        // The indicator is hidden again in both the success and the error callback.
        toggleProgressIndicator(true)

        // returnUrlPath must remain PROCEED_URL, because the WebView client recognises completion
        // only by that prefix.
        RequestManager.addRequest(
            newRequest<GetEntryLocationResponse>(
                token = session.token,
                endpoint = "api/paymentAccount/getEntryLocation",
                body = GetEntryLocationRequest(
                    returnUrlPath = PROCEED_URL,
                    cancelUrlPath = CANCEL_URL,
                    paymentAccountType = "Paypal",
                    productType = "Physical"
                ),
                listener = { response ->
                    webView!!.loadUrl(response!!.url)
                    animateProgressIndicator(false)
                },
                errorListener = { error ->
                    dismiss()
                    animateProgressIndicator(false)
                    showErrorMessage(
                        error?.message ?: getString(R.string.error_loading_payment_info)
                    )
                }
            )
        )
    }

    /**
     * accountId is the token taken from the proceed redirect and goes out as paypalToken, with
     * isDefault false. If the hosting activity is not a SettingsBillingActivity, a successful
     * response is dropped without notice.
     */
    private fun addPaymentMethod(accountId: String) {
        toggleProgressIndicator(true)

        RequestManager.addRequest(
            newRequest<SettingsBillingActivity.AddResponse>(
                token = session.token,
                endpoint = "api/paymentAccount/add",
                body = SettingsBillingActivity.AddRequest(
                    accountType = "Paypal",
                    paymentAccountSpec = PaymentAccountSpec(isDefault = false, paypalToken = accountId)
                ),
                listener = { response ->
                    animateProgressIndicator(false)

                    val activity = activity as? SettingsBillingActivity
                    activity?.completePaymentEntry(response!!.paymentAccount!!)
                },
                errorListener = { error ->
                    animateProgressIndicator(false)
                    dismiss()
                    showErrorMessage(
                        error?.message ?: getString(R.string.error_adding_payment_method)
                    )
                }
            )
        )
    }

    /**
     * These prefixes go to the server as the return and cancel paths and are also matched in
     * onHandleUrl, so a change here affects both sides together.
     */
    companion object {

        private const val CANCEL_URL = "https://payments.example/cancel"
        private const val PROCEED_URL = "https://payments.example/confirm"

    }

}
