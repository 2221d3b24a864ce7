/*
 * Last reactivation step: shows the reactivated plan, its monthly price and next billing date, and
 * both addresses from the host's registration info. When a "rsvi" argument is present, the gift
 * certificate rows show its description and length; without it their parent rows are hidden.
 * Continue calls advance(), which does nothing outside a RegistrationHost.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.RentalStoredValueInfo
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.multilineString
import com.prilato.android.gamecenter.kext.setGone

/**
 * The last step of a reactivation: the plan the server reactivated, its price and next billing
 * date, the addresses, and the gift certificate that paid for it, if any (argument "rsvi").
 * Continue ends the registration.
 */
class RegistrationReacConfirmationFragment : RegistrationFragment() {

    override val analyticsPath: String?
        get() = "/Reactivation/Confirmation"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        container ?: return null

        val view = inflater.inflate(R.layout.fragment_reg_renter_summary, container, false)
        val info = registrationInfo
        // Null when the reactivation was not paid with a gift certificate.
        val rsvi = arguments?.getParcelable<RentalStoredValueInfo>("rsvi")

        // The renewal disclaimer is for new members only.
        view.findViewById<View>(R.id.disclaimer).setGone(true)
        view.findViewById<TextView>(R.id.shipping_address).text = info?.shippingAddress?.multilineString()
        // multilineString is called with false here, unlike the shipping address.
        view.findViewById<TextView>(R.id.billing_address).text = info?.billingAddress?.multilineString(false)
        // Month and day are shown without leading zeros, with a four-digit year.
        view.findViewById<TextView>(R.id.next_billing_date).text = info?.nextBillDate?.toString("M/d/yyyy")
        // Without a reactivated plan, the plan and price views keep their layout text.
        info?.reacedPlan?.let {
            view.findViewById<TextView>(R.id.plan_type).text = it.description
            view.findViewById<TextView>(R.id.price_per_month).text = getString(R.string.price_until_cancel_f, it.monthlyCost)
        }

        val gcPlan = view.findViewById<TextView>(R.id.gc_plan)
        val gcPlanLength = view.findViewById<TextView>(R.id.gc_plan_length)
        (gcPlan.parent as View).setGone(rsvi == null)
        (gcPlanLength.parent as View).setGone(rsvi == null)
        rsvi?.let {
            gcPlan.text = getString(R.string.youve_redeemed_a_cert_for_html, it.description, it.numberOfMonths).fromHtml()
            // The plural form is picked from numberOfMonths, so 1 and 3 months use different
            // strings, and the count fills the text.
            gcPlanLength.text = resources.getQuantityString(R.plurals.x_months_f, it.numberOfMonths, it.numberOfMonths)
        }

        view.findViewById<View>(R.id.continue_button).setOnClickListener { advance() }

        return view
    }
}
