/*
 * Reads a code from the form, posts it to api/giftCertificate/redeem, and passes a complete answer
 * (plan info plus next billing date) to GiftCertActivity's completion screen. The arguments can
 * supply the code and ask for an immediate submit. While a request is out the button is disabled
 * and the progress indicator is shown; both callbacks undo this before doing anything else.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GiftCertActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.DateTime

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.textValue

/**
 * The redeem form of GiftCertActivity: takes a gift certificate code and redeems it for the
 * signed-in member. Errors the activity can resolve (no membership) go to it; others are shown.
 */
class GiftCertRedeemFragment : BaseFragment() {

    private class RedeemRequest(val code: String)
    /**
     * Success needs both fields; if either is missing, the result counts as an unexpected error.
     */
    private class RedeemResult(val rentalStoredValueInfo: CertificatePlanOption? = null, val nextBillingDate: DateTime? = null)

    @BindView(layoutId = R.id.code)
    private var codeField: EditText? = null

    @BindView(layoutId = R.id.submit)
    private var submitButton: Button? = null

    override val analyticsPath: String?
        get() = "/GiftCertificate/Redeem"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.redeem_gift_certificate)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null)
            return null

        val rootView = inflater.inflate(R.layout.fragment_gift_cert_redeem, container, false)
        bindViews(rootView, this)

        submitButton!!.setOnClickListener { submit() }

        // The code from a link or a stored-value extra is filled in once; a recreated view keeps
        // what the user typed.
        if (savedInstanceState == null) {
            arguments?.getString(ARG_CODE)?.let { codeField!!.setText(it) }
            if (arguments?.getBoolean(ARG_AUTO_SUBMIT) == true)
                // The automatic submit runs after bindViews and setText, so submit reads the code
                // that was just filled in.
                submit()
        }

        return rootView
    }

    private fun submit() {
        val code = codeField!!.textValue().trim()
        // Only an empty or blank code is refused here; anything else goes to the server to judge.
        if (code.isEmpty()) {
            codeField!!.requestFocus()
            showErrorMessage(R.string.please_enter_gift_cert_code)
            return
        }

        codeField!!.hideSoftKeyboard()
        // Disabling the button stops a second tap from sending the same code again while the first
        // request is out.
        submitButton!!.isEnabled = false
        toggleProgressIndicator(true)

        RequestManager.addRequest(newRequest<RedeemResult>(
                session.token,
                "api/giftCertificate/redeem",
                RedeemRequest(code),
                { result: RedeemResult? ->
                    toggleProgressIndicator(false)
                    submitButton?.isEnabled = true
                    val info = result?.rentalStoredValueInfo
                    val nextBillingDate = result?.nextBillingDate
                    if (info != null && nextBillingDate != null)
                        (activity as? GiftCertActivity)?.showCompleteFragment(info, nextBillingDate)
                    else
                        showErrorMessage(R.string.error_unexpected)
                },
                { error: APIError? ->
                    toggleProgressIndicator(false)
                    submitButton?.isEnabled = true
                    // The activity handles the error first; the fragment shows the message itself
                    // only when the activity returns false or is not a GiftCertActivity.
                    if ((activity as? GiftCertActivity)?.handleRedemptionError(error) != true)
                        showErrorMessage(error?.message ?: getString(R.string.error_unexpected))
                }))
    }

    companion object {
        /**
         * Argument keys read in onCreateView: the code to fill in and whether to submit it at
         * once.
         */
        const val ARG_CODE = "code"
        const val ARG_AUTO_SUBMIT = "autoSubmit"
    }
}
