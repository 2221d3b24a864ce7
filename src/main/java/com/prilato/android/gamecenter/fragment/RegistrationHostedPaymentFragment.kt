/*
 * Hosts a registration payment form in a WebView and turns the form's redirects into callbacks
 * that subclasses implement. onCreateView binds the views, clears cookies and asks the subclass
 * for the payment URL through initializePaymentUrl. The subclass then calls setPaymentUrl or
 * setLoadPaymentUrlError to show either the page or the retry message. Navigation is routed by the
 * client's URL prefix checks to onPaymentSubmitted or onPaymentCancelled. A subclass holding a
 * card token calls makeMember, which posts one create or reactivate request, updates the session
 * and advances registration.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec.CreditCardToken
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate

import java.util.concurrent.atomic.AtomicBoolean

abstract class RegistrationHostedPaymentFragment : RegistrationFragment() {

    /**
     * Set while a create or reactivate request is in flight, so a second makeMember call returns
     * early instead of posting a duplicate. Both listeners clear it.
     */
    private val requestActive = AtomicBoolean()

    /**
     * Both views are filled by bindViews in onCreateView and stay null before that, so the !!
     * uses below need onCreateView to have run.
     */
    @Suppress("unused")
    @BindView(layoutId = R.id.message)
    private val message: View? = null

    @Suppress("unused")
    @BindView(layoutId = R.id.web_view)
    private val webView: WebView? = null

    protected abstract fun initializePaymentUrl()

    /**
     * Checks URLs in order: the "/terms" test runs first, so a return or cancel URL that also
     * contains "/terms" opens externally and never reaches the payment callbacks.
     */
    private val paymentWebViewClient = object : BasicWebViewClient() {
        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            return when {
                launchInWindow(url) -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                }
                // A null URL fails both prefix checks, because the safe call yields null and null
                // is not equal to true.
                url?.startsWith(RETURN_URL) == true -> {
                    onPaymentSubmitted(url)
                    true
                }
                url?.startsWith(CANCEL_URL) == true -> {
                    onPaymentCancelled(url)
                    true
                }
                else -> {
                    // Returns false for any other URL, which leaves handling to
                    // BasicWebViewClient.
                    Log.w(LOG_TAG, "webViewClient: ignoring unrecognized URL")
                    false
                }
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            onPageLoadComplete(view, url)
        }
    }

    /**
     * Called from onPageFinished for every finished page, with no filtering by URL.
     */
    protected open fun onPageLoadComplete(view: WebView?, url: String?) {}

    /**
     * Shows any JavaScript alert text as an error message. Returning false leaves the WebView's
     * default alert handling in place as well.
     */
    private val paymentWebChromeClient = object : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            showErrorMessage(message)
            return false
        }
    }

    /**
     * A null URL gives false through the elvis operator. For example, a URL containing "/terms"
     * gives true and is opened with ACTION_VIEW.
     */
    protected fun launchInWindow(url: String?): Boolean {
        return url?.contains("/terms") ?: false
    }

    protected abstract fun onPaymentSubmitted(redirUrl: String)
    protected open fun onPaymentCancelled(redirUrl: String) {}

    /**
     * Swaps the retry message for the WebView. With a null URL only the visibility changes and
     * nothing is loaded.
     */
    protected fun setPaymentUrl(paymentUrl: String?) {
        message!!.visibility = View.GONE
        webView!!.visibility = View.VISIBLE
        if (paymentUrl != null) {
            onLoadPaymentSite(webView, paymentUrl)
            Log.v(LOG_TAG, "Loading HP URL $paymentUrl")
        }
    }

    /**
     * Hook for subclasses that need to change how the page is loaded. By default it loads the URL
     * as a plain GET.
     */
    protected open fun onLoadPaymentSite(webView: WebView, paymentUrl: String) {
        webView.loadUrl(paymentUrl)
    }

    /**
     * Uses the APIError's message when one exists, otherwise the generic retry string. The retry
     * message is shown and the WebView is hidden, so the user can tap retry to call
     * initializePaymentUrl again.
     */
    protected fun setLoadPaymentUrlError(error: APIError?) {
        val message = error?.message ?: activity?.getString(R.string.registration_error_try_later)

        showErrorMessage(message)
        this.message!!.visibility = View.VISIBLE
        webView!!.visibility = View.GONE
    }

    protected abstract val layoutResourceId: Int

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container the fragment returns no view, so bindViews, the cookie clearing and
        // initializePaymentUrl are all skipped.
        container ?: return null

        val view = container.inflate(layoutResourceId).also {
            bindViews(it, this)
        }

        // The retry element lives inside the message view and restarts the URL fetch.
        val messageContainer = view.findViewById<View>(R.id.retry)
        messageContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                initializePaymentUrl()
            }
        })

        val webView = webView!!

        webView.setBackgroundResource(R.color.payment_web_background)
        webView.webChromeClient = paymentWebChromeClient
        webView.webViewClient = paymentWebViewClient
        // Returning false lets the WebView still handle every touch after focus is requested.
        webView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // give the touched WebView focus so it receives keyboard input
                    v.requestFocus()
                    false
                }
                else -> false
            }
        }
        // Both views start hidden until setPaymentUrl or setLoadPaymentUrlError picks one.
        webView.visibility = View.GONE
        val settings = webView.settings
        settings.javaScriptEnabled = true

        message!!.visibility = View.GONE

        // Clears all cookies before the URL is requested, so the hosted page never sees cookies
        // from an earlier session. The platform call changed at Lollipop, and the null argument
        // means no completion callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null)
        } else {
            @Suppress("DEPRECATION")
            CookieManager.getInstance().removeAllCookie()
        }

        // Runs last, after the clients and visibility are set up, because a subclass may call
        // setPaymentUrl right away.
        initializePaymentUrl()
        return view
    }

    /**
     * Holders of the "ReactivateRentalMembership" permission go down the reactivation path, and
     * everyone else gets a new rental account.
     */
    protected fun makeMember(ccToken: CreditCardToken) {
        when {
            session.hasPermissions("ReactivateRentalMembership") -> reactivateRenter(ccToken)
            else -> makeRenter(ccToken)
        }
    }


    private fun makeRenter(token: CreditCardToken) {

        if (!requestActive.compareAndSet(false, true)) {
            return
        }

        // The progress indicator is cleared in both the success and error listeners.
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<CreateRenterResponse>(
                session.token,
                "api/accountRegistration/createRenter",
                CreateRenterRequest(
                        creditCardToken = token,
                        signupOptionId = registrationInfo?.membershipOption?.code,
                        storedValueCode = registrationInfo?.storedValueCode
                ),
                listener = { response ->
                    requestActive.set(false)
                    SessionManager.partialUpdate(response!!.account)

                    advance()
                    TrackerUtil.sendEvent("Registration",
                            "Reg Confirmation", "DefaultReg")

                    toggleProgressIndicator(false)
                },
                errorListener = { error ->
                    requestActive.set(false)
                    registrationHost?.backtrack()

                    val errorMessage =
                            error?.message ?: activity?.getString(R.string.registration_error_try_later)

                    showErrorMessage(errorMessage)
                    toggleProgressIndicator(false)
                }
        ))
    }

    /**
     * Same guard and error handling as makeRenter. The payload also carries
     * hasExistingServiceTime, and the endpoint returns plan and billing data.
     */
    private fun reactivateRenter(token: CreditCardToken) {
        if (!requestActive.compareAndSet(false, true)) {
            return
        }
        toggleProgressIndicator(true)

        RequestManager.addRequest(newRequest<ReactivateRenterResponse>(
                session.token,
                "api/AccountReactivation/ReactivateRenter",
                ReactivateRenterRequest(
                        signupOptionId = registrationInfo?.membershipOption?.code,
                        hasExistingServiceTime = registrationInfo?.hasExistingServiceTime,
                        storedValue = registrationInfo?.storedValueCode,
                        creditCardToken = token
                ),
                listener = { response ->
                    requestActive.set(false)
                    registrationInfo?.apply {
                        // The plan and next bill date are copied into registrationInfo before
                        // advance(), so later registration steps can read them. If
                        // registrationInfo is null, they are dropped.
                        reacedPlan = response!!.rentalPlan
                        nextBillDate = response.nextBillingDate
                    }
                    SessionManager.partialUpdate(response!!.account)

                    advance()
                    TrackerUtil.sendEvent("Reactivation", "React Confirmation")

                    toggleProgressIndicator(false)
                }, errorListener = { error ->
            requestActive.set(false)
            registrationHost?.backtrack()

            val errorMessage = error?.message ?: activity?.getString(R.string.registration_error_try_later)

            showErrorMessage(errorMessage)
            toggleProgressIndicator(false)
        }))
    }

    companion object {
        /**
         * Tag for this class's Log calls.
         */
        private val LOG_TAG = RegistrationHostedPaymentFragment::class.java.simpleName

        /**
         * Prefixes that the hosted payment page redirects to after a submit or a cancel, matched
         * with startsWith in onHandleUrl.
         */
        const val RETURN_URL = "https://www.fugazi.org/submit/"
        const val CANCEL_URL = "https://www.fugazi.org/cancel/"
    }

    /**
     * Body object for the createRenter call. Its fields are never read in this class. makeRenter
     * leaves titleIdToAddToRentalQueue and membershipCampaignName at their null defaults.
     */
    private class CreateRenterRequest(
            @Suppress("unused")
            val creditCardToken: CreditCardToken? = null,

            @Suppress("unused")
            val titleIdToAddToRentalQueue: Long? = null,

            @Suppress("unused")
            val signupOptionId: String? = null,

            @Suppress("unused")
            val storedValueCode: String? = null,

            @Suppress("unused")
            val membershipCampaignName: String? = null
    )

    /**
     * Only account is read; it is passed to SessionManager.partialUpdate.
     */
    private class CreateRenterResponse(
            val account: Account? = null
    )

    /**
     * Body object for the ReactivateRenter call. Its fields are never read in this class and are
     * supplied from registrationInfo and the card token.
     */
    private class ReactivateRenterRequest(
            @Suppress("unused")
            val signupOptionId: String? = null,

            @Suppress("unused")
            val storedValue: String? = null,

            @Suppress("unused")
            val hasExistingServiceTime: Boolean? = null,

            @Suppress("unused")
            val creditCardToken: CreditCardToken? = null
    )

    /**
     * All three fields are read by reactivateRenter's success listener.
     */
    private class ReactivateRenterResponse(
            val account: Account? = null,

            val nextBillingDate: DateTime? = null,

            val rentalPlan: RentalPlanInfo? = null
    )
}
