/*
 * Shows a read-only summary of a registration before it is confirmed: the membership plan,
 * shipping and billing addresses and the account email. onCreateView inflates the layout, binds
 * the annotated view fields and wires edit links that ask the hosting RegistrationHost to show
 * other screens. It then calls updateView once, which passes the plan to updateMembershipPlan and
 * each address to addressToString. The confirm button calls advance().
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.RegistrationHost
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.resourcesOrNull
import com.prilato.android.gamecenter.kext.bindViews

class RegistrationConfirmationFragment : RegistrationFragment() {

    @BindView(layoutId = R.id.edit_membership_plan)
    private lateinit var editMembershipPlan: View
    @BindView(layoutId = R.id.titles_out_at_a_time)
    private lateinit var outAtOnceLabel: TextView
    @BindView(layoutId = R.id.price_after)
    private lateinit var priceAfterLabel: TextView
    @BindView(layoutId = R.id.price_per_month)
    private lateinit var pricePerMonthLabel: TextView
    @BindView(layoutId = R.id.rental_subscription_disclaimer)
    private lateinit var rentalDisclaimer: TextView
    @BindView(layoutId = R.id.save_amount)
    private lateinit var saveAmountLabel: TextView
    @BindView(layoutId = R.id.shipping_address)
    private lateinit var shippingAddress: TextView
    @BindView(layoutId = R.id.billing_address)
    private lateinit var billingAddress: TextView

    override val analyticsPath: String?
        get() {
            // Falls back to "Registration" when arguments or the key are missing; for example,
            // gaCategory "Store" gives "/Store/Confirmation".
            return "/${arguments?.getString("gaCategory") ?: "Registration"}/Confirmation"
        }

    /**
     * An existing plan takes precedence over membershipOption. With no existing plan and an option
     * that is null or neither prepaid nor free trial, no label is changed. Every other branch sets
     * the visibility of priceAfterLabel and saveAmountLabel itself.
     */
    private fun updateMembershipPlan(membershipOption: MembershipOption?, existingPlan: RentalPlanInfo?) {
        if (existingPlan != null) {
            outAtOnceLabel.text = existingPlan.description
            pricePerMonthLabel.text = getString(R.string.amount_per_month_f, existingPlan.monthlyCost)
            priceAfterLabel.visibility = View.GONE
            saveAmountLabel.visibility = View.GONE
        }
        else when (membershipOption) {
            is PrepaidMembershipOption -> {
                // If resourcesOrNull returns null, the label text becomes null and shows as empty.
                outAtOnceLabel.text = resourcesOrNull?.getQuantityString(R.plurals.x_titles_out_at_a_time, membershipOption.itemsAllowedOut, membershipOption.itemsAllowedOut)
                // The plural form is chosen by numberOfMonths, which is also the first format
                // argument; the total price is the second.
                pricePerMonthLabel.text = resourcesOrNull?.getQuantityString(R.plurals.x_months_for_y_f, membershipOption.numberOfMonths, membershipOption.numberOfMonths,
                        membershipOption.totalPurchasePrice?.amountWithCurrency)

                priceAfterLabel.text = getString(R.string.x_per_month_after_until_cancellation_f,
                        membershipOption.normalMonthlyBillingPrice.amountWithCurrency)

                // Only a positive saving is shown; zero or a negative value hides the label.
                if (membershipOption.percentageSavings > 0) {
                    saveAmountLabel.text = getString(R.string.x_percent_savings_f, membershipOption.percentageSavings)
                    saveAmountLabel.visibility = View.VISIBLE
                }
                else {
                    saveAmountLabel.visibility = View.GONE
                }

                // This runs after the months-and-price text is set, so an additional discount
                // replaces that text with the discount's name.
                membershipOption.additionalDiscount?.let { pricePerMonthLabel.text = it.name }
                priceAfterLabel.visibility = View.VISIBLE
                rentalDisclaimer.text = getString(R.string.rental_subscription_disclaimer_prepaid,
                        membershipOption.normalMonthlyBillingPrice.amountWithCurrency)
            }
            is FreeTrialMembershipOption -> {
                outAtOnceLabel.text = resourcesOrNull?.getQuantityString(R.plurals.x_titles_out_at_a_time, membershipOption.itemsAllowedOut, membershipOption.itemsAllowedOut)
                pricePerMonthLabel.text = getString(R.string.free_x_day_trial_f, membershipOption.numberOfTrialDays)

                priceAfterLabel.text = getString(R.string.x_per_month_after_until_cancellation_f, membershipOption.monthlyBillingPrice.amountWithCurrency)

                saveAmountLabel.visibility = View.GONE
                priceAfterLabel.visibility = View.VISIBLE
                rentalDisclaimer.text = getString(R.string.rental_subscription_disclaimer_free_trial,
                        membershipOption.monthlyBillingPrice.amountWithCurrency)
            }
        }
    }

    /**
     * Produces four lines: the street, then "city, state", then the postal code, then the phone
     * number.
     */
    private fun addressToString(address: Address): String {
        return address.street + "\n" +
                address.city + ", " + address.state + "\n" +
                address.postalCode + "\n" + address.phoneNumber
    }

    private fun updateView() {
        // Copied into a local so the null check below smart-casts it.
        val registrationInfo = registrationInfo

        if (registrationInfo != null) {
            updateMembershipPlan(registrationInfo.membershipOption, registrationInfo.existingPlan)

            // A null address leaves the label with the layout's own text.
            registrationInfo.shippingAddress?.let {
                shippingAddress.text = addressToString(it)
            }

            registrationInfo.billingAddress?.let {
                billingAddress.text = addressToString(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, nothing is inflated or bound, and updateView is not reached.
        if (container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.fragment_registration_confirmation, container, false)
        // Must run before editMembershipPlan gets its listener and before updateView, because both
        // use bound fields.
        bindViews(rootView, this)

        val editShippingAddress: View = rootView.findViewById(R.id.edit_shipping_address)
        val editBillingAddress: View = rootView.findViewById(R.id.edit_billing_address)
        val confirmButton: Button = rootView.findViewById(R.id.confirm)
        val emailAddressLabel: TextView = rootView.findViewById(R.id.email_address)

        emailAddressLabel.text = session.account?.emailAddress
        // Both address links request the same screen index. If the activity is not a
        // RegistrationHost, the tap does nothing.
        editShippingAddress.setOnClickListener { (activity as? RegistrationHost)?.showScreen(5) }
        editBillingAddress.setOnClickListener { (activity as? RegistrationHost)?.showScreen(5) }
        editMembershipPlan.setOnClickListener { (activity as? RegistrationHost)?.showScreen(3) }
        confirmButton.setOnClickListener { advance() }

        updateView()

        return rootView
    }
}
