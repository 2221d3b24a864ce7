/*
 * Lets the user pick a rental membership plan, either for a new registration or for reactivating
 * an account, and writes the choice into registrationInfo before calling advance(). onCreate
 * restores the plan lists and existing-plan state from saved state. onCreateView then binds views,
 * wires the terms link and the reactivation continue button, and calls loadOptions only when both
 * plan lists are empty. loadOptions picks an endpoint by the ReactivateRentalMembership permission
 * and fills the shared fields in its callbacks. updateView redraws the screen from those fields,
 * and onSaveInstanceState writes the same keys that onCreate reads.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PriceInfo
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.clearThenAdd
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.resourcesOrNull
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.setVisible

/**
 * The fragment is its own link listener, so taps on links in the terms text arrive in
 * onLinkClicked.
 */
@Suppress("ProtectedInFinal", "FunctionName", "PrivatePropertyName")
class RegistrationPlanFragment : RegistrationFragment(), CustomLinkMovementMethod.OnLinkClickedListener {

    companion object {
        /**
         * Pattern passed to DateTime.toString for the expiration date: two-digit month and day,
         * four-digit year.
         */
        private const val DATE_FORMAT = "MM/dd/yyyy"
    }

    /**
     * The BindView fields are filled by bindViews in onCreateView and stay null until then, so
     * updateView can only run after binding.
     */
    @BindView(layoutId = R.id.no_plans)
    private var noPlansMessage: TextView? = null

    @BindView(layoutId = R.id.plans)
    private var plansParent: LinearLayout? = null

    /**
     * updateView shows at most one of the reactivation and registration sections.
     */
    @BindView(layoutId = R.id.reac_section)
    private var reacSection: View? = null

    @BindView(layoutId = R.id.reg_section)
    private var regSection: View? = null

    @BindView(layoutId = R.id.reac_message)
    private var reacMessage: TextView? = null

    @BindView(layoutId = R.id.reac_plan_name)
    private var reacPlanName: TextView? = null

    @BindView(layoutId = R.id.reac_price_per_month)
    private var reacPricePerMonth: TextView? = null

    @BindView(layoutId = R.id.reac_next_billing_date)
    private var reacNextBillDate: TextView? = null

    /**
     * A non-null value switches updateView into reactivation mode. It is set only from the
     * reactivation response or from saved state.
     */
    private var existingPlan: RentalPlanInfo? = null
    // months of existing service time
    private var moest: Int = 0
    /**
     * When this is null, the reactivation message and the next billing date show an empty string.
     */
    private var moestExpiration: DateTime? = null

    /**
     * Response of the reactivation endpoint. loadOptions reads its title, prepaid options, month
     * count, expiration and existing plan.
     */
    private class GetRentalMembershipOptionsReacResponse {
        var title: String? = null
            private set
        var subtitle: String? = null
            private set
        var description: String? = null
            private set
        var freeTrialOptions: List<FreeTrialMembershipOption>? = null
            private set
        var prepaidOptions: List<PrepaidMembershipOption>? = null
            private set
        var existingServiceTimeIsSelected = false
            private set
        var hasOnlyOneOption = false
            private set
        var notPermitted = false
            private set
        var monthsOfExistingServiceTime = 0
            private set
        var monthsOfExistingServiceTimeExpiration: DateTime? = null
            private set
        var existingServiceTimePlan: RentalPlanInfo? = null
            private set
        var autoSelectExistingServiceTime = false
            private set
        var requestSucceeded = false
            private set
        var succeeded = false
            private set
    }

    /**
     * Response of the registration endpoint. loadOptions reads its free trial and prepaid option
     * lists.
     */
    private class GetRentalMembershipOptionsResponse {
        var bulletinMessage: Bulletin? = null
            private set
        var title: String? = null
            private set
        var subtitle: String? = null
            private set
        var description: String? = null
            private set
        var prepaidOptions: List<PrepaidMembershipOption>? = null
            private set
        var freeTrialOptions: List<FreeTrialMembershipOption>? = null
            private set
        var promoCode: String? = null
            private set
        var requestSucceeded = false
            private set
    }

    /**
     * The same permission check also chooses the endpoint in loadOptions and the text of the
     * no-plans message.
     */
    override val analyticsPath: String?
        get() {
            return if (session.hasPermissions("ReactivateRentalMembership"))
                "/Reactivation/SelectPlan" else "/Registration/SelectPlan"
        }

    /**
     * Both lists survive recreation through saved state. If either is non-empty, onCreateView
     * skips the network request.
     */
    private val trialPlans = ArrayList<FreeTrialMembershipOption>()
    private val prepaidPlans = ArrayList<PrepaidMembershipOption>()

    /**
     * True when the loaded lists came back empty or the request failed. updateView uses it to
     * choose between the no-plans message and the registration section.
     */
    private var noPlans: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset before the restore below, so a fresh instance starts with plans assumed available.
        noPlans = false

        // Without saved state the lists stay empty, so onCreateView will fetch the options.
        if (savedInstanceState == null) return

        // The keys must match onSaveInstanceState. A missing entry leaves the list empty.
        savedInstanceState.getParcelableArrayList<FreeTrialMembershipOption>("trial")?.let { trialPlans += it }
        savedInstanceState.getParcelableArrayList<PrepaidMembershipOption>("prepaid")?.let { prepaidPlans += it }

        noPlans = savedInstanceState.getBoolean("noPlansAvailable")
        existingPlan = savedInstanceState.getParcelable("existingPlan")
        moest = savedInstanceState.getInt("moest")
        moestExpiration = savedInstanceState.getParcelable("moestExpiration")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is inflated and nothing is bound.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.fragment_registration_plan, container, false)

        // Must come before any use of the bound fields; the noPlansMessage!! below depends on it.
        bindViews(view, this)

        val termsOfUse = view.findViewById<TextView>(R.id.terms_of_use)
        termsOfUse.movementMethod = CustomLinkMovementMethod().apply {
            onLinkClickedListener = this@RegistrationPlanFragment
        }

        // Continues with the existing plan: it builds a prepaid option that is all zeros and nulls
        // except a PriceInfo from existingPlan.monthlyCost, and flags hasExistingServiceTime.
        // existingPlan must be non-null when this is tapped.
        view.findViewById<Button>(R.id.reac_continue).setOnClickListener {
            registrationInfo?.apply {
                membershipOption = PrepaidMembershipOption(
                        0, null, 0, 0, PriceInfo(this@RegistrationPlanFragment.existingPlan!!.monthlyCost), null, null,
                        0, false, false, false, null)
                existingPlan = this@RegistrationPlanFragment.existingPlan
                hasExistingServiceTime = true
            }

            advance()
        }

        // Text depends on the permission. The message starts hidden, and updateView decides
        // whether it shows.
        noPlansMessage!!.apply {
            setText(if (session.hasPermissions("ReactivateRentalMembership"))
                R.string.no_plans_available_reac
            else
                R.string.no_plans_currently_available)

            visibility = View.GONE
        }

        // A restored, non-empty list avoids a new request. Lists saved empty, for example after a
        // failed load, trigger a reload.
        if (trialPlans.isEmpty() && prepaidPlans.isEmpty()) {
            loadOptions()
        }

        // Draws the current state right away. The request callbacks call updateView again when
        // data arrives.
        updateView()

        return view
    }

    private fun loadOptions() {
        // Reactivation and registration use different endpoints and response types.
        if (session.hasPermissions("ReactivateRentalMembership")) {
            RequestManager.addRequest(
                    newRequest<GetRentalMembershipOptionsReacResponse>(
                            session.token,
                            "api/AccountReactivation/GetRentalMembershipOptions",
                            { response: GetRentalMembershipOptionsReacResponse? ->
                                trialPlans.clear()
                                // Both lists are cleared, but only prepaidPlans is refilled in the
                                // reactivation flow.
                                prepaidPlans.clear()

                                response!!.prepaidOptions?.let { prepaidPlans += it }

                                val title = response.title

                                // The response title is handed to the host, if one is attached.
                                registrationHost?.customPlanTitle = title

                                // Here noPlans depends on prepaid options alone, since trial
                                // options are not loaded in this branch.
                                noPlans = prepaidPlans.isEmpty()
                                // These three fields are stored only on success. A non-null
                                // existingServiceTimePlan makes updateView show the reactivation
                                // section instead of the plan list.
                                moest = response.monthsOfExistingServiceTime
                                moestExpiration = response.monthsOfExistingServiceTimeExpiration
                                existingPlan = response.existingServiceTimePlan

                                TrackerUtil.sendEvent("Reactivation", "React Start")

                                updateView()
                            },
                            { error: APIError? ->

                                showErrorMessage(error?.message
                                        ?: getString(R.string.registration_error_try_later))

                                // On failure, the server message is shown if present, otherwise a
                                // generic retry text. The screen then falls back to the no-plans
                                // state.
                                noPlans = true

                                updateView()
                            }))
        } else {
            RequestManager.addRequest(
                    newRequest<GetRentalMembershipOptionsResponse>(
                            session.token,
                            "api/AccountRegistration/GetRentalMembershipOptions",
                            { response: GetRentalMembershipOptionsResponse? ->
                                if (response?.freeTrialOptions != null)
                                    // clearThenAdd replaces the list's contents. A null list in
                                    // the response leaves the previous contents in place.
                                    trialPlans.clearThenAdd(response.freeTrialOptions!!)

                                if (response?.prepaidOptions != null)
                                    prepaidPlans.clearThenAdd(response.prepaidOptions!!)

                                // Registration has no plans only when both trial and prepaid lists
                                // are empty.
                                noPlans = trialPlans.isEmpty() && prepaidPlans.isEmpty()

                                TrackerUtil.sendEvent("Registration", "Reg Start", "DefaultReg")

                                // isFinishing == false is false when activity is null, so the
                                // redraw is skipped both when detached and while finishing.
                                if(activity?.isFinishing == false)
                                    updateView()
                            },
                            { error: APIError? ->

                                showErrorMessage(error?.message
                                        ?: getString(R.string.registration_error_try_later))

                                // Same fallback as the reactivation error path: show a message,
                                // then mark no plans.
                                noPlans = true

                                updateView()
                            }))
        }
    }

    /**
     * Builds one plan row from the template. Only the two subclasses below fill the price texts;
     * any other option type gets only the titles line.
     */
    private fun newPlanView(parent: ViewGroup, plan: MembershipOption): View {
        val view = parent.inflate(R.layout.template_registration_plan)

        val titlesOutAtATime = view.findViewById<TextView>(R.id.titles_out_at_a_time)
        val pricePerMonth = view.findViewById<TextView>(R.id.price_per_month)
        val priceAfter = view.findViewById<TextView>(R.id.price_after)
        val saveAmount = view.findViewById<TextView>(R.id.save_amount)

        // The quantity picks the plural form, e.g. itemsAllowedOut 1 versus 3. When
        // resourcesOrNull is null the text becomes null.
        titlesOutAtATime.text = resourcesOrNull?.getQuantityString(
                R.plurals.x_titles_out_at_a_time,
                plan.itemsAllowedOut, plan.itemsAllowedOut)

        when (plan) {
            is FreeTrialMembershipOption -> {
                // A trial row shows the trial length and the monthly price charged afterwards,
                // with no savings line.
                pricePerMonth.text = getString(R.string.free_x_day_trial_f, plan.numberOfTrialDays)

                priceAfter.text = getString(R.string.x_per_month_after_f, plan.monthlyBillingPrice.amountWithCurrency)

                saveAmount.visibility = View.GONE
            }
            is PrepaidMembershipOption -> {
                priceAfter.text = getString(R.string.x_per_month_after_f, plan.normalMonthlyBillingPrice.amountWithCurrency)

                // The savings line appears only for a non-empty description.
                if (plan.description?.isNotEmpty() == true) {
                    saveAmount.text = plan.description
                    saveAmount.visibility = View.VISIBLE
                } else saveAmount.visibility = View.GONE

                // A discount name wins over the computed text. Otherwise, e.g. numberOfMonths 6
                // selects the plural form for 6 and fills in the month count and the total price.
                pricePerMonth.text = plan.additionalDiscount?.name ?:
                        resourcesOrNull?.getQuantityString(R.plurals.x_months_for_y_f, plan.numberOfMonths,
                                plan.numberOfMonths, plan.totalPurchasePrice?.amountWithCurrency)
            }
        }

        // moest and moestExpiration are read when the row is tapped, not when it is built, so the
        // row uses whatever values are current then.
        view.setOnClickListener {
            registrationInfo?.apply {
                membershipOption = plan
                monthsOfExistingServiceTime = moest
                monthsOfExistingServiceTimeExpiration = moestExpiration
            }

            advance()
        }

        return view
    }

    /**
     * Rebuilds everything on each call: it empties the plan list, hides all three areas, then
     * reveals the one matching the current state.
     */
    private fun updateView() {
        plansParent!!.apply {
            removeAllViews()

            noPlansMessage!!.visibility = View.GONE
            regSection!!.visibility = View.GONE
            reacSection!!.visibility = View.GONE

            // Reactivation mode shows only the existing plan, never the option list.
            if (existingPlan != null) {
                reacSection!!.visibility = View.VISIBLE

                val expirationString = moestExpiration?.toString(DATE_FORMAT) ?: ""

                // The plural form is chosen by moest. The arguments are the month count, the plan
                // name and the formatted expiration.
                reacMessage!!.text = this@RegistrationPlanFragment.resourcesOrNull?.getQuantityString(
                        R.plurals.you_have_x_month_remaining_credit, moest, moest,
                        existingPlan!!.name, expirationString)

                reacPlanName!!.text = existingPlan!!.description
                reacPricePerMonth!!.text = this@RegistrationPlanFragment.getString(R.string.amount_per_month_f, existingPlan!!.monthlyCost)

                reacNextBillDate!!.text = expirationString
            } else {
                // Prepaid options are listed first and trial options after them, each in list
                // order.
                val options = ArrayList<MembershipOption>(prepaidPlans)
                options.addAll(trialPlans)

                options.forEach { addView(newPlanView(this, it)) }

                // noPlans decides between the no-plans message and the registration section.
                noPlansMessage.setVisible(noPlans)
                regSection.setGone(noPlans)
            }
        }
    }

    /**
     * Only the "tou" link is handled: it opens GfDocActivity with docId 1 and returns true. Any
     * other url returns false.
     */
    override fun onLinkClicked(url: String): Boolean {
        return when (url) {
            "tou" -> {
                activity?.apply {
                    startActivity(Intent(activity!!, GfDocActivity::class.java).putExtra("docId", 1))
                }

                true
            }
            else -> false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The keys must match those read in onCreate. Saving existingPlan keeps reactivation mode
        // after recreation.
        outState.apply {
            putParcelableArrayList("trial", trialPlans)
            putParcelableArrayList("prepaid", prepaidPlans)
            putBoolean("noPlansAvailable", noPlans)
            putInt("moest", moest)
            putParcelable("moestExpiration", moestExpiration)
            putParcelable("existingPlan", existingPlan)
        }
    }
}
