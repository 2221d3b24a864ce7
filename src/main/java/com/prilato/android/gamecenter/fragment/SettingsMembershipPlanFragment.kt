/*
 * Shows the account's rental membership plan, any pending plan change, and the plans it can move
 * to, and lets the user change plan, cancel a pending change or reactivate. onCreate restores a
 * cached AccountSummary, and onCreateView binds the views, wires the buttons and calls updateView.
 * It fetches a fresh summary only when none was restored. Each successful fetch stores the summary
 * in accountSummary and calls updateView again, which rebuilds every section and the plan option
 * views from it. Choosing an option leads to showConfirmationOptions and then submitChange, and
 * every successful change request ends in a reload.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.activity.RegReacActivity
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.AccountSummary
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.hasPermissions
import androidx.core.view.children
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.resourcesOrNull
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.toast

/**
 * Displays membership plan details and allows users to change their plan.
 */
public class SettingsMembershipPlanFragment : BaseFragment() {
    // Views are injected by layout id when the layout is bound.
    @field:BindView(layoutId = R.id.cancel_pending_change_button)
    private val cancelPendingChangeButton: Button? = null

    @field:BindView(layoutId = R.id.change_membership_button)
    private val changeMembershipButton: Button? = null

    @field:BindView(layoutId = R.id.confirm_billing_date)
    private val confirmBillingDate: TextView? = null

    @field:BindView(layoutId = R.id.confirm_cancel)
    private val confirmCancel: TextView? = null

    @field:BindView(layoutId = R.id.confirm_change_section)
    private val confirmChangeSection: View? = null

    @field:BindView(layoutId = R.id.confirm_monthly_price)
    private val confirmMonthlyPrice: TextView? = null

    @field:BindView(layoutId = R.id.confirm_ok)
    private val confirmOk: TextView? = null

    @field:BindView(layoutId = R.id.confirm_title)
    private val confirmTitle: TextView? = null

    @field:BindView(layoutId = R.id.membership_detail_section)
    private val detailSection: View? = null

    @field:BindView(layoutId = R.id.membership_start_date)
    private val membershipStartDate: TextView? = null

    @field:BindView(layoutId = R.id.next_billing_date)
    private val nextBillingPeriodStart: TextView? = null

    @field:BindView(layoutId = R.id.page_container)
    private val pageContainer: View? = null

    @field:BindView(layoutId = R.id.pending_disclaimer)
    private val pendingDisclaimer: TextView? = null

    @field:BindView(layoutId = R.id.pending_plan_section)
    private val pendingPlanSection: View? = null

    @field:BindView(layoutId = R.id.pending_plan_title)
    private val pendingPlanTitle: TextView? = null

    @field:BindView(layoutId = R.id.pending_price_per_month)
    private val pendingPricePerMonth: TextView? = null

    @field:BindView(layoutId = R.id.pending_section_title)
    private val pendingSectionTitle: TextView? = null

    @field:BindView(layoutId = R.id.plan_container)
    private val planContainer: ViewGroup? = null

    @field:BindView(layoutId = R.id.plan_description_title)
    private val planTitle: TextView? = null

    @field:BindView(layoutId = R.id.price_per_month)
    private val pricePerMonth: TextView? = null

    @field:BindView(layoutId = R.id.primary_shipping_center)
    private val primaryShippingCenter: TextView? = null

    @field:BindView(layoutId = R.id.reactivate_button)
    private val reactivateButton: View? = null

    /**
     * Last summary received or restored, or null before the first load. inflatePlan,
     * showConfirmationOptions and updateView all compare plans against its currentPlan.
     * onSaveInstanceState writes it out so a recreated fragment can skip the network call.
     */
    private var accountSummary: AccountSummary? = null

    /**
     * Cancels the change operation (either downgrade or upgrade).
     */
    private fun cancelChange() {
        // Returns the screen to its collapsed state. Options hidden one by one in
        // showConfirmationOptions stay hidden inside the container until showMembershipOptions
        // makes them all visible again.
        changeMembershipButton!!.setVisibility(View.VISIBLE)
        confirmChangeSection!!.setVisibility(View.GONE)
        planContainer!!.setVisibility(View.GONE)
    }

    private fun cancelPendingDowngrade() {
        // Wired to the cancel-pending button, which updateView labels for either a pending upgrade
        // or a pending downgrade. The request sends no body, and a success reloads the summary so
        // the pending section disappears.
        toggleProgressIndicator(true)
        RequestManager.addRequest(RequestManager.createRequest(session.token, "api/account/cancelDowngrade", Void::class.java, null, {
            toggleProgressIndicator(false)
            toast(R.string.cancel_downgrade_success)

            // The callback can arrive after the host activity has begun finishing, so the reload
            // only runs while the activity is still alive.
            val activity = getActivity()
            if (activity != null && !activity.isFinishing()) {
                loadSummaryDetails()
            }
        }, {
            // No reload happens on failure, so the current view and its pending section stay as
            // they were.
            animateProgressIndicator(false)
            val errorMessage: String = it?.message ?: getString(R.string.error_unknown)
            showErrorMessage(errorMessage)
        }))
    }

    /**
     * Inflates a plan template and binds it to the UI.
     *
     * @param plan the plan to use to bind the template.
     *
     * @return the new view instance, or `null` if the view could not be created.
     */
    private fun inflatePlan(parent: ViewGroup, plan: RentalPlanInfo): View? {
        // Without an attached activity there are no resources to format text with. A null result
        // makes updateView simply skip adding this option.
        val resources = getActivity()?.getResources()
        if (resources == null) {
            return null
        }

        val planView = parent.inflate(R.layout.template_settings_membership_plan_option)
        val planTitle = planView.findViewById<TextView>(R.id.plan_title_text)
        val planPricePerMonth = planView.findViewById<TextView>(R.id.plan_price_per_month)
        val changeActionText = planView.findViewById<TextView>(R.id.change_plan_action_text)

        // The count serves both as the plural selector and as the format argument, so 1 and 3 pick
        // different plural forms.
        planTitle!!.setText(resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time, plan.itemsAllowedOut, plan.itemsAllowedOut));
        // Formats the cost to two decimals with a leading dollar sign, so 9.5 becomes "$9.50".
        val formattedPrice = String.format("$%.02f", plan.monthlyCost);
        planPricePerMonth!!.setText(resources.getString(R.string.x_per_month_after_f, formattedPrice));
        // An equal item count counts as an upgrade, and a missing current plan counts as 0, which
        // makes every option an upgrade. For a current plan of 2 items, a 1-item plan reads as a
        // downgrade and a 2-item plan as an upgrade.
        val isUpgrade = plan.itemsAllowedOut >= (accountSummary?.currentPlan?.itemsAllowedOut ?: 0);
        changeActionText!!.setText(if (isUpgrade) R.string.upgrade_to else R.string.downgrade_to);

        // Passes the tapped view along so the confirmation step can hide every other option.
        planView.setOnClickListener {
            showConfirmationOptions(it, plan)
        };

        return planView;
    }

    /**
     * Loads new account summary details.
     */
    private fun loadSummaryDetails() {
        // The whole page stays hidden until a success arrives. On failure it is never shown again,
        // and only the error message appears.
        toggleProgressIndicator(true)
        pageContainer!!.setVisibility(View.GONE)

        // Captured once, so the permission check in the callback uses the same session whose token
        // made the request.
        val currentSession = session
        RequestManager.addRequest(RequestManager.createRequest(currentSession.token,
                                                               "api/account/getSummaryDetails",
                                                               AccountSummary::class.java,
                                                               {
                                                                   animateProgressIndicator(false)
                                                                   pageContainer.setVisibility(View.VISIBLE)

                                                                   // The success handler expects a body and would throw
                                                                   // on a null result.
                                                                   val summary = it!!
                                                                   // When the server allows reactivation but the
                                                                   // session lacks the matching permission, the primary
                                                                   // account is copied with that permission appended
                                                                   // and pushed through partialUpdate. This happens
                                                                   // before updateView, so the session reflects the
                                                                   // server.
                                                                   if (summary.canReactivate
                                                                           && !currentSession.hasPermissions("ReactivateRentalMembership")) {
                                                                       val account = SessionManager.primary.account!!
                                                                       SessionManager.partialUpdate(Account(account, permissions = SessionManager.primary.permissions.toList() + "ReactivateRentalMembership"))
                                                                   }

                                                                   accountSummary = summary
                                                                   updateView()
                                                               },
                                                               {
                                                                   animateProgressIndicator(false)
                                                                   val errorMessage: String = it?.message ?: getString(R.string.error_unexpected)
                                                                   showErrorMessage(errorMessage)
                                                               })
        )
    }

    /**
     * Shows the confirmation options.
     */
    private fun showConfirmationOptions(view: View, plan: RentalPlanInfo) {
        // The billing-date line is set to null, which clears it, when the summary has no next
        // billing date.
        confirmChangeSection!!.setVisibility(View.VISIBLE)
        val monthlyPrice = String.format("$%.02f", plan.monthlyCost)
        confirmMonthlyPrice!!.setText(getString(R.string.new_monthly_price_f, monthlyPrice))
        confirmBillingDate!!.setText(accountSummary?.nextBillingDate?.let {
            getString(R.string.next_billing_date_f, it.toString(DATE_FORMAT))
        })

        // Uses the same upgrade rule as inflatePlan, so the option label and the confirmation
        // title agree.
        val isUpgrade = plan.itemsAllowedOut >= (accountSummary?.currentPlan?.itemsAllowedOut ?: 0)
        confirmTitle!!.setText(if (isUpgrade) R.string.confirm_upgrade else R.string.confirm_downgrade)

        // Compares by reference, so only the tapped option stays visible while the others are
        // hidden.
        for (option in planContainer!!.children) {
            option.setVisible(option == view)
        }

        // Replaces any earlier listener, so OK always submits the plan most recently tapped.
        confirmOk!!.setOnClickListener {
            submitChange(plan.id)
        }
    }

    /**
     * Displays available membership options.
     */
    private fun showMembershipOptions() {
        // Undoes the filtering done by showConfirmationOptions by showing every option again
        // before revealing the container.
        changeMembershipButton!!.setVisibility(View.GONE)
        confirmChangeSection!!.setVisibility(View.GONE)

        for (option in planContainer!!.children) {
            option.setVisibility(View.VISIBLE)
        }

        planContainer.setVisibility(View.VISIBLE)
    }

    /**
     * Submits a membership change.
     */
    private fun submitChange(planId: Long) {
        toggleProgressIndicator(true)
        // Sends ChangeRentalPlanRequest with its default continueOnNonPermittedItems flag. On
        // success the reload replaces accountSummary and rebuilds the options. On failure the
        // error is shown and the choice is collapsed with cancelChange.
        RequestManager.addRequest(RequestManager.createRequest(session.token, "api/account/changeRentalPlan", Void::class.java,
                                                               ChangeRentalPlanRequest(planId), {
            toggleProgressIndicator(false)
            val activity = getActivity()
            if (activity != null && !activity.isFinishing()) {
                loadSummaryDetails()
            }
        }, {
            animateProgressIndicator(false)
            showErrorMessage(it?.message ?: getString(R.string.error_unknown))
            cancelChange()
        }))
    }

    /**
     * Refreshes the display to match the current account summary.
     *
     * @return `false` if the screen was closed in favor of the attract screen, or `true` if not.
     */
    private fun updateView(): Boolean {
        // Every section starts hidden, so each call begins from a blank screen and only sections
        // backed by data reappear.
        val summary = accountSummary
        detailSection!!.setVisibility(View.GONE)
        reactivateButton!!.setVisibility(View.GONE)
        pendingPlanSection!!.setVisibility(View.GONE)
        planTitle!!.setVisibility(View.GONE)
        pricePerMonth!!.setVisibility(View.GONE)
        planContainer!!.setVisibility(View.GONE)
        confirmChangeSection!!.setVisibility(View.GONE)
        changeMembershipButton!!.setVisibility(View.GONE)

        // Accounts that should register instead are sent to AttractActivity and this screen is
        // closed. Returning false tells onCreateView not to start a fetch.
        if (summary?.promoteRegistration == true || session.hasPermissions("RegisterForNewRentalMembership")) {
            getActivity()?.finish()

            getActivity()?.let {
                it.startActivity(Intent(getActivity()!!, AttractActivity::class.java))
            }

            return false
        }

        // With no summary yet, everything stays hidden and onCreateView goes on to load one.
        if (summary == null) {
            return true
        }

        // Shown only when at least one option exists and nothing is pending. One downgrade, no
        // upgrades and no pending plan shows it, and adding a pending plan hides it.
        changeMembershipButton.setVisible((!summary.upgradePlans.isEmpty() || !summary.downgradePlans.isEmpty()) && summary.pendingRentalPlan == null)

        // If a current plan is also present, the block below overwrites this title text.
        if (summary.canReactivate) {
            reactivateButton.setVisibility(View.VISIBLE)
            planTitle.setText(R.string.no_active_plan)
        }

        // The same upgrade rule picks the section title, the cancel label and the disclaimer, so
        // all three agree.
        summary.pendingRentalPlan?.let {
            val isUpgrade = it.itemsAllowedOut >= (summary.currentPlan?.itemsAllowedOut ?: 0)

            pendingPlanSection.setVisibility(View.VISIBLE)
            pendingSectionTitle!!.setText(if (isUpgrade) R.string.pending_upgrade else R.string.pending_downgrade)
            cancelPendingChangeButton!!.setText(if (isUpgrade) R.string.cancel_upgrade else R.string.cancel_downgrade)
            pendingDisclaimer!!.setText(if (isUpgrade) R.string.pending_upgrade_disclaimer else R.string.pending_downgrade_disclaimer)

            val resources: Resources? = resourcesOrNull
            pendingPlanTitle!!.setText(resources?.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time, it.itemsAllowedOut, it.itemsAllowedOut))

            // Passes the raw monthlyCost to the resource format, unlike the "$%.02f" string built
            // in inflatePlan.
            pendingPricePerMonth!!.setText(getString(R.string.x_per_month_f, it.monthlyCost))
        }

        // Each optional field maps to null text when it is absent, which clears that line instead
        // of leaving stale content.
        summary.currentPlan?.let {
            detailSection.setVisibility(View.VISIBLE)

            val resources = resourcesOrNull
            planTitle.setText(resources?.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time, it.itemsAllowedOut, it.itemsAllowedOut))
            pricePerMonth.setText(getString(R.string.x_per_month_f, it.monthlyCost))
            membershipStartDate!!.setText(summary.startDate?.let { getString(R.string.membership_start_date_s, it.toString(DATE_FORMAT)) })
            nextBillingPeriodStart!!.setText(summary.nextBillingDate?.let { getString(R.string.next_billing_period_s, it.toString(DATE_FORMAT)) })
            primaryShippingCenter!!.setText(summary.primaryShippingCenter?.let { getString(R.string.primary_shipping_center_s, it) })
        }

        // Rebuilt on every call: upgrade options first, then downgrades, from the stored summary.
        planContainer.removeAllViews()

        accountSummary?.upgradePlans?.forEach {
            val planView = inflatePlan(planContainer, it)
            planView?.let {
                planContainer.addView(it)
            }
        }

        accountSummary?.downgradePlans?.forEach {
            val planView = inflatePlan(planContainer, it)
            planView?.let {
                planContainer.addView(it)
            }
        }

        planTitle.goneIfEmpty()
        pricePerMonth.goneIfEmpty()
        // The list stays hidden until the change button calls showMembershipOptions.
        planContainer.setVisibility(View.GONE)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored summary lets onCreateView render immediately without a network call.
        accountSummary = savedInstanceState?.getParcelable<AccountSummary>("accountSummary")
        setTitle(R.string.membership_plan)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container nothing is inflated or bound, so no listeners are set and no load
        // starts.
        if (container == null) {
            return null
        }

        val view = inflater.inflate(R.layout.fragment_settings_membership_plan, container, false)
        // Must run before any view field is touched, because every access below unwraps with !!.
        bindViews(view, this)
        changeMembershipButton!!.setOnClickListener {
            showMembershipOptions()
        }
        cancelPendingChangeButton!!.setOnClickListener {
            cancelPendingDowngrade()
        }
        // Opens RegReacActivity and then closes the current activity.
        reactivateButton!!.setOnClickListener {
            getActivity()?.let {
                it.startActivity(Intent(getActivity()!!, RegReacActivity::class.java))
            }

            getActivity()?.finish()
        }
        confirmCancel!!.setOnClickListener {
            cancelChange()
        }

        // False means the activity is already closing for the registration flow, so no fetch is
        // started.
        if (!updateView()) {
            return view
        }

        if (accountSummary == null) {
            loadSummaryDetails()
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same key onCreate reads back, and may be null if no load ever finished.
        outState.put("accountSummary", accountSummary)
    }

    /**
     * A request to change an account's rental plan.
     */
    private class ChangeRentalPlanRequest(val rentalPlanId: Long, val continueOnNonPermittedItems: Boolean = true)

    companion object {
        /**
         * Pattern with the full month name, an unpadded day and a four-digit year. It is applied
         * with toString to the summary's start and billing dates.
         */
        private const val DATE_FORMAT = "MMMM d, yyyy"
    }
}
