/*
 * Lets the user pick a gift certificate plan, enter recipient and sender details, and send that
 * specification to the server. Purchase options are fetched once through RequestManager and kept
 * in saved state. Their distinct itemsAllowedOut counts fill the spinner, and the options with the
 * chosen count become length radio buttons. The choice lives in two indices, selectedCountIdx and
 * selectedLengthIdx, which selectedPlan maps back to one option. Submitting needs a matching plan
 * and valid fields, then posts the spec and hands the returned token to the hosting activity.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.BuyGiftCertActivity
import com.prilato.android.gamecenter.activity.WebViewActivity
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertPurchaseOption
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertSpec
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.checkedRadioButtonIndex
import com.prilato.android.gamecenter.utility.FormValidator
import androidx.core.view.get
import androidx.core.view.plusAssign
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.dpToPx
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue


class BuyGiftCertSelectFragment : BaseFragment() {

    @BindView(layoutId = R.id.membership_plan)
    private var planSpinner: Spinner? = null

    @BindView(layoutId = R.id.length_container)
    private var lengthRadioGroup: RadioGroup? = null

    @BindView(layoutId = R.id.message_to)
    private var messageToField: EditText? = null

    @BindView(layoutId = R.id.email)
    private var emailField: EditText? = null

    @BindView(layoutId = R.id.message_from)
    private var messageFromField: EditText? = null

    @BindView(layoutId = R.id.message_content)
    private var messageContentField: EditText? = null

    @BindView(layoutId = R.id.submit)
    private var submitButton: Button? = null

    /**
     * Replaced in onCreateView, so the validators always point at the views of the current layout;
     * onPause and onResume only start and stop its monitoring.
     */
    private var formValidator = FormValidator()

    override fun setsTitle(): Boolean {
        return false
    }

    /**
     * Every purchase option from the server, appended either from the saved bundle or from the
     * getOptions response.
     */
    private val options = ArrayList<GiftCertPurchaseOption>()

    /**
     * Set once options are present; onCreateView then redraws instead of fetching again, and
     * refreshView does nothing until it is true.
     */
    private var optionsLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The key is read with !!, relying on onSaveInstanceState having stored it; restoring
            // here, before onCreateView, lets the view be rebuilt without a request.
            options += it.getParcelableArrayList<GiftCertPurchaseOption>("options")!!
            optionsLoaded = it.getBoolean("loaded")
            selectedCountIdx = it.getInt("selectedCount")
            selectedLengthIdx = it.getInt("selectedLength")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container no view is inflated and bindViews is not run, so the bound fields stay
        // null.
        container ?: return null
        val view = inflater.inflate(R.layout.fragment_buy_gift_cert_select, container, false)
        bindViews(view, this)

        // Stores the position of the checked button among the group's children, or -1 when no view
        // matches checkedId; checking the third button gives 2.
        lengthRadioGroup!!.setOnCheckedChangeListener { group, checkedId ->
            selectedLengthIdx = group.findViewById<View>(checkedId)?.let {
                group.indexOfChild(it)
            } ?: -1
        }

        // The adapter must be set before refreshView or planAdapter runs, because both cast the
        // spinner's adapter to PlanAdapter.
        planSpinner!!.adapter = PlanAdapter(activity!!)
        planSpinner!!.onItemSelectedListener = countChangedListener

        formValidator = FormValidator()
        formValidator.newMinLengthValidator(
                view = messageToField!!,
                messageResId = R.string.please_enter_recipient_name,
                minLength = 1
        )
        // The e-mail address is optional; an empty field is accepted
        formValidator.newRegexValidator(
                view = emailField!!,
                messageResId = R.string.please_provide_email,
                pattern = "(" + Config.startup.validationPatterns.emailAddress + ")?"
        )
        formValidator.newMinLengthValidator(
                view = messageFromField!!,
                messageResId = R.string.please_enter_sender_name,
                minLength = 1
        )

        // Opens the bundled terms page from the app's assets in WebViewActivity.
        view.findViewById<TextView>(R.id.terms_of_service).setOnClickListener {
            activity?.startActivity(
                    Intent(activity!!, WebViewActivity::class.java).apply {
                        putExtra("url", "file:///android_asset/html/gc_terms.html")
                    }
            )
        }

        submitButton!!.setOnClickListener{ validateAndSubmit() }

        // After a recreate with restored options, only the views are rebuilt from the saved
        // indices.
        if (!optionsLoaded) {
            loadOptions()
        } else {
            refreshView()
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    /**
     * Indices are saved with the options, so the same count and length can be re-selected by
     * position after a recreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelableArrayList("options", options)
        outState.putBoolean("loaded", optionsLoaded)
        outState.putInt("selectedCount", selectedCountIdx)
        outState.putInt("selectedLength", selectedLengthIdx)
    }

    private var selectedCountIdx = -1
    private var selectedLengthIdx = -1
    /**
     * refreshView's setSelection also reaches onItemSelected; with the restored position equal to
     * selectedCountIdx, the saved length index survives. For example, restored count 1 and length
     * 2 give setSelection(1), position 1 matches, and length 2 is re-checked.
     */
    private val countChangedListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            selectedCountIdx = -1
            refreshLengths()
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Another count has its own lengths, so the chosen length position no longer applies.
            if (position != selectedCountIdx) selectedLengthIdx = -1
            selectedCountIdx = position
            refreshLengths()
        }
    }

    /**
     * Resolves the choice to one option: the count comes from the adapter pair and the months from
     * the checked button's tag. Count 2 with tag 6 finds the option with itemsAllowedOut 2 and
     * months 6. Null when no option matches both.
     */
    private val selectedPlan: GiftCertPurchaseOption?
        get() {
            val count = if (selectedCountIdx == -1) {
                null
            } else {
                planAdapter.items[selectedCountIdx].first
            }
            val length = if (selectedLengthIdx == -1) {
                null
            } else {
                lengthRadioGroup!![selectedLengthIdx].tag as Int
            }
            return options.firstOrNull { it.itemsAllowedOut == count && it.months == length }
        }

    private val planAdapter: PlanAdapter
        get() = planSpinner!!.adapter as PlanAdapter

    private fun refreshView() {
        if (!optionsLoaded) return
        if (activity == null) return

        // Counts are deduplicated and sorted, so options with counts 2, 1, 2 and 4 give spinner
        // entries 1, 2 and 4.
        val counts = options.map { it.itemsAllowedOut }.distinct().sorted()
        planAdapter.reset(counts)

        // Defaults to the first count when nothing is chosen yet and at least one count exists.
        if (selectedCountIdx == -1 && planAdapter.items.size > 0) {
            selectedCountIdx = 0
        }

        planSpinner!!.setSelection(selectedCountIdx)
        refreshLengths()
    }

    private fun refreshLengths() {
        // The buttons are rebuilt for the current count on every call, but selectedLengthIdx is
        // kept while the count stays the same, so a restored or earlier choice is re-checked by
        // position.
        lengthRadioGroup!!.removeAllViews()

        // With no count the group is left empty, so selectedPlan returns null.
        if (selectedCountIdx == -1) return

        val count = planAdapter.items[selectedCountIdx].first

        val ctx = context!!
        // Button padding is given in dp and converted to pixels for this context.
        val sixPx = 6.dpToPx(ctx)
        val eightPx = 8.dpToPx(ctx)
        // Buttons follow the order of the options list, and selectedLengthIdx is a position in
        // that order.
        val views = options.filter { it.itemsAllowedOut == count }
                .map { option ->
                    RadioButton(ctx).apply {
                        // The plural form is picked by the month count; the string also gets the
                        // months, the price amount and the displayed discount, and price is read
                        // with !!.
                        text = resources.getQuantityString(
                                R.plurals.gc_length_f,
                                option.months,
                                option.months,
                                option.price!!.amount,
                                option.displayedDiscount
                        ).fromHtml()
                        // The tag carries the months back to selectedPlan.
                        tag = option.months
                        setPadding(sixPx, eightPx, 0, eightPx)
                    }
                }
        views.forEach { lengthRadioGroup!! += it }
        // Defaults to the first length when none is chosen and buttons exist.
        if (selectedLengthIdx == -1 && lengthRadioGroup!!.childCount > 0) {
            selectedLengthIdx = 0
        }
        // Checking a button fires the group's listener, which stores the same index again.
        lengthRadioGroup!!.checkedRadioButtonIndex = selectedLengthIdx
    }

    /**
     * On success the options are appended (a missing list counts as empty), marked loaded and
     * drawn. On failure the error is shown and the activity is finished, since there is nothing to
     * choose from.
     */
    private fun loadOptions() {
        toggleProgressIndicator(true)
        RequestManager += newRequest<GetOptionsResponse>(
                session.token,
                "api/giftCertificate/getOptions",
                {
                    options += it!!.purchaseOptions.orEmpty()
                    optionsLoaded = true
                    animateProgressIndicator(false)
                    refreshView()
                },
                {
                    showErrorMessage(it?.message ?: getString(R.string.unable_to_load_gc_options))
                    activity?.finish()
                }
        )
    }

    /**
     * The plan is checked before the fields; when fields fail, only the first invalid one gets
     * focus and a snackbar.
     */
    private fun validateAndSubmit() {
        val plan = selectedPlan

        if (plan == null) {
            showErrorMessage(R.string.please_select_plan)
            planSpinner!!.requestFocus()
            return
        }

        val result = formValidator.validate()
        if (result.success()) {
            submit()
        } else {
            result.firstInvalidSnapshot()?.let {
                it.view.requestFocus()
                it.view.snackbar(it.message)
            }
        }
    }

    private fun submit() {
        activity?.hideSoftKeyboard()

        hideErrorPane()

        toggleProgressIndicator(true)

        // A blank e-mail field becomes null, which also makes isEmail false.
        val email = emailField!!.textValue()?.takeIf { it.isNotEmpty() }

        // The String response is the token passed to displayConfirmation, and only when the host
        // is a BuyGiftCertActivity.
        RequestManager.addRequest(newRequest<String>(
                session.token,
                "api/giftCertificate/saveGiftCertificateSpecification",
                GiftCertSpec(
                        planType = this.selectedPlan!!.typeId,
                        recipientName = messageToField!!.textValue(),
                        // Delivered by e-mail when an address is given, otherwise printed
                        isEmail = email != null,
                        recipientEmail = email,
                        senderName = messageFromField!!.textValue(),
                        message = messageContentField!!.textValue()
                ),
                { token ->
                    (activity as? BuyGiftCertActivity)?.displayConfirmation(token!!)

                    animateProgressIndicator(false)
                },
                {
                    showErrorMessage(it?.message ?: getString(R.string.error_saving_gc_prefs))
                    animateProgressIndicator(false)
                }
        ))
    }

    override val analyticsPath: String?
        get() = "/BuyGiftCert/Select"

    /**
     * Shape of the getOptions response body; both lists default to null when absent.
     */
    @Suppress("unused")
    private class GetOptionsResponse(
        val rentalPlans: List<RentalPlanInfo>? = null,
        val purchaseOptions: List<GiftCertPurchaseOption>? = null
    )

    /**
     * Spinner positions are indexes into items, where each pair holds a count and its label;
     * getItem returns only the label.
     */
    private class PlanAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {

        val items = ArrayList<Pair<Int, String>>()

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getCount() = items.size

        override fun getItem(position: Int): String? {
            return items[position].second
        }

        /**
         * Rebuilds all entries from the given counts, each labelled with the plural string for
         * that count, and notifies the spinner.
         */
        fun reset(options: List<Int>) {
            val res = context.resources
            items.clear()
            options.forEach {
                items += Pair(it, res.getQuantityString(R.plurals.x_titles_out_at_a_time, it, it))
            }
            notifyDataSetChanged()
        }

    }


    companion object {

        private const val DELIVERY_TYPE_PRINT = 0

        private const val DELIVERY_TYPE_EMAIL = 1

    }

}
