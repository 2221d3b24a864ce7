/*
 * Collects credit card details through a hosted payment page shown in a WebView as one step of
 * registration. initializePaymentUrl asks the getEntryLocation API for the page URL and passes it
 * to setPaymentUrl. onLoadPaymentSite wraps that URL in a raw HTML template, and
 * onPageLoadComplete injects CSS into the loaded page. When the page redirects, onPaymentSubmitted
 * reads the redirect's query parameters and then cancels, reports an error or creates the member
 * from a card token.
 */
package com.prilato.android.gamecenter.fragment

import android.net.Uri
import android.util.Log
import android.webkit.WebView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetEntryLocationRequest
import com.prilato.android.gamecenter.api.retail.response.paymentaccount.GetEntryLocationResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest

import com.prilato.android.gamecenter.kext.injectCss
import com.prilato.android.gamecenter.kext.readRawResource
import com.prilato.android.gamecenter.kext.resourcesOrNull

class RegistrationPaymentTechFragment : RegistrationHostedPaymentFragment() {

    override val layoutResourceId = R.layout.fragment_registration_credit_card

    /**
     * With no gaCategory argument this yields "/Registration/CreditCardInfo".
     */
    override val analyticsPath: String?
        get() = "/${arguments?.getString("gaCategory", "Registration")}/CreditCardInfo"

    override fun initializePaymentUrl() {
        // The progress indicator is shown before the request, and both callbacks hide it again
        // whether the request succeeds or fails.
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<GetEntryLocationResponse>(session.token,
                "api/paymentAccount/getEntryLocation",
                GetEntryLocationRequest(null, registrationInfo?.billingAddress, "_dk",
                        "https://www.fugazi.org/submit/",
                        "https://www.fugazi.org/cancel/"
                        , "CreditCard", "Physical"
                        , null),
                { response: GetEntryLocationResponse? ->
                    toggleProgressIndicator(false)
                    // A null response on the success path throws here.
                    setPaymentUrl(response!!.url)
                },
                { error: APIError? ->
                    toggleProgressIndicator(false)
                    setLoadPaymentUrlError(error)
                }))
    }

    override fun onLoadPaymentSite(webView: WebView, paymentUrl: String) {
        // If resources are unavailable or the template cannot be read, nothing is loaded into the
        // WebView.
        resourcesOrNull?.let { resources ->
            resources.readRawResource(R.raw.payment_tech_template)?.let { template ->
                webView.loadDataWithBaseURL(WEBVIEW_BASE_URL, String.format(template, paymentUrl),
                        "text/html", "UTF-8", null)
            }
        }
    }

    override fun onPageLoadComplete(view: WebView?, url: String?) {
        super.onPageLoadComplete(view, url)

        with(view!!) {
            val cloak = context.resources.readRawResource(R.raw.deprec_payment_tech)
            this.injectCss(cloak)
        }
    }

    override fun onPaymentSubmitted(redirUrl: String) {
        val uri = Uri.parse(redirUrl)
        val uid = uri.getQueryParameter(PARAMETER_UID)
        val abstractionId = uri.getQueryParameter(PARAMETER_ABSTRACTION_ID)

        // Cancel is checked first, so a cancel redirect finishes the activity even when uID or the
        // abstraction ID is missing.
        if (uri.getQueryParameter(PARAMETER_ACTION) == PARAMETER_VALUE_CANCEL) {
            activity?.finish()
        } else if (uid.isNullOrEmpty() || abstractionId.isNullOrEmpty()) {
            showErrorMessage(R.string.unable_to_process_payment)
            Log.e(LOG_TAG, "Missing UID ($uid) or abstraction ID ($abstractionId)")
        } else {
            // toLongOrNull gives null for text that is not a number or does not fit in a Long, so
            // for example "12ab" takes the error branch and returns early.
            val abstractionIdLong = abstractionId?.toLongOrNull()
            abstractionIdLong ?: run {
                showErrorMessage(R.string.unable_to_process_payment)
                Log.e(LOG_TAG, "Abstraction id not integer or invalid: $abstractionId")
                return
            }
            // uid cannot be null here, because the branch above rejects a null or empty uid.
            makeMember(PaymentAccountSpec.CreditCardToken(uid!!, abstractionIdLong))
        }
    }

    companion object {

        private val LOG_TAG = RegistrationPaymentTechFragment::class.java.simpleName

        /**
         * These are the base URL for the template page and the query parameter names and values
         * that are matched on the redirect URL.
         */
        private var WEBVIEW_BASE_URL: String = "http://m.rentals.example"
        private var PARAMETER_UID: String = "uID"
        private var PARAMETER_ABSTRACTION_ID: String = "PaymentechHppOrderAbstractionId"
        private var PARAMETER_ACTION: String = "action"
        private var PARAMETER_VALUE_CANCEL: String = "cancel"
    }

}
