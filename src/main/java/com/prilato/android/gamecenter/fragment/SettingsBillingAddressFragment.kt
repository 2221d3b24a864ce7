/*
 * Collects a billing address in a form, checks it and hands the result to
 * SettingsBillingActivity's payment editor. onCreate reads the optional address argument and
 * restores any cached address list. onCreateView binds the views, attaches formatters and
 * validators, fills the form from the argument on first creation, and fetches saved addresses when
 * selection is allowed and none are cached. Picking one of those addresses calls onOptionSelected,
 * which refills the form by list index. Field validation runs only between onResume and onPause.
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
import com.prilato.android.gamecenter.activity.SettingsBillingActivity
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.StateAdapter
import com.prilato.android.gamecenter.utility.ZipCodeFormattingTextWatcher
import com.prilato.android.gamecenter.utility.stateAbbreviation

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue


class SettingsBillingAddressFragment : BaseFragment(), SelectOptionFragment.OnOptionSelectedListener {
    @BindView(layoutId = R.id.billing_street_address) private var billingStreetAddressField: EditText? = null
    @BindView(layoutId = R.id.billing_apt_unit) private var billingAptUnit: EditText? = null
    @BindView(layoutId = R.id.billing_city) private var billingCityField: EditText? = null
    @BindView(layoutId = R.id.billing_state) private var billingStateSpinner: Spinner? = null
    @BindView(layoutId = R.id.billing_zip_code) private var billingZipCodeField: EditText? = null
    @BindView(layoutId = R.id.billing_phone_number) private var billingPhoneNumberField: EditText? = null
    @BindView(layoutId = R.id.prefill_address) private var prefillAddressButton: View? = null
    @BindView(layoutId = R.id.confirm) private var submitButton: Button? = null

    /**
     * Replaced in onCreateView, so each new view gets validators bound to its own fields.
     */
    private var formValidator: FormValidator = FormValidator()
    /**
     * Positions in this list are the option ids that onOptionSelected receives. The list is saved
     * and restored under the "addresses" key.
     */
    val addressList: ArrayList<Address> = ArrayList()
    /**
     * Evaluates to false when the fragment has no arguments or the flag is absent.
     */
    private val allowSelection by lazy {
        this.arguments?.getBoolean(ARG_ALLOW_SELECTION) ?: false
    }
    /**
     * Only the first and last names are carried into the submitted address; every other part comes
     * from the form.
     */
    private var address: Address? = null

    /**
     * A null address empties each field it sets. The apt/unit field is never touched here, so its
     * text stays as it was.
     */
    private fun fillFields(address: Address?) {
        billingStreetAddressField!!.setText(address?.street)
        billingCityField!!.setText(address?.city)
        billingStateSpinner!!.stateAbbreviation = address?.state
        billingZipCodeField!!.setText(address?.postalCode)
        billingPhoneNumberField!!.setText(address?.phoneNumber)
    }

    /**
     * On success, the list's contents are replaced with the result (a null result counts as empty)
     * and the prefill button is hidden when nothing came back. On failure, the list and the button
     * stay as they were.
     */
    private fun loadAddresses() {
        RequestManager += newRequest<Array<Address>>(session.token, "api/account/getUniqueAddresses", { addressList.clear();addressList.addAll(it.orEmpty());prefillAddressButton!!.setGone(addressList.isEmpty()) }, { })
    }

    private fun submit() {
        // Does nothing when the host is not a SettingsBillingActivity.
        val activity = this.activity as? SettingsBillingActivity
        if (activity == null) {
            return
        }
        // The unit is joined with a single space, so "12 Main St" and "4B" become "12 Main St 4B".
        val streetAddress: String = if (billingAptUnit!!.textValue().isNullOrEmpty()) {
            billingStreetAddressField!!.textValue()
        } else {
            "${billingStreetAddressField!!.textValue()} ${billingAptUnit!!.textValue()}"
        }
        // The country is always "USA", and the names are null when no address argument was given.
        activity.showPaymentEditor(Address(address?.firstName, address?.lastName, streetAddress, billingCityField!!.textValue(), billingStateSpinner!!.stateAbbreviation, billingZipCodeField!!.textValue(), "USA", billingPhoneNumberField!!.textValue()))
    }

    private fun validateAndSubmit() {
        val result = formValidator.validate()
        if (result.success()) {
            submit()
        } else {
            // Only the first invalid field gets focus and a snackbar with its message.
            val snapshot = result.firstInvalidSnapshot()
            if (snapshot != null) {
                snapshot.view.requestFocus()
                snapshot.view.snackbar(snapshot.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.billing_address)

        address = this.arguments?.getParcelable(ARG_ADDRESS)
        // Restores the list written in onSaveInstanceState, so a recreated fragment does not have
        // to fetch it again.
        addressList.addAll(savedInstanceState?.getParcelableArrayList<Address>("addresses") ?: emptyList<Address>())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns no view when there is no container to inflate into.
        if (container == null) {
            return null
        }
        val view = inflater.inflate(R.layout.fragment_settings_billing_address, container, false)
        bindViews(view, this)
        prefillAddressButton!!.setOnClickListener(PrefillAddressClickListener(this, activity!!))
        billingPhoneNumberField!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        billingZipCodeField!!.addTextChangedListener(ZipCodeFormattingTextWatcher())
        billingStateSpinner!!.adapter = StateAdapter(activity!!)

        formValidator = FormValidator()
        formValidator.newRegexValidator(billingStreetAddressField!!, R.string.please_enter_valid_street_address,
                Config.startup.validationPatterns.street)
        formValidator.newRegexValidator(billingAptUnit!!, R.string.please_enter_valid_apt_unit,
                Config.startup.validationPatterns.aptUnit)
        formValidator.newRegexValidator(billingCityField!!, R.string.please_enter_valid_city,
                Config.startup.validationPatterns.city)
        formValidator.newSpinnerValidator(billingStateSpinner!!, R.string.select_valid_state,
                FormValidator.stateSelectedRule)

        formValidator.newRegexValidator(billingZipCodeField!!, R.string.please_enter_valid_postal_code,
                Config.startup.validationPatterns.postalCode)
        formValidator.newRegexValidator(billingPhoneNumberField!!, R.string.please_enter_phone_number,
                Config.startup.validationPatterns.phoneNumber)

        submitButton!!.setOnClickListener { validateAndSubmit() }

        // The argument address is applied only on first creation. After recreation, the form is
        // not refilled from it.
        if (savedInstanceState == null) {
            fillFields(address)
        }

        // Hidden until at least one saved address is available to prefill from.
        prefillAddressButton.setGone(addressList.isEmpty())

        // Fetches only when selection is allowed and nothing was restored from saved state.
        if (allowSelection && addressList.isEmpty()) {
            loadAddresses()
        }

        return view
    }

    override fun onOptionSelected(id: Long) {
        // The id is used as a list index. An index out of range gives null, which empties the
        // fields.
        fillFields(addressList.getOrNull(id.toInt()))
    }

    override fun onPause() {
        super.onPause()

        // Stopped while paused and restarted in onResume, so monitoring tracks the resumed state.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()

        formValidator.startMonitoring()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the same key that onCreate reads.
        outState.putParcelableArrayList("addresses", addressList)
    }

    companion object {
        const val ARG_ADDRESS = "address"
        const val ARG_ALLOW_SELECTION = "allowSelection"
    }
}
