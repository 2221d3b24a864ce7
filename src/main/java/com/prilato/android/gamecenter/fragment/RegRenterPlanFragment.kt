/*
 * Shows a registration step in which the user picks a rental membership option and, on continue,
 * stores the chosen option in the activity's member options and calls advance(). onCreateView
 * either requests the options from the server or, after an Icepick restore, redraws them from
 * saved state; a gift-certificate option already present in memberOptions skips the request. Each
 * path fills titleText, detailText, displayDisclaimer and membershipOptions, logs a start event
 * and then calls renderPlans, which builds one row per option and keeps selectedOptionIx in step
 * with the selected row. Reactivation and new registration use different endpoints and response
 * shapes, and a "Cents" A/B test swaps prepaid and trial rows for alternate layouts.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.activity.RegRenterActivity
import com.prilato.android.gamecenter.activity.WebViewActivity
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.`object`.ExistingPlanOption
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.RibbonView
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.getStringOrNull
import com.prilato.android.gamecenter.kext.resourcesOrNull
import androidx.core.view.children
import androidx.core.view.plusAssign
import icepick.Icepick
import icepick.State
import java.util.Locale

class RegRenterPlanFragment: RegFragment() {
    @BindView
    private val title: TextView? = null
    @BindView
    private val detail: TextView? = null
    @BindView
    private val message: TextView? = null
    @BindView(layoutId = R.id.retry)
    private val retryButton: Button? = null

    @BindView(layoutId = R.id.plans)
    private val plansParent: LinearLayout? = null

    @BindView(layoutId = R.id.disclaimer)
    private val disclaimerText: TextView? = null
    @BindView
    private val continueButton: Button? = null

    @State
    private var titleText: String? = null
    @State
    private var detailText: String? = null
    /**
     * Index into membershipOptions of the selected row; -1 means nothing is selected, and the
     * continue button stays disabled.
     */
    @State
    private var selectedOptionIx = -1

    /**
     * Filled only by appending in the fetch callbacks and in initCertOption, so list positions are
     * the row indexes stored in view tags and in selectedOptionIx.
     */
    @State
    private val membershipOptions = arrayListOf<MembershipOption>()
    /**
     * Cleared when an existing service-time plan or a certificate is shown, which hides the
     * disclaimer text in renderPlans.
     */
    @State
    private var displayDisclaimer = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restoring here, before onCreateView runs, is what lets the
            // membershipOptions.isEmpty() check there choose renderPlans over a fresh request.
            Icepick.restoreInstanceState(this, savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without a container no view is built, and the fragment returns null.
        container ?: return null
        val root = container.inflate(R.layout.fragment_reg_renter_plan)
        bindViews(root, this)

        // Every status view starts hidden; the fetch callbacks and renderPlans decide which ones
        // to show.
        title!!.visibility = View.GONE
        detail!!.visibility = View.GONE
        message!!.visibility = View.GONE
        retryButton!!.visibility = View.GONE
        retryButton.setOnClickListener { fetchAvailablePlans() }

        continueButton!!.setOnClickListener {
            // getOrNull makes a click with no selection (index -1) do nothing, instead of
            // throwing.
            membershipOptions.getOrNull(selectedOptionIx)?.let {
                memberOptions.selectedPlan = it
                advance()
            }
        }

        disclaimerText!!.setGone()
        // Links in the disclaimer open WebViewActivity with the tapped url and the offer-terms
        // title as extras.
        disclaimerText.movementMethod = CustomLinkMovementMethod().apply {
            setOnLinkClicked { url ->
                activity?.startActivity(
                        Intent(activity!!, WebViewActivity::class.java).apply {
                            putExtra("title", getStringOrNull(
                                    R.string.offer_terms_and_conditions))
                            putExtra("url", url)
                        })
                true
            }
        }

        // An empty list means nothing was restored, so the options are requested; a restored list
        // is drawn as it is.
        if (membershipOptions.isEmpty()) {
            fetchAvailablePlans()
        } else {
            renderPlans()
        }

        // After a restore, selectedOptionIx may already be 0 or more, so the button can come back
        // enabled at once.
        updateButtonState()

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Icepick.saveInstanceState(this, outState)
    }

    private fun updateButtonState() {
        continueButton!!.isEnabled = selectedOptionIx >= 0
    }

    private fun fetchAvailablePlans() {
        // A certificate option already chosen earlier in the flow needs no network request and is
        // shown as the only plan.
        if (memberOptions.certPlanOption != null) {
            initCertOption()
            return
        }

        // Retry calls back into this method, so the wait message is shown and the retry button
        // hidden again before each new request.
        message!!.setText(R.string.please_wait)
        message.visibility = View.VISIBLE
        retryButton!!.visibility = View.GONE
        if (memberOptions.isReactivation) {
            fetchReacOptions()
        } else {
            fetchRegOptions()
        }
    }

    private fun fetchReacOptions() {
        RequestManager += newRequest<ReacGetRentalMembershipOptionsResponse>(
                session.token,
                "api/accountReactivation/getRentalMembershipOptions",
                { response ->
                    message!!.visibility = View.GONE
                    // Selection and texts are reset before the lists are appended, so stale values
                    // from an earlier load are not shown.
                    selectedOptionIx = -1
                    titleText = null
                    detailText = null
                    // Prepaid options are appended first and the existing plan after them, so the
                    // existing plan's row is always last.
                    membershipOptions += response!!.prepaidOptions ?: emptyList()

                    response!!.existingServiceTimePlan?.let { existingPlan ->
                        membershipOptions += existingPlan
                        titleText = getStringOrNull(R.string.welcome_back)
                        // The plural form is chosen by the month count, which is also the first
                        // format argument, followed by the plan name and the expiry date. With
                        // DATE_FORMAT, month and day have no leading zeros, and a missing expiry
                        // date becomes an empty string.
                        detailText = resourcesOrNull?.getQuantityString(
                                R.plurals.you_have_x_month_remaining_credit,
                                response!!.monthsOfExistingServiceTime,
                                response!!.monthsOfExistingServiceTime, existingPlan.name,
                                response!!.monthsOfExistingServiceTimeExpiration
                                        ?.toString(DATE_FORMAT) ?: ""
                        )
                        // A returning member with remaining credit gets no disclaimer.
                        displayDisclaimer = false
                    }

                    // The start event is logged once the options arrive, and before the rows are
                    // drawn.
                    trackRegStart()

                    renderPlans()
                },
                { e ->
                    message!!.visibility = View.VISIBLE
                    // On failure the error text and the retry button are shown together; the
                    // request is repeated only when the user taps retry.
                    message.setText(R.string.unable_to_load_available_plans)
                    retryButton!!.visibility = View.VISIBLE
                    Log.e(LOG_TAG, "Error loading plans: $e")
                }
        )
    }

    private fun fetchRegOptions() {
        RequestManager += newRequest<RegGetRentalMembershipOptionsResponse>(
                session.token,
                "api/accountRegistration/getRentalMembershipOptions",
                { response ->
                    message!!.setGone()
                    selectedOptionIx = -1
                    // Registration takes its title from the server, and detailText stays null, so
                    // goneIfEmpty hides the detail view.
                    titleText = response!!.title
                    // Prepaid options come before free-trial options, and a null list from the
                    // response counts as empty.
                    membershipOptions += (response.prepaidOptions ?: emptyList()) +
                            (response.freeTrialOptions ?: emptyList())

                    // The paragraphs are joined with blank lines, so ["A", "B"] becomes "A\n\nB".
                    // The text goes to the bubble only when the host is a RegRenterActivity.
                    val description = response.membershipDescription?.let { paragraphs ->
                        paragraphs.joinToString("\n\n")
                    }
                    if (description != null) {
                        (activity as? RegRenterActivity)?.updateBubbleText(description)
                    }

                    trackRegStart()

                    renderPlans()
                },
                { e ->
                    message!!.visibility = View.VISIBLE
                    message.setText(R.string.unable_to_load_available_plans)
                    retryButton!!.visibility = View.VISIBLE
                    Log.e(LOG_TAG, "Error loading plans: $e")
                }
        )
    }

    /**
     * Casts regOptions on each access; this throws if the activity's options are not a
     * MemberOptions.
     */
    private val memberOptions: RegActivity.MemberOptions
        get() = this.regOptions as RegActivity.MemberOptions

    private fun initCertOption() {
        // Callers reach this only after fetchAvailablePlans has checked certPlanOption for null,
        // which makes the !! hold.
        val certPlanOption = memberOptions.certPlanOption!!
        selectedOptionIx = -1
        titleText = resourcesOrNull?.getString(R.string.redeem_gift_certificate)
        // The plural form is chosen by itemsAllowedOut, with the month count and then the item
        // count as arguments; a fragment detached from resources leaves the text null.
        detailText = resourcesOrNull?.getQuantityString(
                R.plurals.congrats_redeem_text_f, certPlanOption.itemsAllowedOut,
                certPlanOption.numberOfMonths, certPlanOption.itemsAllowedOut)
        displayDisclaimer = false
        membershipOptions += certPlanOption

        // The certificate's month count is copied into the shared member options for the steps
        // that follow.
        memberOptions.prepaidMonths = certPlanOption.numberOfMonths

        trackRegStart()

        renderPlans()
    }

    private fun renderPlans() {
        // Title and detail are hidden whenever their text is null or empty.
        title!!.text = titleText
        title.goneIfEmpty()
        detail!!.text = detailText
        detail.goneIfEmpty()
        disclaimerText!!.setGone(!displayDisclaimer)

        val abTestOptions = memberOptions as? RegActivity.AbTestOptions
        // Without AbTestOptions, or with any other test name, this is false and the standard
        // layouts are used.
        val isCentsTest = abTestOptions?.testName == "Cents"
        
        // Each call rebuilds every row from scratch, so it can be called again after a restore or
        // a reload without duplicating views.
        plansParent!!.removeAllViews()
        membershipOptions.forEachIndexed { i, option ->
            val vh = when {
                isCentsTest && option is PrepaidMembershipOption ->
                    AbTestPenniesPrepaidViewHolder(plansParent)
                isCentsTest && option is FreeTrialMembershipOption ->
                    AbTestPenniesTrialViewHolder(plansParent)
                option is PrepaidMembershipOption -> PrepaidViewHolder(plansParent)
                option is FreeTrialMembershipOption -> TrialViewHolder(plansParent)
                option is ExistingPlanOption -> ExistingViewHolder(plansParent)
                option is CertificatePlanOption -> CertificateViewHolder(plansParent)
                else -> throw RuntimeException("Unexpected type of plan: $option")
            }
            vh.bind(option, i)
            // The tag carries the row's list index, so the click listener can find its option
            // without capturing i.
            vh.itemView.tag = i
            // After a restore, this marks the saved selection again.
            vh.itemView.isSelected = i == selectedOptionIx
            vh.itemView.setOnClickListener {
                // A missing or non-Int tag gives -1, which clears the selection and disables
                // continue.
                val optionIx = it.tag as? Int ?: -1
                if (optionIx != selectedOptionIx) {
                    // Selection is single-choice: every row is cleared before the tapped one is
                    // marked.
                    for (child in plansParent.children) {
                        child.isSelected = false
                    }
                    selectedOptionIx = optionIx
                    it.isSelected = true
                }
                // Runs even when the same row is tapped again, keeping the button state in line
                // with selectedOptionIx.
                updateButtonState()
            }
            plansParent += vh.itemView
        }
    }

    private fun trackRegStart() {
        if (memberOptions.isReactivation) {
            TrackerUtil.sendEvent("Reactivation", "React Start")
        } else {
            // The registration event carries the A/B test label when the options are
            // AbTestOptions, and null otherwise.
            TrackerUtil.sendEvent("Registration", "Reg Start",
                                  (regOptions as? RegActivity.AbTestOptions)?.testEventLabel)
        }
    }

    @Suppress("unused")
    private class ReacGetRentalMembershipOptionsResponse {
        val title: String? = null
        val prepaidOptions: List<PrepaidMembershipOption>? = null
        val existingServiceTimePlan: ExistingPlanOption? = null
        /**
         * Used as the plural quantity and format argument for the remaining-credit text; it is 0
         * unless the response supplies a value.
         */
        val monthsOfExistingServiceTime = 0
        val monthsOfExistingServiceTimeExpiration: DateTime? = null
    }

    @Suppress("unused")
    private class RegGetRentalMembershipOptionsResponse {
        val title: String? = null
        val prepaidOptions: List<PrepaidMembershipOption>? = null
        val freeTrialOptions: List<FreeTrialMembershipOption>? = null
        /**
         * Each array element is one paragraph of the membership description.
         */
        val membershipDescription: Array<String>? = null
    }

    /**
     * Inflates the given row layout into the parent without attaching it and binds the annotated
     * fields; renderPlans adds itemView to the parent itself.
     */
    private abstract class ViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int) {
        @BindView(layoutId = R.id.title)
        val title: TextView? = null

        val itemView: View get() = _itemView
        private val _itemView = parent.inflate(layoutId)


        /**
         * Runs after _itemView is initialized, because initializers and init blocks run top to
         * bottom.
         */
        init {
            bindViews(itemView, this)
        }

        abstract fun bind(option: MembershipOption, index: Int)

        /**
         * Resolved from the row's own context on each access, so the holders need no reference to
         * the fragment.
         */
        val resources: Resources get() = itemView.context.resources
    }

    private class PrepaidViewHolder(parent: ViewGroup):
            ViewHolder(parent, R.layout.template_reg_plan_prepaid_convo) {
        @BindView(layoutId = R.id.ribbon_view)
        val ribbonView: RibbonView? = null
        @BindView(layoutId = R.id.price_after)
        val priceAfter: TextView? = null
        @BindView(layoutId = R.id.dollars_per_month)
        val dollarsPerMonth: TextView? = null
        @BindView(layoutId = R.id.cents_per_month)
        val centsPerMonth: TextView? = null
        @BindView(layoutId = R.id.intro_price_duration)
        val introPriceDuration: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            option as PrepaidMembershipOption
            // Bonus months from an additional discount are added, so 3 months plus a 1-month
            // discount reads "for 4 months".
            val numberOfMonths = option.numberOfMonths + (option
                    .additionalDiscount?.numberOfMonths ?: 0)
            ribbonView!!.text = option.description
            ribbonView.setGone(option.description.isNullOrBlank())
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
            priceAfter!!.text = resources.getString(R.string.x_per_month_after_f,
                                                    option.normalMonthlyBillingPrice!!
                                                            .amountWithCurrency)
            val totalPurchase = option.totalPurchasePrice?.amount
            val strDollars = totalPurchase?.let {
                // Locale.US forces a '.' separator, which the splits below rely on: 9.5 formats as
                // "9.50", giving "9" and ".50".
                String.format(Locale.US, "%.02f", totalPurchase)
            }
            dollarsPerMonth!!.text = strDollars?.substringBefore(".")
            centsPerMonth!!.text = ".${strDollars?.substringAfter(".")}"
            introPriceDuration!!.text = resources.getQuantityString(R.plurals.for_x_months_f,
                                                                    numberOfMonths,
                                                                    numberOfMonths)
        }
    }

    private class TrialViewHolder(parent: ViewGroup): ViewHolder(parent, R.layout
            .template_reg_plan_trial_convo) {
        @BindView(layoutId = R.id.trial_text)
        val trialText: TextView? = null
        @BindView(layoutId = R.id.price_after)
        val priceAfter: TextView? = null

        override fun bind(option: MembershipOption, index: Int) {
            option as FreeTrialMembershipOption
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
            trialText!!.text = resources.getString(R.string.x_day_free_trial_f,
                                                   option.numberOfTrialDays)
            priceAfter!!.text = resources.getString(R.string.x_per_month_after_f,
                                                    option.monthlyBillingPrice!!.amountWithCurrency)
        }
    }

    private class ExistingViewHolder(parent: ViewGroup): ViewHolder(parent, R.layout
            .template_reg_plan_existing_convo) {
        @BindView(layoutId = R.id.dollars_per_month)
        val dollarsPerMonth: TextView? = null
        @BindView(layoutId = R.id.cents_per_month)
        val centsPerMonth: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            option as ExistingPlanOption
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
            val monthlyCost = option.monthlyCost
            // Same split as the prepaid row, but the cents text has no leading dot: 15.99 gives
            // "15" and "99".
            val strDollars = String.format(Locale.US, "%.02f", monthlyCost)
            dollarsPerMonth!!.text = strDollars.substringBefore(".")
            centsPerMonth!!.text = strDollars.substringAfter(".")
        }
    }

    private class CertificateViewHolder(parent: ViewGroup): ViewHolder(parent, R.layout
            .template_reg_plan_cert_convo) {

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            // A certificate row shows only the number of items allowed out; the rest of its layout
            // is static.
            option as CertificatePlanOption
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
        }
    }

    private abstract class AbTestPenniesViewHolder(parent: ViewGroup, @LayoutRes layoutId: Int):
            ViewHolder(parent, layoutId) {
        @BindView(layoutId = R.id.background)
        val background: ImageView? = null
        @BindView(layoutId = R.id.overlay)
        val overlay: ImageView? = null

        override fun bind(option: MembershipOption, index: Int) {
            // The background depends on row position: index 0 looks up "abtest_pennies_plan_bg_1",
            // index 1 looks up "..._2", and so on.
            val bgImageName = "abtest_pennies_plan_bg_${index + 1}"
            val imageResId = resources.getIdentifier(bgImageName, "drawable",
                                                     itemView.context.packageName)
            // getIdentifier returns 0 when no such drawable exists, and then the layout's own
            // background stays.
            if (imageResId != 0) {
                background!!.setImageResource(imageResId)
            }
        }
    }

    private class AbTestPenniesPrepaidViewHolder(parent: ViewGroup):
            AbTestPenniesViewHolder(parent, R.layout.abtest_pennies_template_reg_plan_prepaid_convo)
    {
        @BindView(layoutId = R.id.ribbon_view)
        val ribbonView: RibbonView? = null
        @BindView(layoutId = R.id.price_after)
        val priceAfter: TextView? = null
        @BindView(layoutId = R.id.dollar_cost)
        val dollarCost: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            // The base bind is called first to set the position-based background, before the price
            // fields are filled.
            super.bind(option, index)

            option as PrepaidMembershipOption
            val numberOfMonths = option.numberOfMonths + (option
                    .additionalDiscount?.numberOfMonths ?: 0)
            ribbonView!!.text = option.description
            ribbonView.setGone(option.description.isNullOrBlank())
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
            // The plural form follows the total month count, which is also the second format
            // argument after the total price.
            dollarCost!!.text = resources.getQuantityString(R.plurals.x_per_month_for_y_f,
                                                            numberOfMonths,
                                                            option.totalPurchasePrice!!
                                                                    .amountWithCurrency,
                                                            numberOfMonths)
            priceAfter!!.text = resources.getString(R.string.x_per_month_after_f,
                                                    option.normalMonthlyBillingPrice!!
                                                            .amountWithCurrency)

            // Only one or two items allowed out have an overlay image; any other count keeps the
            // layout's default.
            when (option.itemsAllowedOut) {
                1 -> overlay!!.setImageResource(R.drawable.abtest_pennies_1_disc)
                2 -> overlay!!.setImageResource(R.drawable.abtest_pennies_2_disc)
            }
        }

    }

    private class AbTestPenniesTrialViewHolder(parent: ViewGroup):
            AbTestPenniesViewHolder(parent, R.layout.abtest_pennies_template_reg_plan_trial_convo) {

        @BindView(layoutId = R.id.price_after)
        val priceAfter: TextView? = null

        override fun bind(option: MembershipOption, index: Int) {
            super.bind(option, index)

            option as FreeTrialMembershipOption
            title!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                                                       option.itemsAllowedOut,
                                                       option.itemsAllowedOut)
            priceAfter!!.text = resources.getString(R.string.x_per_month_after_f,
                                                    option.monthlyBillingPrice!!.amountWithCurrency)

            // Trial rows always get the same overlay, whatever their position or item count.
            overlay!!.setImageResource(R.drawable.abtest_pennies_trial)
        }

    }

    companion object {
        private val LOG_TAG = RegRenterPlanFragment::class.java.simpleName

        /**
         * Format for the existing plan's expiry date in the reactivation detail text.
         */
        private const val DATE_FORMAT = "M/d/yyyy"
    }
}
