/*
 * Fills the renter registration summary screen with the member options kept by the registration
 * activity. onCreateView inflates the layout, binds the annotated views and then writes addresses,
 * billing date, price, plan details and card text into them. The type of the selected plan decides
 * the charge label and charge text. A certificate plan also fills the two certificate rows, which
 * stay visible only when a certificate option exists. The options are read once, while the view is
 * built, so they must be in place before that.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.`object`.ExistingPlanOption
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.kext.multilineString

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.resourcesOrNull
import com.prilato.android.gamecenter.kext.setGone

class RegRenterSummaryFragment : RegFragment() {
    @BindView
    private var disclaimer: TextView? = null

    @BindView
    private var shippingAddress: TextView? = null

    @BindView
    private var billingAddress: TextView? = null

    @BindView
    private var nextBillingDate: TextView? = null

    @BindView
    private var pricePerMonth: TextView? = null

    @BindView
    private var gcPlan: TextView? = null

    @BindView
    private var gcPlanLength: TextView? = null

    @BindView
    private var planType: TextView? = null

    @BindView
    private var charged: TextView? = null

    @BindView
    private var chargedToLabel: TextView? = null

    @BindView
    private var chargedTo: TextView? = null

    @BindView
    private var continueButton: Button? = null

    /**
     * With a null container nothing is inflated and the method returns null. regOptions is cast to
     * MemberOptions, so any other options type throws ClassCastException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        container?.let { bindViews(it.inflate(R.layout.fragment_reg_renter_summary, false), this) }?.let {
            (regOptions as RegActivity.MemberOptions).let { opts ->
                val certPlanOption = opts.certPlanOption

                // setGone is passed isReactivation, so the disclaimer's visibility follows whether
                // this is a reactivation.
                disclaimer!!.setGone(opts.isReactivation)

                // A null address leaves the text null, which a TextView shows as empty.
                shippingAddress!!.text = opts.shippingAddress?.multilineString()

                billingAddress!!.text = opts.billingAddress?.multilineString(false)

                // The M/d/yyyy pattern does not zero-pad single-digit months or days.
                nextBillingDate!!.text = opts.nextBillingDate?.toString("M/d/yyyy")

                // purchasedPlan is required here; a null value throws before any plan text is set.
                pricePerMonth!!.text = getString(
                    R.string.price_until_cancel_f,
                    opts.purchasedPlan!!.monthlyCost
                )

                (gcPlan!!.parent as View).setGone(certPlanOption == null)
                (gcPlanLength!!.parent as View).setGone(certPlanOption == null)

                // With no selected plan, planType, charged and chargedToLabel keep whatever the
                // layout gives them.
                opts.selectedPlan?.let { plan ->
                    planType!!.text = resourcesOrNull
                        ?.getQuantityString(
                            R.plurals.x_games_or_movies_out_at_a_time,
                            plan.itemsAllowedOut,
                            plan.itemsAllowedOut
                        )
                    // Each known plan type sets the label and charge text; an unknown type clears
                    // only the charge text.
                    when (plan) {
                        is FreeTrialMembershipOption -> {
                            chargedToLabel!!.setText(
                                R.string.saved_card
                            )
                            // numberOfTrialDays fills the free-trial format string.
                            charged!!.text = resources.getString(
                                R.string.free_x_day_trial_f, plan.numberOfTrialDays
                            )
                        }
                        is PrepaidMembershipOption -> {
                            chargedToLabel!!.setText(
                                R.string.charged_to
                            )
                            // A discount name, when present, replaces the computed text; otherwise
                            // numberOfMonths both picks the plural form and fills it, so 3 months
                            // gives the plural wording with 3 and the total price.
                            charged!!.text = plan.additionalDiscount?.name
                                ?: resources.getQuantityString(
                                    R.plurals.x_months_for_y_f,
                                    plan.numberOfMonths,
                                    plan.numberOfMonths,
                                    plan.totalPurchasePrice?.amountWithCurrency
                                )
                        }
                        is ExistingPlanOption -> {
                            chargedToLabel!!.setText(
                                R.string.charged_to
                            )
                            // prepaidMonths is used both as the plural quantity and as the
                            // formatted number.
                            charged!!.text = resources.getQuantityString(
                                R.plurals.free_for_first_x_months_f,
                                opts.prepaidMonths,
                                opts.prepaidMonths
                            )
                        }
                        is CertificatePlanOption -> {
                            // These values come from opts.certPlanOption, not from the matched
                            // plan, and the !! throws if that option is null even though the plan
                            // is a CertificatePlanOption.
                            gcPlan?.text = resources.getQuantityString(
                                R.plurals.x_titles_out_at_a_time,
                                certPlanOption!!.itemsAllowedOut,
                                certPlanOption.itemsAllowedOut
                            )
                            gcPlanLength?.text = resources.getQuantityString(
                                R.plurals.x_months_f,
                                certPlanOption.numberOfMonths,
                                certPlanOption.numberOfMonths
                            )
                            chargedToLabel!!.setText(
                                R.string.charged_to
                            )
                            charged!!.text = resources.getQuantityString(
                                R.plurals.free_for_first_x_months_f,
                                opts.prepaidMonths,
                                opts.prepaidMonths
                            )

                        }
                        else -> charged!!.text = null
                    }
                }

                // Card type codes 0 to 3 pick a card-name string and any other code falls back to
                // R.string.other. For example, code 2 formats charged_to_f with R.string.mc and
                // lastFourNumbers.
                opts.paymentAccount?.let { paymentAccount ->
                    chargedTo!!.text = getString(R.string.charged_to_f, getString(when (paymentAccount.cardType) {
                            0 -> R.string.amex
                            1 -> R.string.discover
                            2 -> R.string.mc
                            3 -> R.string.visa

                            else -> R.string.other
                        }), paymentAccount.lastFourNumbers)
                }

                // advance() is inherited from RegFragment.
                continueButton!!.setOnClickListener { advance() }

                // The inflated and filled root view is the method's result.
                it
            }
        }
}
