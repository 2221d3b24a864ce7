/*
 * Shows the confirmation screen after a gift certificate purchase: text views are filled from the
 * two parcelable arguments, and the certificate is drawn in a WebView loaded from a bundled HTML
 * page. Once that page finishes loading, the client sets a ready flag and calls renderCert, which
 * turns the spec into JSON, Base64-encodes it and passes it to the page's renderCert script. Print
 * sends the same WebView to the system print service, and share offers the certificate details as
 * HTML and as plain text through a chooser. Both arguments must be present, or the lazy getters
 * throw.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.BuyGiftCertActivity
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertSpec
import com.prilato.android.gamecenter.kext.toBase64
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import com.prilato.android.gamecenter.kext.enabledIf
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.fromHtml
import java.util.concurrent.atomic.AtomicBoolean

class BuyGiftCertSummaryFragment : BaseFragment() {
    companion object {
        const val ARG_GC_SPEC = "gcSpec"
        const val ARG_PAYMENT_INFO = "paymentInfo"
    }

    /**
     * WebView.createPrintDocumentAdapter needs API 21 (Lollipop), so print() returns early below
     * it and the print button passes this flag to enabledIf.
     */
    private val isPrintAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    /**
     * Shared between the WebView client callback and renderCert; it stays false until the page has
     * loaded, so earlier renderCert calls do nothing.
     */
    private val isInterOpReady = AtomicBoolean()

    override val analyticsPath: String?
        get() = "/BuyGiftCert/Summary"

    private val webViewClient = object : BasicWebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // The flag must be set before calling renderCert, or renderCert's guard would return
            // at once and the certificate would never be drawn.
            isInterOpReady.set(true)
            renderCert()
        }

        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            return false
        }
    }

    // region Helpers
    @SuppressLint("NewApi")
    private fun print() {
        if (!isPrintAvailable) {
            return
        }

        // The safe cast yields null if the service is missing or of another type, and activity is
        // null when the fragment is detached; either way nothing is printed.
        val printManager = activity?.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        printManager?.let {
            val jobName = getString(R.string.gf_gift_cert)
            // The adapter prints whatever the WebView currently shows, which is the certificate
            // drawn by renderCert.
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            // No media size, resolution or margins are set here.
            val printAttributes = PrintAttributes.Builder().build()
            it.print(jobName, printAdapter, printAttributes)
        }
    }

    private val giftCertSpec: GiftCertSpec by lazy {
        // Read on first access; the !! throws if the arguments or this entry are missing.
        arguments?.getParcelable<GiftCertSpec>(ARG_GC_SPEC)!!
    }

    private val paymentInfo: BuyGiftCertActivity.PaymentInfo by lazy {
        arguments?.getParcelable<BuyGiftCertActivity.PaymentInfo>(ARG_PAYMENT_INFO)!!
    }

    override fun setsTitle() = false

    private fun share() {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gc_share_template_subject_f))
            // Both templates take the same four values in the same order: sender name, items
            // allowed out, months and code.
            putExtra(Intent.EXTRA_HTML_TEXT, getString(R.string.gc_share_template_body_hf,
                    giftCertSpec.senderName,
                    giftCertSpec.itemsAllowedOut,
                    giftCertSpec.numberOfMonths,
                    giftCertSpec.code))
            putExtra(Intent.EXTRA_TEXT, getString(R.string.gc_share_template_body_f,
                    giftCertSpec.senderName,
                    giftCertSpec.itemsAllowedOut,
                    giftCertSpec.numberOfMonths,
                    giftCertSpec.code))
        }

        try {
            val chooseIntent = Intent.createChooser(shareIntent, getString(R.string.share)).apply {
                // Assigning flags replaces any flags the chooser intent already had.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(chooseIntent)
        }
        catch (e: Exception) {
            Crashlytics.logException(e)
            showErrorMessage(R.string.error_sharing)
        }
    }
    // endregion

    // region Views
    private lateinit var webView: WebView
    // endregion

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container, nothing is inflated and the fragment has no view.
        container ?: return null
        val root = inflater.inflate(R.layout.fragment_buy_gift_cert_summary, container, false)

        // region Setup Cert
        webView = root.findViewById<WebView>(R.id.webview)
        webView.visibility = View.GONE
        webView.webViewClient = webViewClient
        // JavaScript must be on for executeJavaScript to call the page's renderCert function.
        webView.settings.javaScriptEnabled = true
        // Loading this page leads to onPageFinished, which triggers the first renderCert.
        webView.loadUrl("file:///android_asset/html/gc_cert.html")
        // endregion

        // region Purchase Complete
        root.findViewById<TextView>(R.id.purchase_complete).text = getString(R.string.your_purchase_is_complete).fromHtml()
        // endregion

        // region Actions
        root.findViewById<View>(R.id.done).setOnClickListener {
            activity?.finish()
        }

        root.findViewById<Button>(R.id.print).run {
            setOnClickListener {
                print()
            }

            enabledIf(isPrintAvailable)
        }

        root.findViewById<Button>(R.id.share).setOnClickListener {
            share()
        }
        // endregion

        // region Information
        resources.apply {
            root.findViewById<TextView>(R.id.confirm_number).text = getString(R.string.confirmation_number, giftCertSpec.id).fromHtml()
            root.findViewById<TextView>(R.id.charged_to).text = getString(R.string.charged_to_hf, paymentInfo.creditCardType, paymentInfo.maskedCreditCardNumber).fromHtml()
            // The count picks the plural form and also fills the number, so 1 month and 6 months
            // use different strings.
            root.findViewById<TextView>(R.id.membership_plan).text = getQuantityString(R.plurals.x_month_gc_f, giftCertSpec.numberOfMonths, giftCertSpec.numberOfMonths)
            root.findViewById<TextView>(R.id.membership_length).text = getQuantityString(R.plurals.x_games_or_movies_out_at_a_time, giftCertSpec.itemsAllowedOut, giftCertSpec.itemsAllowedOut)
            // The !! on price, tax and totalPrice throws if any of them is null.
            root.findViewById<TextView>(R.id.amount_price).text = getString(R.string.gift_certificate_price_f, giftCertSpec.price!!.amount)
            root.findViewById<TextView>(R.id.amount_tax).text = getString(R.string.tax_f, paymentInfo.tax!!.amount)
            root.findViewById<TextView>(R.id.amount_total).text = getString(R.string.total_f, paymentInfo.totalPrice!!.amount)
            root.findViewById<TextView>(R.id.code).text = giftCertSpec.code
        }
        // endregion

        return root
    }

    // region Certificate
    fun renderCert() {
        // The page script is only callable once the page has finished loading
        if (!isInterOpReady.get()) return

        // A Gson with default settings is built on each call and serializes the fields of
        // GiftCertSpec.
        GsonBuilder().create().let { gson ->
            val gcJson = gson.toJson(giftCertSpec)
            // Base64 keeps the JSON's quotes and backslashes from breaking the single-quoted
            // string literal in the script call.
            val encodedGcSpec = gcJson.toBase64()
            webView.executeJavaScript("renderCert('$encodedGcSpec');")
        }
    }
    // endregion
}
