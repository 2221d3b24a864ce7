/*
 * Shows a shipping-address form, fills it from the server's first stored address when the session
 * is authenticated, and posts the edited address back after validation. onCreateView binds the
 * views, attaches the input formatters and click handlers, and registers one validation rule per
 * field; onResume and onPause start and stop that validator's monitoring. Both buttons go through
 * validateAndSubmit, which calls submit only when validation succeeds. If the server answers with
 * code 571, the form reveals the "use as is" button so the next submit can ask the server to
 * accept the address unchanged. The last address loaded from the server is carried across
 * recreation in the saved-instance bundle.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.StateAdapter
import com.prilato.android.gamecenter.utility.stateAbbreviation
import com.prilato.android.gamecenter.utility.ZipCodeFormattingTextWatcher
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.normalizedText
import com.prilato.android.gamecenter.kext.toast
import com.prilato.android.gamecenter.kext.snackbar

class SettingsShippingAddressFragment : BaseFragment() {

    companion object {
        /**
         * Bundle key under which addressOnServer is saved in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val KEY_ADDRESS = "addressOnServer"
    }

    @BindView(R.id.first_name) private var firstNameField: EditText? = null
    @BindView(R.id.last_name) private var lastNameField: EditText? = null
    @BindView(R.id.street_address) private var streetAddressField: EditText? = null
    @BindView(R.id.city) private var cityField: EditText? = null
    @BindView(R.id.state) private var stateSpinner: Spinner? = null
    @BindView(R.id.zip_code) private var zipCodeField: EditText? = null
    @BindView(R.id.phone_number) private var phoneNumberField: EditText? = null
    @BindView(R.id.save) private var saveButton: Button? = null
    @BindView(R.id.use_address_as_is) private var useAddressAsIs: Button? = null

    /**
     * Holds the first address the server returned. It is null when none came back, when the load
     * failed, or before any load.
     */
    private var addressOnServer: Address? = null
    /**
     * Replaced with a fresh instance in each onCreateView, so its rules always refer to the views
     * of the current inflation.
     */
    private var formValidator = FormValidator()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            addressOnServer = savedInstanceState.getParcelable(KEY_ADDRESS)
        }
        setTitle(R.string.shipping_address_info)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when there is no container, so bindViews never runs and every bound
        // field stays null.
        container ?: return null

        val view = inflater.inflate(R.layout.fragment_settings_shipping_address, container, false)
        bindViews(view, this)

        // The state adapter needs the host activity as its context.
        stateSpinner!!.apply {
            adapter = StateAdapter(activity!!)
        }
        phoneNumberField!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        zipCodeField!!.addTextChangedListener(ZipCodeFormattingTextWatcher())
        saveButton!!.setOnClickListener { validateAndSubmit(false) }
        useAddressAsIs!!.setOnClickListener { validateAndSubmit(true) }
        // Stays hidden until the server rejects an address with code 571; handleAddressUpdateError
        // then shows it.
        useAddressAsIs!!.visibility = View.GONE

        // Each rule pairs a field with the message shown when it fails. The text patterns come
        // from the startup configuration, and the state spinner uses a selection rule instead.
        formValidator = FormValidator()
        formValidator.apply {
            newRegexValidator(firstNameField!!, R.string.please_enter_first_name, Config.startup.validationPatterns.firstName)
            newRegexValidator(lastNameField!!, R.string.please_enter_last_name, Config.startup.validationPatterns.lastName)
            newRegexValidator(streetAddressField!!, R.string.please_enter_valid_street_address, Config.startup.validationPatterns.street)
            newRegexValidator(cityField!!, R.string.please_enter_valid_city, Config.startup.validationPatterns.city)
            newSpinnerValidator(stateSpinner!!, R.string.select_valid_state, FormValidator.stateSelectedRule)
            newRegexValidator(zipCodeField!!, R.string.please_enter_valid_postal_code, Config.startup.validationPatterns.postalCode)
            newRegexValidator(phoneNumberField!!, R.string.please_enter_phone_number, Config.startup.validationPatterns.phoneNumber)
        }

        // Only an authenticated session has a token to fetch the stored address with.
        if (session.isAuthenticated) {
            loadShippingAddress()
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Field monitoring runs only while the fragment is resumed and is restarted in onResume.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_ADDRESS, addressOnServer)
    }

    override val analyticsPath: String?
        get() = "/Settings/ShippingAddressInfo"

    /**
     * Uses only the first element of the returned array. A null or empty result leaves the fields
     * as typed and clears addressOnServer. Both the success and failure callbacks hide the
     * progress indicator.
     */
    private fun loadShippingAddress() {
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<Array<Address>>(session.token, "api/account/getUniqueAddresses",
                {
                    val address = it?.firstOrNull()
                    addressOnServer = address
                    if (address != null) {
                        firstNameField!!.setText(address.firstName)
                        lastNameField!!.setText(address.lastName)
                        streetAddressField!!.setText(address.street)
                        cityField!!.setText(address.city)
                        // The spinner is set through the stateAbbreviation extension rather than
                        // by position.
                        stateSpinner!!.stateAbbreviation = address.state
                        zipCodeField!!.setText(address.postalCode)
                        phoneNumberField!!.setText(address.phoneNumber)
                    }
                    animateProgressIndicator(false)
                },
                {
                    // A failed load forgets any previously loaded address, so a stale one is not
                    // saved in the bundle.
                    addressOnServer = null
                    animateProgressIndicator(false)
                }
        ))
    }

    /**
     * Builds the address from the normalized field text, with the country fixed to "USA", and
     * sends it with the useAsIs flag. On success it shows a toast and dismisses the fragment; on
     * failure it passes the error to handleAddressUpdateError.
     */
    private fun submit(useAsIs: Boolean) {
        animateProgressIndicator(true)

        val address = Address(firstNameField!!.normalizedText,
                lastNameField!!.normalizedText,
                streetAddressField!!.normalizedText,
                cityField!!.normalizedText,
                stateSpinner!!.stateAbbreviation,
                zipCodeField!!.normalizedText,
                "USA",
                phoneNumberField!!.normalizedText)

        RequestManager.addRequest(newRequest<Void>(session.token,
                "api/account/updateShippingAddress",
                UpdateShippingAddressRequest(address, useAsIs),
                {
                    toast(R.string.changes_saved_successfully)
                    animateProgressIndicator(false)
                    dismiss()
                },
                {
                    handleAddressUpdateError(it)
                    animateProgressIndicator(false)
                }))
    }

    private fun handleAddressUpdateError(error: APIError?) {
        // 571: the server did not recognize the entered address
        if (error != null && error.code == 571) {
            // The snackbar is anchored on the first-name field, and its action only hides the
            // progress indicator.
            firstNameField!!.snackbar(R.string.address_unrecognized, action = {
                animateProgressIndicator(false)
            })
            // From now on the form offers both choices: save again after editing, or submit the
            // address unchanged with useAsIs set to true.
            useAddressAsIs!!.visibility = View.VISIBLE
            saveButton!!.setText(R.string.update)
        } else {
            // A null error or one without a message falls back to the generic update-failure text.
            showErrorMessage(error?.message ?: getString(R.string.error_updating_shipping_address))
        }
    }

    private fun validateAndSubmit(useAsIs: Boolean) {
        val validationResult = formValidator.validate()
        if (validationResult.success()) {
            submit(useAsIs)
        } else {
            // Only the first invalid result the validator reports is acted on: its field takes
            // focus and its message appears in a snackbar anchored on that field.
            val firstInvalidResult = validationResult.firstInvalidSnapshot()
            firstInvalidResult?.apply {
                view.requestFocus()
                view.snackbar(message)
            }
        }
    }

    /**
     * Request body for updateShippingAddress, carrying the address and whether the server should
     * accept it as entered.
     */
    private class UpdateShippingAddressRequest(val address: Address? = null, val useAddressAsIs: Boolean = false)
}
