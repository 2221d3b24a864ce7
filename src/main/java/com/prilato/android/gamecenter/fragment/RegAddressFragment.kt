/*
 * Runs the registration step that collects a US shipping address, an optional "how did you hear
 * about us" answer and whether the shipping address is also the billing address. onCreateView
 * binds the views and attaches formatters and validators. On a fresh start it prefills the form
 * from the account's first saved address, and it fetches referrer answers when they are shown and
 * none were restored. Continue validates the form and then queues a survey response followed by
 * the address request. Success stores the address in regOptions and advances; error 571 reveals a
 * use-as-is button that resubmits with useAddressAsIs set. Validation monitoring runs only between
 * onResume and onPause.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Context
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.StringKeyValuePair
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.StateAdapter
import com.prilato.android.gamecenter.utility.ZipCodeFormattingTextWatcher
import com.prilato.android.gamecenter.utility.stateAbbreviation

class RegAddressFragment : RegFragment() {


    /**
     * Spinner adapter whose position 0 is always a prompt entry with a null key, followed by the
     * loaded answers. getItem supplies the displayed value, and getKey supplies the key that is
     * submitted.
     */
    private class ReferrerAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {

        val promptItem = StringKeyValuePair(key = null, value = context.getString(R.string.how_did_you_hear_about_us))

        val referrers = arrayListOf(promptItem)

        /**
         * True once at least one real answer sits after the prompt. onCreateView uses it to decide
         * whether the answers still need fetching.
         */
        val isComplete: Boolean
            get() = referrers.size > 1

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getCount(): Int = referrers.size

        override fun getItem(position: Int): String? = referrers[position].value

        /**
         * getOrNull makes an out-of-range position, such as a spinner with no selection (-1),
         * yield null instead of throwing.
         */
        fun getKey(position: Int): String? = referrers.getOrNull(position)?.key

        /**
         * Re-adds the prompt first so position 0 stays the prompt. With null items only the prompt
         * remains; otherwise the answers follow it, sorted by key.
         */
        fun reset(items: List<StringKeyValuePair>? = null) {
            referrers.clear()
            referrers.add(promptItem)

            if (items != null)
                referrers.addAll(items.sortedBy { it.key })

            notifyDataSetChanged()
        }

        /**
         * The saved list already contains the prompt because saveState stores the whole list. The
         * !! throws if the bundle was saved without this key.
         */
        fun restoreState(inState: Bundle) {
            referrers.clear()
            referrers.addAll(inState.getParcelableArrayList<StringKeyValuePair>("adapter_referrers")!!)
            notifyDataSetChanged()
        }

        fun saveState(outState: Bundle) {
            outState.putParcelableArrayList("adapter_referrers", referrers)
        }

    }

    /**
     * Replaced in onCreateView, so each inflated view gets validators bound to its own widgets.
     */
    private var formValidator = FormValidator()

    @BindView(layoutId = R.id.also_billing_address)
    private var alsoBillingAddressCheckbox: CheckBox? = null

    @BindView(layoutId = R.id.continue_button)
    private var continueButton: Button? = null

    /**
     * Read once from the fragment arguments. It is false when there are no arguments or the key is
     * absent.
     */
    private val hideBillingOption: Boolean by lazy {
        this.arguments?.getBoolean(ARG_HIDE_BILLING) ?: false
    }

    @BindView(layoutId = R.id.how_did_you_hear)
    private var referrerSpinner: Spinner? = null

    /**
     * Valid only after onCreateView has installed a ReferrerAdapter on the spinner; earlier access
     * throws.
     */
    private val referrerAdapter: ReferrerAdapter
        get() = referrerSpinner!!.adapter as ReferrerAdapter

    private val showReferrers: Boolean by lazy {
        this.arguments?.getBoolean(ARG_SHOW_REFERRERS) ?: false
    }

    @BindView
    private var shippingAddressLabel: TextView? = null

    @BindView(layoutId = R.id.shipping_first_name)
    private var shippingFirstNameField: EditText? = null

    @BindView(layoutId = R.id.shipping_last_name)
    private var shippingLastNameField: EditText? = null

    @BindView(layoutId = R.id.shipping_street_address)
    private var shippingStreetAddressField: EditText? = null

    @BindView(layoutId = R.id.shipping_apt_unit)
    private var shippingAptUnit: EditText? = null

    @BindView(layoutId = R.id.shipping_city)
    private var shippingCityField: EditText? = null

    @BindView(layoutId = R.id.shipping_state)
    private var shippingStateSpinner: Spinner? = null

    @BindView(layoutId = R.id.shipping_zip_code)
    private var shippingZipCodeField: EditText? = null

    @BindView(layoutId = R.id.shipping_phone_number)
    private var shippingPhoneNumberField: EditText? = null

    @BindView(layoutId = R.id.use_as_is_button)
    private var useAsIsButton: Button? = null

    /**
     * A non-empty apt/unit is appended to the street with a space, so "12 Main St" and "4B" become
     * "12 Main St 4B". The country is always "USA", and the state comes from the spinner's
     * selected abbreviation.
     */
    private fun createShippingAddress(): Address = Address(
            firstName = shippingFirstNameField!!.textValue(),
            lastName = shippingLastNameField!!.textValue(),
            street = if (shippingAptUnit!!.textValue().isNullOrEmpty())
                shippingStreetAddressField!!.textValue()
            else
                "${shippingStreetAddressField!!.textValue()} ${shippingAptUnit!!.textValue()}",
            city = shippingCityField!!.textValue(),
            state = shippingStateSpinner!!.stateAbbreviation,
            postalCode = shippingZipCodeField!!.textValue(),
            country = "USA",
            phoneNumber = shippingPhoneNumberField!!.textValue())

    /**
     * Null fields become empty text. The apt/unit field is left untouched because the server
     * address carries it inside the street.
     */
    private fun fillShippingAddress(shippingAddress: Address) {
        shippingFirstNameField!!.setText(shippingAddress.firstName ?: "")
        shippingLastNameField!!.setText(shippingAddress.lastName ?: "")
        shippingStreetAddressField!!.setText(shippingAddress.street ?: "")
        shippingCityField!!.setText(shippingAddress.city ?: "")
        shippingStateSpinner!!.stateAbbreviation = shippingAddress.state
        shippingZipCodeField!!.setText(shippingAddress.postalCode ?: "")
        shippingPhoneNumberField!!.setText(shippingAddress.phoneNumber ?: "")
    }

    /**
     * Error 571 shows a snackbar whose focus moves to the now-visible use-as-is button. Any other
     * error, including a null one, shows the API message or a generic retry-later text.
     */
    private fun handleAddressUpdateError(error: APIError?) {
        // 571: the address could not be recognized, so offer to use it as entered
        val useAsIsAvailable = error?.code == 571
        if (useAsIsAvailable) {
            shippingFirstNameField!!.snackbar(
                    R.string.address_unrecognized,
                    focusShifterProvider = { useAsIsButton })
            useAsIsButton!!.isVisible = true
        } else {
            showErrorMessage(error?.message ?: getString(R.string.registration_error_try_later))
        }
    }

    /**
     * The same Address object becomes the billing address when the checkbox is checked; otherwise
     * billing is cleared. If regOptions is null, nothing is stored, but the step still advances.
     */
    private fun handleAddressUpdateSuccess(shippingAddress: Address) {
        regOptions?.apply {
            this.shippingAddress = shippingAddress
            billingAddress = if (alsoBillingAddressCheckbox!!.isChecked) shippingAddress else null
        }

        advance()
    }

    /**
     * On success the adapter is refilled; a null body throws at the !!. On failure the spinner's
     * parent is hidden and its validators are disabled, so the form can still pass validation
     * without an answer.
     */
    private fun loadReferrers() {
        RequestManager.addRequest(newRequest<Array<StringKeyValuePair>>(
                session.token,
                "api/accountRegistration/getHowDidYouHearAnswers",
                {
                    referrerAdapter.reset(it!!.asList())
                },
                {
                    (referrerSpinner!!.parent as View).isVisible = false
                    formValidator.findValidators(referrerSpinner!!).forEach { it.isEnabled = false }
                }))
    }

    /**
     * Only the first returned address is used. A null or empty response leaves the fields as they
     * are, and a failed request is ignored.
     */
    private fun loadShippingAddress() {
        RequestManager.addRequest(newRequest<Array<Address>>(
                session.token,
                "api/account/getUniqueAddresses",
                {
                    if (it != null) {
                        val shippingAddress = it.firstOrNull()
                        if (shippingAddress != null) {
                            fillShippingAddress(shippingAddress)
                        }
                    }
                },
                { }))
    }

    /**
     * The keyboard and error pane are cleared and the progress indicator is shown before any
     * request is queued. The indicator is then animated off in both address callbacks.
     */
    private fun submit(useAddressAsIs: Boolean) {
        activity?.hideSoftKeyboard()
        hideErrorPane()
        toggleProgressIndicator(true)

        if (showReferrers) {
            // Queued ahead of the address request, with empty callbacks, so its outcome never
            // affects the flow. If the validators were disabled after a failed load, the prompt
            // stays selected and a null key is sent.
            RequestManager += newRequest<Void>(
                    session.token,
                    "api/accountRegistration/saveHowDidYouHearSurveyResponse",
                    SaveHowDidYouHearSurveyRequest(referrerAdapter.getKey(referrerSpinner!!.selectedItemPosition)),
                    { },
                    { })
        }

        RequestManager += newRequest<AddPrimaryShippingAddressResponse>(
                session.token,
                "api/accountRegistration/addPrimaryShippingAddress",
                AddPrimaryShippingAddressRequest(
                        address = createShippingAddress(),
                        useAddressAsIs = useAddressAsIs),
                {
                    // The address returned by the server, not the entered one, is stored. A null
                    // response or a null address throws at the !!.
                    handleAddressUpdateSuccess(it!!.shippingAddress!!)
                    animateProgressIndicator(false)
                },
                {
                    handleAddressUpdateError(it)
                    animateProgressIndicator(false)
                })
    }

    /**
     * Called after all validators are registered, so the referrer rule is active only when
     * referrers are shown.
     */
    private fun toggleReferrerValidation() {
        formValidator.findValidators(referrerSpinner!!).forEach { it.isEnabled = showReferrers }
    }

    /**
     * When validation fails, nothing is submitted; the first invalid view gets focus and shows its
     * message in a snackbar.
     */
    private fun validateAndSubmit(useAddressAsIs: Boolean) {
        formValidator.validate().apply {
            if (success())
                submit(useAddressAsIs)
            else
                firstInvalidSnapshot()?.also {
                    it.view.requestFocus()
                    it.view.snackbar(it.message)
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // With no parent container, no view is built and none of the setup below runs.
        if (container == null)
            return null

        return inflater.inflate(R.layout.fragment_reg_address, container, false).also { root ->
            bindViews(root, this)
            val context = this.activity!!

            // The label is hidden only when ARG_HIDE_SHIP_LABEL is true in the arguments.
            shippingAddressLabel!!.setGone(arguments?.getBoolean(ARG_HIDE_SHIP_LABEL) ?: false)

            shippingPhoneNumberField!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())
            shippingZipCodeField!!.addTextChangedListener(ZipCodeFormattingTextWatcher())
            shippingStateSpinner!!.adapter = StateAdapter(context)

            referrerSpinner!!.adapter = ReferrerAdapter(context)

            // A fresh validator keeps rules from an earlier view from piling up when the view is
            // recreated.
            formValidator = FormValidator()
            formValidator.newRegexValidator(shippingFirstNameField!!, R.string.please_enter_first_name, Config.startup.validationPatterns.firstName)
            formValidator.newRegexValidator(shippingLastNameField!!, R.string.please_enter_last_name, Config.startup.validationPatterns.lastName)
            formValidator.newRegexValidator(shippingStreetAddressField!!, R.string.please_enter_valid_street_address, Config.startup.validationPatterns.street)
            formValidator.newRegexValidator(shippingAptUnit!!, R.string.please_enter_valid_apt_unit, Config.startup.validationPatterns.aptUnit)
            formValidator.newRegexValidator(shippingCityField!!, R.string.please_enter_valid_city, Config.startup.validationPatterns.city)
            formValidator.newSpinnerValidator(shippingStateSpinner!!, R.string.select_valid_state, FormValidator.stateSelectedRule)
            formValidator.newRegexValidator(shippingZipCodeField!!, R.string.please_enter_valid_postal_code, Config.startup.validationPatterns.postalCode)
            formValidator.newRegexValidator(shippingPhoneNumberField!!, R.string.please_enter_phone_number, Config.startup.validationPatterns.phoneNumber)
            // Position 0 is the adapter's prompt, so only a real answer at position 1 or higher
            // passes.
            formValidator.newSpinnerValidator(referrerSpinner!!, R.string.please_select_valid_option, { position, _ -> position > 0 })

            referrerSpinner.setGone(!showReferrers)

            alsoBillingAddressCheckbox!!.setGone(hideBillingOption)
            // The checkbox defaults to checked when there is no saved state or no saved value.
            alsoBillingAddressCheckbox!!.isChecked = savedInstanceState?.getBoolean("alsoBilling", true) ?: true

            continueButton!!.setOnClickListener { validateAndSubmit(useAddressAsIs = false) }
            useAsIsButton!!.setVisible(savedInstanceState?.getBoolean("showAsIsButton") ?: false)
            useAsIsButton!!.setOnClickListener { validateAndSubmit(useAddressAsIs = true) }

            // The fields are prefilled only on a fresh start, so a restore does not overwrite what
            // the user typed.
            if (savedInstanceState == null)
                loadShippingAddress()

            if (savedInstanceState != null)
                // This must run before the isComplete check below, so a restored list with answers
                // avoids a second fetch.
                referrerAdapter.restoreState(savedInstanceState)

            if (showReferrers && !referrerAdapter.isComplete)
                // A restored list holding only the prompt counts as incomplete and triggers a
                // fetch.
                loadReferrers()

            // This runs last so it overrides the referrer rule registered above. A later load
            // failure still disables that rule asynchronously.
            toggleReferrerValidation()
        }
    }

    override fun onPause() {
        super.onPause()
        // Validation monitoring stops while the fragment is not in the foreground and restarts in
        // onResume.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These three values are read back in onCreateView: the checkbox state, whether the
        // use-as-is button is shown, and the referrer list.
        outState.putBoolean("alsoBilling", alsoBillingAddressCheckbox!!.isChecked)
        outState.putBoolean("showAsIsButton", useAsIsButton!!.isVisible)
        referrerAdapter.saveState(outState)
    }

    companion object {

        private val LOG_TAG = RegAddressFragment::class.java.simpleName

        /**
         * These keys are read from the fragment arguments; any missing key counts as false.
         */
        const val ARG_HIDE_BILLING = "hideBilling"
        const val ARG_SHOW_REFERRERS = "showReferrers"
        const val ARG_HIDE_SHIP_LABEL = "hideShipLabel"

    }

    /**
     * Request body for addPrimaryShippingAddress. useAddressAsIs is true only when submitted
     * through the use-as-is button.
     */
    private class AddPrimaryShippingAddressRequest(
            val address: Address? = null,
            val useAddressAsIs: Boolean = false)

    /**
     * response carries the selected referrer key, which may be null.
     */
    private class SaveHowDidYouHearSurveyRequest(
            val response: String?)

    /**
     * Only shippingAddress is read on success; account is not used in this code.
     */
    private class AddPrimaryShippingAddressResponse(
            val account: Account? = null,
            val shippingAddress: Address? = null)

}
