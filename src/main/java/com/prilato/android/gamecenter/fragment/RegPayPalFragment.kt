/*
 * Runs the PayPal step of registration inside a WebView. onCreateView binds the views, attaches
 * both web clients and restores any saved state; if no verification token exists yet, it clears
 * cookies and calls fetchPaymentUrl to get an entry URL from the server. The token in that URL's
 * query is kept and later compared with the token on the return redirect. A match stores it in the
 * buyer options and calls makeMember, while a mismatch or a cancel redirect calls backtrack.
 * onSaveInstanceState keeps the page and token, so a recreated fragment does not start a new
 * session.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetEntryLocationRequest
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.clearCookies
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import androidx.core.net.toUri
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.injectCss
import com.prilato.android.gamecenter.kext.readRawResource
import com.prilato.android.gamecenter.kext.BindView

class RegPayPalFragment : RegFragment() {

  companion object {
    private val LOG_TAG = RegPayPalFragment::class.java.simpleName

    /**
     * Both URLs are sent to the server as redirect targets and matched by prefix in onHandleUrl to
     * tell a cancelled payment from a completed one.
     */
    private const val CANCEL_URL = "https://www.fugazi.org/cancel/"
    private const val RETURN_URL = "https://www.fugazi.org/submit/"
    private const val PARAMETER_TOKEN = "token"
  }

  @BindView(layoutId = R.id.web_view_progress) private var webViewProgress: View? = null
  @BindView(layoutId = R.id.web_view) private var webView: WebView? = null

  /**
   * Null means no payment session has started, which makes onCreateView fetch a new entry URL.
   */
  private var verificationToken: String? = null

  private val paymentWebChromeClient = object : WebChromeClient() {
    // Page alerts become error messages; confirming the result lets the page script continue, and
    // returning true suppresses the WebView's own dialog.
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        showErrorMessage(message)
        result.confirm()
        return true
    }
  }

  private val paymentWebViewClient = object : BasicWebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        Log.v(LOG_TAG, "onPageFinished($url)")

        // Inject the custom style and script required by the payment page
        val r = view.context.resources
        // Runs after every finished page, so the style and script are applied again on each
        // navigation.
        view.injectCss(r.readRawResource(R.raw.payment_tech_convo_style))
        view.executeJavaScript(r.readRawResource(R.raw.payment_tech_script))
    }

    override fun onHandleUrl(view: WebView?, url: String?): Boolean {
       // Checked first, and anywhere in the URL, so terms links open in an external viewer even
       // inside the payment flow.
       if (url != null && url.contains("/terms")) {
           val i = Intent(Intent.ACTION_VIEW, url.toUri())
           startActivity(i)
       } else if (url != null && url.startsWith(CANCEL_URL)) {
           backtrack()
       } else if (url != null && url.startsWith(RETURN_URL)) {
           val redirectTo = url.toUri()
           val token = redirectTo.getQueryParameter(PARAMETER_TOKEN)
           // Example: if the entry URL held token=abc, a redirect to RETURN_URL?token=abc
           // completes registration, while token=xyz or a missing token aborts.
           if (verificationToken != token) {
               showErrorMessage(R.string.unable_to_process_payment)
               Log.e(LOG_TAG, "Token mismatch (expected: $verificationToken; got: $token)")
               backtrack()
           } else {
               val options = regOptions as RegActivity.BuyerOptions
               options.ppToken = verificationToken
               makeMember()
           }
       } else {
            Log.w(LOG_TAG, "webViewClient: ignoring unrecognized URL")
            // Only the three handled cases return true; any other URL returns false.
            return false
       }

       return true
    }
  }

  private fun fetchPaymentUrl() {
    // The progress view shows while the request runs; the success callback swaps the views back.
    webView!!.visibility = View.GONE
    webViewProgress!!.visibility = View.VISIBLE

    RequestManager.addRequest(RequestManager.createRequest(
      session.token,
      "api/paymentAccount/getEntryLocation",
      GetEntryLocationResponse::class.java,
      GetEntryLocationRequest(cartId = CartManager.cartId, returnUrlPath = RETURN_URL, cancelUrlPath = CANCEL_URL,
          paymentAccountType = "Paypal", productType = "Physical"),
      {
          val url = it!!.url!!
          webView!!.loadUrl(url)
          // Kept so a later return redirect can be checked against it.
          verificationToken = url.toUri().getQueryParameter(PARAMETER_TOKEN)

          webView!!.visibility = View.VISIBLE
          webViewProgress!!.visibility = View.GONE
      },
      error@{
          // Falls back to a generic message when the error or its message is null.
          showErrorMessage(it?.message ?: this@RegPayPalFragment.getString(R.string.registration_error_try_again))
          backtrack()
      }))
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
    // With no container, no views are bound and no payment URL is fetched.
    if (container == null) return null

    val view = inflater.inflate(R.layout.fragment_reg_pay_pal, container, false)
    bindViews(view, this)

    webViewProgress!!.visibility = View.GONE
    webView!!.visibility = View.VISIBLE
    webView!!.webChromeClient = paymentWebChromeClient
    webView!!.webViewClient = paymentWebViewClient
    webView!!.settings.javaScriptEnabled = true

    // A restored token skips the fetch below, so the restored page and cookies are reused.
    if (state != null) {
        verificationToken = state.getString("verificationToken")
        webView!!.restoreState(state)
    }

    if (verificationToken == null) {
        clearCookies()
        fetchPaymentUrl()
    }

    return view
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    webView!!.saveState(outState)
    // The key must match the one read in onCreateView.
    outState.putString("verificationToken", verificationToken)
  }

  // region Request objects

  private class GetEntryLocationResponse(
    val url: String? = null)

  // endregion
}
