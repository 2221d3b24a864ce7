/*
 * Shows a gift certificate's details in labels and renders the certificate in a local HTML page
 * inside a WebView, which the user can print or share as text. The certificate spec comes from the
 * launching intent, from saved state, or from a network request by id. The page starts loading at
 * the same time as any request. renderCert is called both when the page finishes and when the
 * request succeeds, and it draws only once both have happened, so either order works. The spec is
 * written to instance state so that recreating the activity does not need another request.
 */
package com.prilato.android.gamecenter.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import com.google.gson.GsonBuilder

import com.crashlytics.android.Crashlytics

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertSpec
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.toBase64
import com.prilato.android.gamecenter.utility.BasicWebViewClient

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.snackbar

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The intent must carry EXTRA_GC_SPEC or EXTRA_GC_ID, or onCreate throws.
 */
class PrintGiftCertActivity : BaseActivity() {

    /**
     * Stays null until the intent, saved state or loadSpec supplies it, so every reader checks it
     * first.
     */
    private var giftCertSpec: GiftCertSpec? = null

    companion object {
        const val EXTRA_GC_ID = "giftCertId"
        const val EXTRA_GC_SPEC = "giftCertSpec"
    }

    @BindView(layoutId = R.id.code)
    private val codeLabel: TextView? = null
    @BindView(layoutId = R.id.membership_length)
    private val membershipLengthLabel: TextView? = null
    @BindView(layoutId = R.id.membership_plan)
    private val membershipPlanLabel: TextView? = null
    @BindView(layoutId = R.id.amount_price)
    private val priceLabel: TextView? = null
    @BindView(layoutId = R.id.print)
    private val printButton: Button? = null
    @BindView(layoutId = R.id.progress)
    private val progressBar: View? = null
    @BindView(layoutId = R.id.share)
    private val shareButton: Button? = null
    @BindView(layoutId = R.id.summary)
    private val summary: View? = null
    @BindView(layoutId = R.id.web_view)
    private val webView: WebView? = null

    /**
     * PrintManager printing needs API 21, so print() returns early below that level.
     */
    private val isPrintAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    /**
     * Becomes true once the HTML page reports it has finished loading, which is when renderCert
     * may call into its script.
     */
    private val isInterOpReady = AtomicBoolean()

    private val interopWebViewClient = object : BasicWebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // The flag is set before renderCert so that the call can go ahead if the spec is
            // already present.
            isInterOpReady.set(true)
            renderCert()
        }

        override fun onHandleUrl(view: WebView?, url: String?): Boolean {
            return false
        }
    }

    /**
     * On success this fills the labels, renders the page and fades the progress out. On error it
     * fades the progress out and shows the exception message, or a fallback string if there is
     * none.
     */
    private fun loadSpec(certId: Long) {
        progressBar!!.visibility = View.VISIBLE
        summary!!.visibility = View.GONE
        RequestManager += newRequest<GiftCertSpec>(
            session.token,
            "api/giftCertificate/getCertificate?id=$certId",
            { spec ->
                this.giftCertSpec = spec!!
                updateSummary()
                renderCert()
                animateProgressIndicator(false)
            },
            { e ->
                animateProgressIndicator(false)
                showErrorMessage(e?.message ?: getString(R.string.error_loading_gc_prefs))
            }
        )
    }

    @SuppressLint("NewApi")
    private fun print() {
        if (!isPrintAvailable) return
        (getSystemService(Context.PRINT_SERVICE) as? PrintManager)?.run {
            val jobName = getString(R.string.gf_gift_cert)
            print(
                jobName,
                webView!!.createPrintDocumentAdapter(jobName),
                PrintAttributes.Builder().build()
            )
        }
    }

    private fun renderCert() {
        // Whichever of page load or request success comes second does the actual rendering, and
        // the earlier call returns here.
        if (!isInterOpReady.get() || giftCertSpec == null) return
        val spec = GsonBuilder().create().toJson(giftCertSpec)
        // The page receives the certificate as base64-encoded JSON
        val specBase64 = spec.toBase64()
        // Base64 output has no quote characters, so the JSON cannot break out of the single-quoted
        // JavaScript string.
        webView!!.executeJavaScript("renderCert('$specBase64');")
    }

    private fun share() {
        // Sharing does nothing until the spec has been loaded.
        giftCertSpec?.also { gcSpec ->
            val subjectLine: String = getString(
                R.string.gc_share_template_subject_f
            )
            val shareIntent: Intent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subjectLine)
            // The HTML body and the plain-text body get the same four values, so the receiving app
            // can use either format.
            shareIntent.putExtra(Intent.EXTRA_HTML_TEXT,
                getString(
                    R.string.gc_share_template_body_hf,
                    gcSpec.senderName,
                    gcSpec.itemsAllowedOut,
                    gcSpec.numberOfMonths,
                    gcSpec.code
                )
            )
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(
                    R.string.gc_share_template_body_f,
                    gcSpec.senderName,
                    gcSpec.itemsAllowedOut,
                    gcSpec.numberOfMonths,
                    gcSpec.code
                )
            )
            try {
                val chooser = Intent.createChooser(shareIntent,
                    getString(R.string.share))
                chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(chooser)
            }
            catch (e: Exception) {
                Crashlytics.logException(e)
                showErrorMessage(getString(R.string.error_sharing))
            }
        }
    }

    private fun showErrorMessage(message: String) {
        progressBar!!.snackbar(message)
    }

    private fun updateSummary() {
        // With a null spec the summary is hidden and the labels keep their layout values.
        summary!!.setVisible(giftCertSpec != null)
        giftCertSpec?.also {
            codeLabel!!.text = it.code
            // The count is passed twice: once to pick the plural form and once as the format
            // argument. For example, 1 picks the singular form and 3 the plural form.
            membershipPlanLabel!!.text = resources.getQuantityString(
                R.plurals.x_month_gc_f,
                it.numberOfMonths,
                it.numberOfMonths
            )
            membershipLengthLabel!!.text = resources.getQuantityString(R.plurals
                .x_games_or_movies_out_at_a_time,
                it.itemsAllowedOut,
                it.itemsAllowedOut)
            priceLabel!!.text = getString(R.string.gift_certificate_price_f,
                it.price!!.amount)
        }
    }

    /**
     * Fades run only when the visibility actually changes. For example, show=false while the bar
     * is already GONE does nothing.
     */
    fun animateProgressIndicator(show: Boolean) {
        if (show && progressBar!!.visibility != View.VISIBLE) {
            progressBar.runAnimation(R.anim.fade_in, { it.visibility = View.VISIBLE })
        } else if (!show && progressBar!!.visibility == View.VISIBLE) {
            progressBar.runAnimation(R.anim.fade_out, null, { it.visibility = View.GONE })
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_gift_cert)
        bindViews(this)
        // An intent extra takes precedence over a spec from saved state.
        giftCertSpec = intent.getParcelableExtra<GiftCertSpec>(EXTRA_GC_SPEC) ?:
            savedInstanceState?.getParcelable(EXTRA_GC_SPEC)
        progressBar!!.visibility = View.GONE
        updateSummary()
        // A request is made only when no spec was found. A missing id falls back to -1 and ends in
        // the exception.
        giftCertSpec ?: run {
            (intent?.getLongExtra(EXTRA_GC_ID, -1L) ?: -1L).also { giftCertId ->
                if (giftCertId == -1L)
                    throw RuntimeException("No certificate id provided")
                else
                    loadSpec(giftCertId)
            }
        }
        printButton!!.setOnClickListener { print() }
        shareButton!!.setOnClickListener { share() }
        webView!!.run {
            webViewClient = interopWebViewClient
            settings.run {
                // JavaScript must be enabled for renderCert's call into the page.
                javaScriptEnabled = true
            }
            loadUrl("file:///android_asset/html/gc_cert.html")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The spec is saved even while still null. After recreation, a non-null spec lets onCreate
        // skip loadSpec.
        outState.putParcelable(EXTRA_GC_SPEC, giftCertSpec)
    }
}
