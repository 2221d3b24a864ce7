/*
 * Lets the user edit a US shipping address during checkout and saves it through the
 * CreateAddressForOrder endpoint. onCreate reads the starting address from the arguments.
 * onCreateView binds the views, fills them in and builds the validator, and onResume and onPause
 * start and stop its monitoring. A valid submit stores the returned id in
 * CheckoutManager.shippingAddressId and dismisses. Error 571 instead offers a retry that asks the
 * server to accept the address as entered.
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

import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.StateAdapter
import com.prilato.android.gamecenter.utility.stateAbbreviation

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue

class CheckoutShippingAddressFragment : BaseFragment() {

    companion object {
        const val ARG_ADDRESS = "address"
    }

    /**
     * Request body; useAddressAsIs is true only on a retry after the server reported error 571 or
     * the user chose the use-as-is path.
     */
    private class CreateAddressForOrder constructor(val address: Address, val useAddressAsIs: Boolean)

    @BindView(layoutId = R.id.shipping_first_name)
    private var firstNameField: EditText? = null

    @BindView(layoutId = R.id.shipping_last_name)
    private var lastNameField: EditText? = null

    @BindView(layoutId = R.id.shipping_street_address)
    private var streetAddressField: EditText? = null

    @BindView(layoutId = R.id.shipping_city)
    private var cityField: EditText? = null

    @BindView(layoutId = R.id.shipping_state)
    private var stateSpinner: Spinner? = null

    @BindView(layoutId = R.id.shipping_zip_code)
    private var zipCodeField: EditText? = null

    @BindView(layoutId = R.id.shipping_phone_number)
    private var phoneNumberField: EditText? = null

    @BindView(layoutId = R.id.use_address_as_is)
    private var useAsIsButton: Button? = null

    @BindView(layoutId = R.id.save)
    private var saveButton: Button? = null

    private var defaultAddress: Address? = null
    /**
     * Replaced in onCreateView so its validators point at the current views; this first instance
     * only serves until a view exists.
     */
    private var formValidator = FormValidator()

    /**
     * Compares the eight fields this screen edits but not id, so an address with another id but
     * the same content still counts as unchanged.
     */
    private fun equalsByContent(address: Address, other: Address?) : Boolean =
            address.firstName == other?.firstName &&
            address.lastName == other?.lastName &&
            address.street == other?.street &&
            address.city == other?.city &&
            address.state == other?.state &&
            address.postalCode == other?.postalCode &&
            address.country == other?.country &&
            address.phoneNumber == other?.phoneNumber

    private fun submit(useAddressAsIs: Boolean) {
        // Country is always "USA" and the state comes from the spinner's abbreviation, so the form
        // only builds US addresses.
        val address = Address(
                firstNameField!!.textValue(),
                lastNameField!!.textValue(),
                streetAddressField!!.textValue(),
                cityField!!.textValue(),
                stateSpinner!!.stateAbbreviation,
                zipCodeField!!.textValue(),
                "USA",
                phoneNumberField!!.textValue())
        // Unchanged from the argument address, so dismiss without a request and leave
        // CheckoutManager.shippingAddressId as it was.
        if (equalsByContent(address, defaultAddress)) {
            dismiss()
            return
        }
        // Both the success and error callbacks turn this indicator off again.
        toggleProgressIndicator(true)

        // Create new address
        RequestManager.addRequest(newRequest<Address>(
                session.token,
                "api/Checkout/CreateAddressForOrder",
                CreateAddressForOrder(address, useAddressAsIs),
                { result: Address? ->
                    CheckoutManager.shippingAddressId = result!!.id
                    toggleProgressIndicator(false)
                    dismiss()
                },
                { error: APIError? ->
                    // 571: the address was not recognized
                    if (error?.code == 571) {
                        // The snackbar action runs validation again and resubmits with
                        // useAddressAsIs true; the activity check skips it if the fragment has
                        // been detached by the time the user taps.
                        firstNameField.snackbar(R.string.address_unrecognized) {
                            setAction(R.string.use_as_is) {
                                if (activity != null) {
                                    validateAndSubmit(true) // use as is
                                }
                            }
                        }
                        // Once the address is unrecognized, Save becomes Update and still sends
                        // false so the server checks the edited address again, while the revealed
                        // button sends true.
                        saveButton!!.setText(R.string.update)
                        useAsIsButton!!.visibility = View.VISIBLE
                    } else {
                        // Prefers the server's message and falls back to the generic string when
                        // the error or its message is null.
                        showErrorMessage(error?.message
                                ?: activity?.getString(R.string.error_editing_shipping_address))
                    }
                    toggleProgressIndicator(false)
                }))
    }

    /**
     * Nothing is sent unless every validator passes; otherwise the first invalid view gets focus
     * and shows its message.
     */
    private fun validateAndSubmit(useAddressAsIs: Boolean) {
        val result = formValidator.validate()
        if (result.success()) {
            submit(useAddressAsIs)
        } else {
            val snapshot = result.firstInvalidSnapshot()
            if (snapshot != null) {
                snapshot.view.requestFocus()
                snapshot.view.snackbar(snapshot.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.shipping_address)
        // Null when no address argument is given; the form then starts empty and any valid entry
        // leads to a request.
        defaultAddress = arguments?.getParcelable(ARG_ADDRESS)
    }

    override val analyticsPath: String?
        get() = "/Checkout/EditShippingInfo"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container no view is inflated, so bindViews never runs and the fields stay null.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.fragment_checkout_shipping_address, container, false)
        bindViews(view, this)
        // Needs an attached activity because of the non-null assertion.
        stateSpinner!!.adapter = StateAdapter(activity!!)
        phoneNumberField!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        formValidator = FormValidator()
        formValidator.newRegexValidator(firstNameField!!, R.string.please_enter_first_name, Config.startup.validationPatterns.firstName)
        formValidator.newRegexValidator(lastNameField!!, R.string.please_enter_last_name, Config.startup.validationPatterns.lastName)
        formValidator.newRegexValidator(streetAddressField!!, R.string.please_enter_valid_street_address, Config.startup.validationPatterns.street)
        formValidator.newRegexValidator(cityField!!, R.string.please_enter_valid_city, Config.startup.validationPatterns.city)
        // Position 0 fails, so the adapter's first entry never counts as a chosen state.
        formValidator.newSpinnerValidator(stateSpinner!!, R.string.select_valid_state, { position: Int, _: Long ->
            position > 0
        })
        formValidator.newRegexValidator(zipCodeField!!, R.string.please_enter_valid_postal_code, Config.startup.validationPatterns.postalCode)
        formValidator.newRegexValidator(phoneNumberField!!, R.string.please_enter_phone_number, Config.startup.validationPatterns.phoneNumber)

        // Stays hidden until the server answers with error 571.
        useAsIsButton!!.visibility = View.GONE
        useAsIsButton!!.setOnClickListener { validateAndSubmit(true) }
        saveButton!!.setOnClickListener { validateAndSubmit(false) }

        // A local copy of the property lets it be used as non-null inside the if.
        val defaultAddress = defaultAddress
        if (defaultAddress != null) {
            firstNameField!!.setText(defaultAddress.firstName)
            lastNameField!!.setText(defaultAddress.lastName)
            streetAddressField!!.setText(defaultAddress.street)
            cityField!!.setText(defaultAddress.city)
            // Setting the abbreviation selects the matching spinner entry, reading the same
            // property that submit uses.
            stateSpinner!!.stateAbbreviation = defaultAddress.state
            zipCodeField!!.setText(defaultAddress.postalCode)
            phoneNumberField!!.setText(defaultAddress.phoneNumber)
        }
        return view
    }

    override fun onDestroyView() {
        // Hides the keyboard while the fields are still attached.
        activity?.let { it.hideSoftKeyboard() }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Monitoring only runs while the fragment is resumed, paired with startMonitoring in
        // onResume.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }
}
