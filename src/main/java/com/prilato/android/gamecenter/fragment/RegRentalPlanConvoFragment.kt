/*
 * Loads rental membership plans from the server, shows each as a selectable card, and stores the
 * chosen plan on renterData before advancing. onCreate restores options, selection and title from
 * saved state. onCreateView binds views and either fetches plans or renders the restored ones.
 * loadMembershipPlans fills membershipOptions and calls renderPlans, which picks a card holder per
 * option type and experiment variant and wires clicks that update selectedOptionCode.
 * updateButtonState enables continue only while a selection exists, and the three state fields are
 * written back in onSaveInstanceState.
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
import java.util.Locale

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.UpdateManager
import com.prilato.android.gamecenter.activity.RegRentalConvoActivity
import com.prilato.android.gamecenter.activity.WebViewActivity
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.RibbonView

import androidx.core.view.children
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.goneIfEmpty

/**
 * Presents membership plan selection
 */
class RegRentalPlanConvoFragment : RegFragment() {

    /**
     * Plans in display order, prepaid first and free-trial after, as appended by
     * loadMembershipPlans or restored from saved state. Whether it is empty decides if
     * onCreateView fetches again.
     */
    private val membershipOptions = ArrayList<MembershipOption>()
    /**
     * Code of the tapped plan card, null until a tap. It is matched against MembershipOption.code
     * to highlight cards, to enable continue and to find the plan that continue stores.
     */
    private var selectedOptionCode: String? = null
    /**
     * Server title kept so renderPlans can show it again after recreation without another request.
     */
    private var titleText: String? = null

    /**
     * These fields are filled by bindViews in onCreateView and stay null before that, which is why
     * later code dereferences them with !!.
     */
    @BindView(layoutId = R.id.title)
    private val title: TextView? = null
    @BindView(layoutId = R.id.message)
    private val message: TextView? = null
    @BindView(layoutId = R.id.retry)
    private val retryButton: Button? = null
    @BindView(layoutId = R.id.plans)
    private val plansParent: LinearLayout? = null
    @BindView(layoutId = R.id.continue_button)
    private val continueButton: Button? = null

    companion object {
        private val LOG_TAG = RegRentalPlanConvoFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads back the three keys written in onSaveInstanceState. On first creation the bundle
        // is null, the list stays empty and onCreateView loads from the server.
        savedInstanceState?.let {
            it.getParcelableArrayList<MembershipOption>("options")?.let {
                membershipOptions.addAll(it)
            }

            selectedOptionCode = it.getString("selected")
            titleText = it.getString("titleText")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is inflated and nothing is bound.
        container ?: return null
        val view = inflater.inflate(R.layout.fragment_reg_rental_plan_convo, container, false)
        bindViews(view, this)

        // Title and message start hidden. The message appears while loading or on error, the title
        // only once renderPlans has text for it, and retry only after a failed load.
        title!!.visibility = View.GONE
        message!!.visibility = View.GONE
        retryButton!!.visibility = View.GONE
        retryButton.setOnClickListener {
            loadMembershipPlans()
        }

        // If no option has the selected code, for example while nothing is selected, the tap does
        // nothing, so advance runs only after a plan is stored.
        continueButton!!.setOnClickListener {
            membershipOptions.firstOrNull { it.code == selectedOptionCode }?.let {
                renterData?.selectedPlan = it
                advance()
            }
        }

        // Disclaimer links open in WebViewActivity titled with the terms string instead of the
        // default link handling. If the fragment has no activity nothing opens, and the lambda
        // returns true in either case.
        view.findViewById<TextView>(R.id.disclaimer).apply {
            val method = CustomLinkMovementMethod()
            method.setOnLinkClicked { url ->
                activity?.let {
                    val i = Intent(activity!!, WebViewActivity::class.java)
                    i.putExtra("title", this@RegRentalPlanConvoFragment.getString(R.string.offer_terms_and_conditions))
                    i.putExtra("url", url)
                    it.startActivity(i)
                }
                true
            }
            movementMethod = method
        }

        // Restored options render at once, and an empty list triggers a request.
        if (membershipOptions.isEmpty()) {
            loadMembershipPlans()
        } else {
            renderPlans()
        }

        // Reflects a selection restored in onCreate before any card is tapped.
        updateButtonState()
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match the ones read in onCreate.
        outState.putParcelableArrayList("options", membershipOptions)
        outState.putString("selected", selectedOptionCode)
        outState.putString("titleText", titleText)
    }

    /**
     * Showing the wait text and hiding retry first lets a retry tap clear the error state before
     * the new request goes out.
     */
    private fun loadMembershipPlans() {
        message!!.setText(R.string.please_wait)
        message.visibility = View.VISIBLE
        retryButton!!.visibility = View.GONE

        // The request carries the session token. On success the description lines, joined with a
        // blank line between them, go to the bubble only when the host is a
        // RegRentalConvoActivity.
        RequestManager.addRequest(
            RequestManager.createRequest(
                session.token,
                "api/accountRegistration/getRentalMembershipOptions",
                GetRentalMembershipOptionsResponse::class.java,
                { response ->
                    response!!.membershipDescription?.joinToString("\n\n")?.let {
                        (activity as? RegRentalConvoActivity)?.updateBubbleText(it)
                    }

                    titleText = response.title
                    message.visibility = View.GONE
                    // Prepaid options come before free-trial ones, so card indexes, and with them
                    // the per-position experiment backgrounds, follow that order. A missing list
                    // counts as empty.
                    membershipOptions.addAll(
                        (response.prepaidOptions ?: emptyList()) +
                        (response.freeTrialOptions ?: emptyList()))
                    renderPlans()
                    // Runs after renderPlans, so the label it may have set for variation B is
                    // already on renterData when the event is sent.
                    TrackerUtil.sendEvent("Registration", "Reg Start", renterData?.abTestLabel)
                },
                { error ->
                    message.visibility = View.VISIBLE
                    message.setText(R.string.unable_to_load_available_plans)
                    // Retry calls loadMembershipPlans again with the same request.
                    retryButton.visibility = View.VISIBLE
                    Log.e(LOG_TAG, "Error loading plans: $error")
                }
            )
        )
    }

    private fun renderPlans() {
        // The title is set from titleText, which may be null, and then passed to goneIfEmpty.
        title!!.setText(titleText)
        title.goneIfEmpty()

        // Variation B of this experiment switches every card to the AbTestPennies layouts and tags
        // renterData. No experiment, or any other variation, keeps the standard cards.
        val experiment = UpdateManager.findExperiment("Android -- New Cents Per Day Test")
        val ab2Enabled = experiment?.isVariation("B") ?: false
        if (ab2Enabled) {
            renterData?.abTestLabel = "CentsExp"
        }

        val parent = plansParent!!
        // Clearing first keeps a second render from duplicating cards.
        parent.removeAllViews()
        // Experiment checks come first, so a prepaid option under variation B gets
        // AbTestPenniesPrepaidViewHolder. Any MembershipOption that is neither prepaid nor
        // free-trial throws.
        membershipOptions.forEachIndexed { index, option ->
            val viewHolder = when {
                ab2Enabled && option is PrepaidMembershipOption -> AbTestPenniesPrepaidViewHolder(parent)
                ab2Enabled && option is FreeTrialMembershipOption -> AbTestPenniesTrialViewHolder(parent)
                option is PrepaidMembershipOption -> PrepaidViewHolder(parent)
                option is FreeTrialMembershipOption -> TrialViewHolder(parent)
                else -> throw RuntimeException("Unexpected type of plan: $option")
            }

            viewHolder.bind(option, index)
            // The tag carries the code that the click handler reads back from the view. isSelected
            // restores the highlight for a selection restored from saved state.
            viewHolder.itemView.tag = option.code
            viewHolder.itemView.isSelected = option.code == selectedOptionCode
            viewHolder.itemView.setOnClickListener { view ->
                val code = view.tag as String
                // Tapping a different card unselects every child of the plans container, then
                // marks the tapped card. Tapping the selected card again changes nothing, but the
                // button state is refreshed either way.
                if (code != selectedOptionCode) {
                    for (optionView in plansParent.children) {
                        optionView.isSelected = false
                    }

                    selectedOptionCode = code
                    view.isSelected = true
                }
                updateButtonState()
            }

            parent.addView(viewHolder.itemView)
        }
    }

    private fun updateButtonState() {
        continueButton!!.isEnabled = selectedOptionCode != null
    }

    /**
     * Inflates the given layout without attaching it, since renderPlans adds it to the parent,
     * then binds the annotated view fields on this holder.
     */
    private abstract class ViewHolder(parent: ViewGroup, layoutId: Int) {

        @BindView(layoutId = R.id.title)
        val title: TextView? = null
        @BindView(layoutId = R.id.price_after)
        val priceAfter: TextView? = null
        val itemView: View = parent.inflate(layoutId, false)

        init {
            bindViews(itemView, this)
        }

        abstract fun bind(option: MembershipOption, index: Int)

        /**
         * Resolved through the card's own context each time it is read.
         */
        val resources: Resources
            get() = itemView.context.resources
    }

    private abstract class AbTestPenniesViewHolder(parent: ViewGroup, layoutId: Int) : ViewHolder(parent, layoutId) {

        @BindView(layoutId = R.id.background)
        val background: ImageView? = null
        @BindView(layoutId = R.id.overlay)
        val overlay: ImageView? = null

        /**
         * Backgrounds are looked up by name from index + 1, so the first card asks for
         * abtest_pennies_plan_bg_1. getIdentifier returns 0 when no such drawable exists, and the
         * image then stays as the layout set it.
         */
        override fun bind(option: MembershipOption, index: Int) {
            // Pick a per-position background drawable, if one exists
            resources.getIdentifier(
                "abtest_pennies_plan_bg_${index + 1}", "drawable", itemView.context.packageName)
            .takeIf { it != 0 }?.let { backgroundId ->
                background!!.setImageResource(backgroundId)
            }
        }
    }

    private class TrialViewHolder(parent: ViewGroup) : ViewHolder(parent, R.layout.template_reg_plan_trial_convo) {

        @BindView(layoutId = R.id.trial_text)
        val trialText: TextView? = null

        override fun bind(option: MembershipOption, index: Int) {
            // The cast holds because renderPlans uses this holder only for
            // FreeTrialMembershipOption.
            val trialOption = option as FreeTrialMembershipOption

            // The count is passed twice, once to choose the plural form and once as the format
            // argument.
            title!!.setText(resources.getQuantityString(
                R.plurals.x_games_or_movies_out_at_a_time,
                trialOption.itemsAllowedOut,
                trialOption.itemsAllowedOut))

            trialText!!.setText(resources.getString(
                R.string.x_day_free_trial_f,
                trialOption.numberOfTrialDays))

            priceAfter!!.setText(resources.getString(
                R.string.x_per_month_after_f,
                trialOption.monthlyBillingPrice.amountWithCurrency))
        }
    }

    private class AbTestPenniesTrialViewHolder(parent: ViewGroup) : AbTestPenniesViewHolder(parent, R.layout.abtest_pennies_template_reg_plan_trial_convo) {

        override fun bind(option: MembershipOption, index: Int) {
            super.bind(option, index)
            // Same text as the standard trial card except the trial-days line, with a fixed trial
            // overlay image instead.
            val trialOption = option as FreeTrialMembershipOption

            title!!.setText(resources.getQuantityString(
                R.plurals.x_games_or_movies_out_at_a_time,
                trialOption.itemsAllowedOut,
                trialOption.itemsAllowedOut))

            priceAfter!!.setText(resources.getString(
                R.string.x_per_month_after_f,
                trialOption.monthlyBillingPrice.amountWithCurrency))

            overlay!!.setImageResource(R.drawable.abtest_pennies_trial)
        }
    }

    private class PrepaidViewHolder(parent: ViewGroup) : ViewHolder(parent, R.layout.template_reg_plan_prepaid_convo) {

        @BindView(layoutId = R.id.intro_price_duration)
        val introPriceDuration: TextView? = null
        @BindView(layoutId = R.id.ribbon_view)
        val ribbonView: RibbonView? = null
        @BindView(layoutId = R.id.dollars_per_month)
        val dollarsPerMonth: TextView? = null
        @BindView(layoutId = R.id.cents_per_month)
        val centsPerMonth: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            val prepaidOption = option as PrepaidMembershipOption
            // Months shown are the base months plus any extra discount months. For example, 3 base
            // months plus 1 gives 4, and with no discount it stays 3.
            val totalTrialMonths = prepaidOption.numberOfMonths +
                (prepaidOption.additionalDiscount?.numberOfMonths ?: 0)

            // The ribbon shows the description and is hidden when the description is null or
            // blank.
            ribbonView!!.apply {
                setText(prepaidOption.description)
                ribbonView.setGone(prepaidOption.description.isNullOrBlank())
            }

            title!!.text = resources.getQuantityString(
                R.plurals.x_games_or_movies_out_at_a_time,
                prepaidOption.itemsAllowedOut,
                prepaidOption.itemsAllowedOut)

            priceAfter!!.text = resources.getString(
                R.string.x_per_month_after_f,
                prepaidOption.normalMonthlyBillingPrice.amountWithCurrency)

            // Formatting with the US locale fixes '.' as the separator before splitting. For
            // example, 12.5 becomes "12.50", shown as "12" and ".50". With no total price the
            // dollars text is null.
            val totalPriceText = prepaidOption.totalPurchasePrice?.let {
                String.format(Locale.US, "%.02f",it.amount)
            }
            dollarsPerMonth!!.text = totalPriceText?.substringBefore(".")
            centsPerMonth!!.text = "." + totalPriceText?.substringAfter(".")

            introPriceDuration!!.text = resources.getQuantityString(
                R.plurals.for_x_months_f, totalTrialMonths, totalTrialMonths)
        }
    }

    private class AbTestPenniesPrepaidViewHolder(parent: ViewGroup) : AbTestPenniesViewHolder(parent, R.layout.abtest_pennies_template_reg_plan_prepaid_convo) {

        @BindView(layoutId = R.id.ribbon_view)
        val ribbonView: RibbonView? = null
        @BindView(layoutId = R.id.dollar_cost)
        val dollarCost: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(option: MembershipOption, index: Int) {
            super.bind(option, index)
            val prepaidOption = option as PrepaidMembershipOption
            val totalTrialMonths = prepaidOption.numberOfMonths +
                (prepaidOption.additionalDiscount?.numberOfMonths ?: 0)

            ribbonView!!.apply {
                setText(prepaidOption.description)
                ribbonView.setGone(prepaidOption.description.isNullOrBlank())
            }

            title!!.text = resources.getQuantityString(
                R.plurals.x_games_or_movies_out_at_a_time,
                prepaidOption.itemsAllowedOut,
                prepaidOption.itemsAllowedOut)

            // The plural form follows the month count, and the total price is asserted non-null
            // here.
            dollarCost!!.text = resources.getQuantityString(
                R.plurals.x_per_month_for_y_f,
                totalTrialMonths,
                prepaidOption.totalPurchasePrice!!.amountWithCurrency, totalTrialMonths)

            priceAfter!!.text = resources.getString(
                R.string.x_per_month_after_f,
                prepaidOption.normalMonthlyBillingPrice.amountWithCurrency)

            // Only one or two items out set an overlay image, and other counts keep the layout's
            // image.
            when (prepaidOption.itemsAllowedOut) {
                1 -> overlay!!.setImageResource(R.drawable.abtest_pennies_1_disc)
                2 -> overlay!!.setImageResource(R.drawable.abtest_pennies_2_disc)
            }
        }
    }

    /**
     * Response body type passed to createRequest. A missing list is handled as empty and a missing
     * description skips the bubble update.
     */
    private class GetRentalMembershipOptionsResponse {
        val title: String? = null
        val membershipDescription: Array<String>? = null
        val prepaidOptions: List<PrepaidMembershipOption>? = null
        val freeTrialOptions: List<FreeTrialMembershipOption>? = null
    }
}
