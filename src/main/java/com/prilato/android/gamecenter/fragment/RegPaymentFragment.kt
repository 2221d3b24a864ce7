/*
 * Lets the user pick a payment method during registration. The view starts with both buttons
 * disabled, then either fetches the allowed payment types from the server or reuses types restored
 * from saved state, and enables the matching buttons. Choosing a type records it on the buyer
 * options and moves registration forward. If exactly one type is offered, it is chosen
 * automatically. The list is saved across recreation so the request is not repeated.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews

class RegPaymentFragment : RegFragment() {
    private class GetPaymentOptionsRequest(val paymentAccountTypes: IntArray = intArrayOf())
    private class GetPaymentOptionsResponse(val availablePaymentOptions: List<Int> = ArrayList())

    @BindView(layoutId = R.id.credit_card)
    private var creditCardButton: Button? = null
    @BindView(layoutId = R.id.paypal)
    private var paypalButton: Button? = null
    /**
     * Holds the allowed type codes (1 credit card, 2 PayPal). An empty list means they are not yet
     * known, which makes onCreateView request them.
     */
    private val availablePaymentTypes = ArrayList<Int>()

    private fun advance(paymentType: Int) {
        (regOptions as? RegActivity.BuyerOptions)?.paymentMethod = paymentType
        advance()
    }

    private fun initOptions() {
        toggleProgressIndicator(true)
        RequestManager.run {
            // Payment types: 1 = credit card, 2 = PayPal
            addRequest(newRequest<GetPaymentOptionsResponse>(session.token,
                    "api/checkout/getPaymentOptions",
                    GetPaymentOptionsRequest(intArrayOf(1, 2)),
                    listener = {
                        availablePaymentTypes.run {
                            // Clearing first keeps the list from gaining duplicates when it
                            // already held entries.
                            clear()
                            addAll(it!!.availablePaymentOptions)
                        }
                        creditCardButton!!.isEnabled = 1 in availablePaymentTypes
                        paypalButton!!.isEnabled = 2 in availablePaymentTypes
                        if (availablePaymentTypes.size == 1) {
                            // For example, a response of [2] enables only PayPal and advances at
                            // once with type 2.
                            advance(availablePaymentTypes.first())
                        }
                        animateProgressIndicator(false)
                    },
                    errorListener = { error: APIError? ->
                        showErrorMessage(error?.message ?: getString(R.string.registration_error_try_later))
                        animateProgressIndicator(false)
                    }))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.getIntegerArrayList("paymentTypes")?.apply {
            availablePaymentTypes.addAll(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is built and the buttons stay unbound.
        container ?: return null
        val view = inflater.inflate(R.layout.fragment_reg_payment, container, false)
        bindViews(view, this)
        creditCardButton!!.setOnClickListener { advance(1) }
        // Both buttons stay disabled until the allowed types are known, so no choice can be made
        // before the answer arrives.
        creditCardButton!!.isEnabled = false
        paypalButton!!.setOnClickListener { advance(2) }
        paypalButton!!.isEnabled = false
        // A non-empty list restored in onCreate skips the network call.
        if (availablePaymentTypes.isEmpty()) {
            initOptions()
        } else {
            creditCardButton!!.isEnabled = 1 in availablePaymentTypes
            paypalButton!!.isEnabled = 2 in availablePaymentTypes
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the key onCreate reads back.
        outState.putIntegerArrayList("paymentTypes", availablePaymentTypes)
    }
}
