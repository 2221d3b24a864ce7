/*
 * Collects a shipping address and an optional separate billing address during registration or
 * reactivation, checks the form locally, then sends the shipping address to the server before
 * moving on to the next step. onCreateView binds the views, attaches formatters, state spinners,
 * validators and click handlers, then fills the fields from addresses that were restored or
 * fetched from the server. Confirm runs the FormValidator; if it passes, submit builds Address
 * objects from the fields and posts the shipping address to one of two endpoints, chosen by a
 * session permission. On success the returned address goes into registrationInfo and advance is
 * called; an error with code 571 offers a resubmit that ignores server address validation. The
 * "also billing" checkbox controls both the billing region's visibility and whether the billing
 * validators are enabled, so those two must stay in step.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.request.account.AddOrChangeShippingAddressRequest
import com.prilato.android.gamecenter.api.retail.response.accountregistration.AddPrimaryShippingAddressResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.ZipCodeFormattingTextWatcher
import com.prilato.android.gamecenter.widget.animation.ResizeAnimation

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue

/**
 * Relies on RegistrationFragment for registrationInfo, session, the progress indicator, the error
 * pane and advance.
 */
class RegistrationAddressFragment : RegistrationFragment() {

    @BindView(layoutId = R.id.shipping_first_name)
    private lateinit var shippingFirstNameField: EditText
    @BindView(layoutId = R.id.shipping_last_name)
    private lateinit var shippingLastNameField: EditText
    @BindView(layoutId = R.id.shipping_street_address)
    private lateinit var shippingStreetAddressField: EditText
    @BindView(layoutId = R.id.shipping_city)
    private lateinit var shippingCityField: EditText
    @BindView(layoutId = R.id.shipping_state)
    private lateinit var shippingStateSpinner: Spinner
    @BindView(layoutId = R.id.shipping_zip_code)
    private lateinit var shippingZipCodeField: EditText
    @BindView(layoutId = R.id.shipping_phone_number)
    private lateinit var shippingPhoneNumberField: EditText
    @BindView(layoutId = R.id.also_billing_address)
    private lateinit var alsoBillingAddressCheckbox: CheckBox
    @BindView(layoutId = R.id.billing_region)
    private lateinit var billingRegion: LinearLayout
    @BindView(layoutId = R.id.billing_street_address)
    private lateinit var billingStreetAddressField: EditText
    @BindView(layoutId = R.id.billing_city)
    private lateinit var billingCityField: EditText
    @BindView(layoutId = R.id.billing_state)
    private lateinit var billingStateSpinner: Spinner
    @BindView(layoutId = R.id.billing_zip_code)
    private lateinit var billingZipCodeField: EditText
    @BindView(layoutId = R.id.billing_phone_number)
    private lateinit var billingPhoneNumberField: EditText
    @BindView(layoutId = R.id.agree_to_tos)
    private lateinit var agreeToTosCheckbox: CheckBox
    @BindView(layoutId = R.id.confirm)
    private lateinit var confirmButton: Button
    @BindView(layoutId = R.id.use_address_as_is)
    private lateinit var addressAsIsButton: Button

    /**
     * Values that line up by position with the states_entries labels shown in both spinners;
     * position 0 is the empty placeholder, so a position maps directly to an index here.
     */
    private val stateValues = ArrayList<String>()
    /**
     * Recreated in onCreateView so its validators point at the current view instances; onPause and
     * onResume stop and start its monitoring.
     */
    private var formValidator = FormValidator()
    /**
     * Holds the last address loaded or submitted; it and billingAddress survive recreation through
     * onSaveInstanceState and are used to refill the form.
     */
    private var shippingAddress : Address? = null
    private var billingAddress : Address? = null

    /**
     * Reactivation and first-time registration share this screen, so the reacMode flag picks the
     * analytics path; with no registrationInfo the registration path is used.
     */
    override val analyticsPath : String?
        get() {
            val registrationInfo = this.registrationInfo

            if (registrationInfo != null && registrationInfo.reacMode)
                return "/Reactivation/ShippingAddress"

            return "/Registration/ShippingAddress"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restored here rather than in onCreateView so that fillAddresses, called later from
        // onCreateView, can write them back into the fields.
        if (savedInstanceState != null) {
            shippingAddress = savedInstanceState.getParcelable("shippingAddress")
            billingAddress = savedInstanceState.getParcelable("billingAddress")
        }

        // Filled once per fragment instance, before any view exists, so the state lookups in
        // fillAddresses and getStateAbbreviation have the full list.
        stateValues.addAll(resources.getStringArray(R.array.states_values))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        // Without a container no view is inflated and bindViews never runs, so none of the
        // lateinit view fields are set.
        if (container == null)
            return null

        val view = inflater.inflate(R.layout.fragment_registration_address, container, false)
        bindViews(view, this)

        view.findViewById<View>(R.id.terms_of_use).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val activity = this@RegistrationAddressFragment.activity

                if (activity != null) {
                    // Opens the document viewer with docId 1 from the activity checked just above.
                    val intent = Intent(this@RegistrationAddressFragment.activity!!, GfDocActivity::class.java)
                    intent.putExtra("docId", 1)
                    activity.startActivity(intent)
                }
            }
        });

        // Formatting watchers change the text as it is typed, so validation patterns and the
        // submitted values see the formatted form.
        shippingPhoneNumberField.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        billingPhoneNumberField.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        shippingZipCodeField.addTextChangedListener(ZipCodeFormattingTextWatcher())
        billingZipCodeField.addTextChangedListener(ZipCodeFormattingTextWatcher())

        // Spinners show the entries array while stateValues supplies the stored abbreviations;
        // both arrays must keep the same order and length for the position lookups to hold.
        shippingStateSpinner.adapter = ArrayAdapter.createFromResource(activity!!, R.array.states_entries,
                android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        billingStateSpinner.adapter = ArrayAdapter.createFromResource(activity!!, R.array.states_entries,
                android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        agreeToTosCheckbox.isChecked = false
        // Checked means billing equals shipping, so the region is shown only when the box is
        // unchecked.
        alsoBillingAddressCheckbox.setOnCheckedChangeListener{ _, isChecked ->
            toggleBillingRegion(!isChecked)
        }
        confirmButton.setOnClickListener{ validateAndSubmit(false) }
        addressAsIsButton.setOnClickListener{ validateAndSubmit(true) }
        // Stays hidden until handleAddressUpdateError reports code 571.
        addressAsIsButton.visibility = View.GONE

        formValidator = FormValidator()
        formValidator.apply {
            newRegexValidator(shippingFirstNameField, R.string.please_enter_first_name,
                    Config.startup.validationPatterns.firstName)
            newRegexValidator(shippingLastNameField, R.string.please_enter_last_name,
                    Config.startup.validationPatterns.lastName)
            newRegexValidator(shippingStreetAddressField, R.string.please_enter_valid_street_address,
                    Config.startup.validationPatterns.street)
            newRegexValidator(shippingCityField, R.string.please_enter_valid_city,
                    Config.startup.validationPatterns.city)
            // the first state entry is the empty placeholder
            newSpinnerValidator(shippingStateSpinner, R.string.select_valid_state,
                    FormValidator.stateSelectedRule)
            newRegexValidator(shippingZipCodeField, R.string.please_enter_valid_postal_code,
                    Config.startup.validationPatterns.postalCode)
            newRegexValidator(shippingPhoneNumberField, R.string.please_enter_phone_number,
                    Config.startup.validationPatterns.phoneNumber)
            newRegexValidator(billingStreetAddressField, R.string.please_enter_valid_street_address,
                    Config.startup.validationPatterns.street)
            newRegexValidator(billingCityField, R.string.please_enter_valid_city,
                    Config.startup.validationPatterns.city)
            newSpinnerValidator(billingStateSpinner, R.string.select_valid_state,
                    FormValidator.stateSelectedRule)
            newRegexValidator(billingZipCodeField, R.string.please_enter_valid_postal_code,
                    Config.startup.validationPatterns.postalCode)
            newRegexValidator(billingPhoneNumberField, R.string.please_enter_phone_number,
                    Config.startup.validationPatterns.phoneNumber)
            // Billing validators are registered unconditionally; toggleBillingValidation later
            // enables or disables them to match the checkbox.
            newCheckBoxValidator(agreeToTosCheckbox, R.string.must_agree_to_tos)
        }

        // The checked-change listener is already attached, so if fillAddresses changes the
        // checkbox it also triggers the billing animation and a validation toggle.
        fillAddresses()

        // payment method 2 takes no separate billing address
        if (registrationInfo?.paymentMethod == 2) {
            alsoBillingAddressCheckbox.visibility = View.GONE
            alsoBillingAddressCheckbox.isEnabled = false
            alsoBillingAddressCheckbox.isChecked = true
            billingRegion.visibility = View.GONE
        } else {
            alsoBillingAddressCheckbox.visibility = View.VISIBLE
            alsoBillingAddressCheckbox.isEnabled = true
            // With no saved billing address, billing is assumed to match shipping, so the box is
            // checked and the region hidden.
            alsoBillingAddressCheckbox.isChecked = billingAddress == null
            billingRegion.setVisible(billingAddress != null)
        }

        // Needed because the branches above may leave the checkbox unchanged, in which case the
        // listener never fires and the billing validators would keep their previous state.
        toggleBillingValidation()

        // Only a signed-in session without a restored address asks the server; otherwise the form
        // keeps whatever was restored or typed.
        if (session.isAuthenticated && shippingAddress == null)
            loadShippingAddress()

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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("shippingAddress", shippingAddress)
        outState.putParcelable("billingAddress", billingAddress)
    }

    /**
     * When the checkbox is checked this is an exact copy of the shipping address; otherwise names
     * still come from the shipping fields, since the billing region has none, and the rest comes
     * from the billing fields. Country is fixed in both builders.
     */
    private fun createBillingAddress() : Address {
        return if (alsoBillingAddressCheckbox.isChecked) {
            createShippingAddress()
        } else {
            Address(
                    firstName = shippingFirstNameField.textValue(),
                    lastName = shippingLastNameField.textValue(),
                    street = billingStreetAddressField.textValue(),
                    city = billingCityField.textValue(),
                    state = getStateAbbreviation(billingStateSpinner),
                    postalCode = billingZipCodeField.textValue(),
                    country = "USA",
                    phoneNumber = billingPhoneNumberField.textValue())
        }
    }

    private fun createShippingAddress() : Address {
        return Address(
                firstName = shippingFirstNameField.textValue(),
                lastName = shippingLastNameField.textValue(),
                street = shippingStreetAddressField.textValue(),
                city = shippingCityField.textValue(),
                state = getStateAbbreviation(shippingStateSpinner),
                postalCode = shippingZipCodeField.textValue(),
                country = "USA",
                phoneNumber = shippingPhoneNumberField.textValue())
    }

    /**
     * A null address leaves its fields untouched. The last two lines rederive the billing region
     * and checkbox from billingAddress, so a present billing address always reveals the region for
     * editing.
     */
    private fun fillAddresses() {
        shippingAddress?.also {
            shippingFirstNameField?.setText(it.firstName?: "")
            shippingLastNameField?.setText(it.lastName?: "")
            shippingStreetAddressField?.setText(it.street?: "")
            shippingCityField?.setText(it.city?: "")
            setStateAbbreviation(shippingStateSpinner, it.state)
            shippingZipCodeField?.setText(it.postalCode?: "")
            shippingPhoneNumberField?.setText(it.phoneNumber?: "")
        }

        billingAddress?.also {
            billingStreetAddressField?.setText(it.street?: "")
            billingCityField?.setText(it.city?: "")
            setStateAbbreviation(billingStateSpinner, it.state)
            billingZipCodeField?.setText(it.postalCode)
            billingPhoneNumberField?.setText(it.phoneNumber?: "")
        }

        billingRegion?.setVisible(billingAddress != null)
        alsoBillingAddressCheckbox?.isChecked = billingAddress == null
    }

    /**
     * Position 0 is the placeholder and INVALID_POSITION means nothing is selected; both give
     * null. Any other position, say 5, returns stateValues[5].
     */
    private fun getStateAbbreviation(spinner: Spinner) : String? {
        val index = spinner.selectedItemPosition
        return if (index != AdapterView.INVALID_POSITION && index != 0) stateValues[index] else null
    }

    /**
     * For code 571 the snackbar action calls submit(true) so the server accepts the address as
     * typed, and the confirm button is relabelled with the use-as-is button shown as a second way
     * to do the same; other errors show the server message or a generic fallback.
     */
    private fun handleAddressUpdateError(error: APIError?) {
        if (error != null && error.code == 571) {
            shippingFirstNameField.snackbar(R.string.address_unrecognized) {
                submit(true)
            }
            confirmButton.setText(R.string.update)
            addressAsIsButton.visibility = View.VISIBLE
        } else {
            showErrorMessage(
                    error?.message?: getString(R.string.registration_error_try_later))
        }
    }

    /**
     * The returned address replaces the local one. Billing is set to that returned address when
     * the checkbox is checked, otherwise to the billingAddress built in submit.
     */
    private fun handleAddressUpdateSuccess(address: Address) {
        shippingAddress = address

        // Both addresses are stored before advance, so the next step can read them from
        // registrationInfo.
        registrationInfo?.also {
            it.shippingAddress = address
            it.billingAddress = if (alsoBillingAddressCheckbox?.isChecked == true)
                shippingAddress
            else
                billingAddress
        }

        advance()
    }

    /**
     * Takes only the first address the server returns; an empty array leaves the form as it is,
     * and errors just hide the progress indicator.
     */
    private fun loadShippingAddress() {
        toggleProgressIndicator(true)

        RequestManager.addRequest(newRequest<Array<Address>>(
                session.token,
                "api/Account/GetUniqueAddresses",
                { response: Array<Address>? ->
                    response!!.firstOrNull()?.also {
                        shippingAddress = it
                        fillAddresses()
                    }

                    toggleProgressIndicator(false)
                },
                { _: APIError? ->
                    toggleProgressIndicator(false)
                }))
    }

    /**
     * Reverse of getStateAbbreviation: finds the position whose value equals the given
     * abbreviation by exact string match, so a value equal to stateValues[5] selects position 5.
     */
    private fun setStateAbbreviation(spinner: Spinner, value: String?) {
        spinner.setSelection(stateValues.indexOfFirst { it == value })
    }

    /**
     * ignoreValidationErrors is passed on to the server request; local form validation has already
     * run in validateAndSubmit before this is reached.
     */
    private fun submit(ignoreValidationErrors: Boolean) {

        activity?.hideSoftKeyboard()

        hideErrorPane()
        toggleProgressIndicator(true)

        // Both addresses are rebuilt from the fields before sending, so saved instance state and
        // the success handler see what was just submitted.
        shippingAddress = createShippingAddress()
        billingAddress = createBillingAddress()

        // The permission picks the endpoint; both get the same request carrying only the shipping
        // address, but their responses differ, so each success callback unwraps its own type.
        if (session.hasPermissions("ReactivateRentalMembership")) {
            val request = AddOrChangeShippingAddressRequest(shippingAddress, ignoreValidationErrors)

            RequestManager.addRequest(newRequest<Address>(
                    session.token,
                    "api/Account/UpdateShippingAddress",
                    request,
                    { response: Address? ->
                        handleAddressUpdateSuccess(response!!)
                        toggleProgressIndicator(false)
                    },
                    { error: APIError? ->
                        handleAddressUpdateError(error)
                        toggleProgressIndicator(false)
                    }))

        } else {
            val request = AddOrChangeShippingAddressRequest(shippingAddress, ignoreValidationErrors)

            RequestManager.addRequest(newRequest<AddPrimaryShippingAddressResponse>(
                    session.token,
                    "api/AccountRegistration/AddPrimaryShippingAddress",
                    request,
                    { response: AddPrimaryShippingAddressResponse? ->
                        handleAddressUpdateSuccess(response!!.shippingAddress!!)
                        toggleProgressIndicator(false)
                    },
                    { error: APIError? ->
                        handleAddressUpdateError(error)
                        toggleProgressIndicator(false)
                    }))
        }
    }

    /**
     * True makes the region visible as its ResizeAnimation begins so the growth can be seen; false
     * runs a ResizeAnimation with the opposite sign argument and sets GONE only when it ends, so
     * the shrink stays visible until it finishes.
     */
    private fun toggleBillingRegion(toggle: Boolean) {
        // Reads the checkbox, which the listener has already updated, so billing validation
        // switches immediately instead of waiting for the animation.
        toggleBillingValidation()

        if (toggle) {
            val animation = ResizeAnimation(billingRegion, 1)
            animation.duration = this.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    billingRegion.visibility = View.VISIBLE
                }
                override fun onAnimationEnd(animation: Animation?) {}
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            billingRegion.startAnimation(animation)
        } else {
            val animation = ResizeAnimation(billingRegion, -1)
            animation.duration = this.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}
                override fun onAnimationEnd(animation: Animation?) {
                    billingRegion.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation?) {}
            })
            billingRegion.startAnimation(animation)
        }
    }

    /**
     * Disabled validators skip the billing fields while the checkbox says billing matches
     * shipping, so a hidden, empty billing region cannot fail the form.
     */
    private fun toggleBillingValidation() {
        val fields = arrayOf(billingStreetAddressField, billingCityField, billingStateSpinner, billingZipCodeField, billingPhoneNumberField)
        val enabled = !alsoBillingAddressCheckbox.isChecked

        fields.forEach {
            formValidator.findValidators(it).forEach { v -> v.isEnabled = enabled }
        }
    }

    /**
     * Local validation runs on both buttons; the flag only tells the server whether to accept an
     * address it does not recognise.
     */
    private fun validateAndSubmit(ignoreValidationErrors: Boolean) {
        val result = formValidator.validate()

        if (result.success()) {
            submit(ignoreValidationErrors)
        } else {
            // Only the first failing field gets focus and its message, so the user fixes errors
            // one at a time.
            result.firstInvalidSnapshot()?.also {
                it.view.requestFocus()
                it.view.snackbar(it.message)
            }
        }
    }
}
