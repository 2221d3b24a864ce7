/*
 * Runs the registration step that collects an email address, a password and a "how did you hear"
 * answer, then creates the account on the server. The answers are fetched once in onCreate, or
 * restored from saved state, into the shared referrers list. The spinner adapter reads that list
 * directly. onCreateView binds the views and builds a fresh validator, which monitors input only
 * between onResume and onPause. A valid submit sends the request, and its success callback updates
 * the session, moves to the next step, blocks going back and saves the credentials.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.RegistrationActivity
import com.prilato.android.gamecenter.api.retail.`object`.StringKeyValuePair
import com.prilato.android.gamecenter.api.retail.response.accountregistration.CreateAccountResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.clearThenAdd
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.kext.BindView

class RegistrationLoginFragment : RegistrationFragment() {

    /**
     * Backing list for the spinner. After loading, index 0 holds a placeholder with a null key and
     * the server answers follow it. The list is saved whole, placeholder included, in
     * onSaveInstanceState.
     */
    private val referrers = ArrayList<StringKeyValuePair>()
    private var formValidator = FormValidator()

    @field:BindView(layoutId = R.id.confirm)
    private var confirmButton: Button? = null
    @field:BindView(layoutId = R.id.email_address)
    private var emailAddressField: EditText? = null
    @field:BindView(layoutId = R.id.password)
    private var passwordField: EditText? = null
    @field:BindView(layoutId = R.id.how_did_you_hear)
    private var referrerSpinner: Spinner? = null

    private var adapter: HowDidYouHearAboutUsAdapter? = null

    private fun loadReferrers() {
        val request = newRequest<Array<StringKeyValuePair>>(session.token, "api/AccountRegistration/GetHowDidYouHearAnswers", { response ->
            referrers.clearThenAdd(response!!.toList())
            // Sorts by value ignoring case, so "friend" comes before "Google". Any null value
            // throws here.
            referrers.sortWith(kotlin.Comparator { lhs, rhs -> lhs.value!!.compareTo(rhs.value!!, true) })
            // Placeholder entry at position 0; the spinner validator rejects it
            referrers.add(0, StringKeyValuePair(key = null, value = getString(R.string.how_did_you_hear_about_prilato)))
            // The adapter reports its count and items from referrers, so it must be told that the
            // list changed.
            this.adapter!!.notifyDataSetChanged()
        }, { e -> showErrorMessage(e?.message ?: getString(R.string.registration_error_try_later)) })
        RequestManager.addRequest(request)
    }

    private fun submit() {
        // The spinner position is used directly as the index into referrers. The placeholder's
        // null key ends the submit without sending a request.
        val referrer = referrers.getOrNull(referrerSpinner!!.selectedItemPosition)?.key ?: return
        val emailAddress = emailAddressField!!.textValue()!!
        val password = passwordField!!.textValue()!!

        // Both callbacks turn the indicator off again.
        toggleProgressIndicator(true)
        val request = newRequest<CreateAccountResponse>(session.token, "api/AccountRegistration/CreateAccount", CreateAccountRequest(emailAddress, password, referrer), { response ->
            SessionManager.update(response)
            // Advances before blocking backtrack, then saves the email and password that were
            // captured when the request was built.
            advance()
            registrationHost!!.blockBacktrack()
            (activity as? RegistrationActivity)?.saveCredentials(emailAddress, password)
            toggleProgressIndicator(false)
        }, { e ->
            showErrorMessage(e?.message ?: getString(R.string.registration_error_try_later))
            toggleProgressIndicator(false)
        })
        RequestManager.addRequest(request)
    }

    private fun validateAndSubmit() {
        val result = formValidator.validate()
        if (result.success()) {
            submit()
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

        if (savedInstanceState != null) {
            val referrers = savedInstanceState.getParcelableArrayList<StringKeyValuePair>("referrers")
            // A restored list already contains the placeholder, so the check below skips
            // reloading.
            if (referrers != null) this.referrers.addAll(referrers)
        }

        // The adapter is created here, before loadReferrers, so the load callback can rely on it.
        adapter = HowDidYouHearAboutUsAdapter(activity!!)

        if (referrers.isEmpty()) {
            loadReferrers()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container, no view is inflated and no validator or listener is set up.
        container ?: return null

        val rootView = inflater.inflate(R.layout.fragment_registration_login, container, false)
        // Binds the annotated view fields
        bindViews(rootView, this)

        passwordField!!.typeface = Typeface.DEFAULT

        // A new validator is built on every view creation so its rules point at the newly bound
        // views rather than old ones.
        formValidator = FormValidator()
        formValidator.newRegexValidator(emailAddressField!!, R.string.please_provide_email, Config.startup.validationPatterns.emailAddress)
        formValidator.newRegexValidator(passwordField!!, R.string.please_provide_password, Config.startup.validationPatterns.password)
        // Position 0 is the placeholder, so only real answers pass.
        formValidator.newSpinnerValidator(referrerSpinner!!, R.string.please_select_valid_option, { i, _ -> i > 0 })

        referrerSpinner?.adapter = adapter
        confirmButton!!.setOnClickListener {
            validateAndSubmit()
        }

        return rootView
    }

    override fun onPause() {
        super.onPause()
        // Monitoring pauses with the fragment and resumes in onResume.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("referrers", referrers)
    }

    override val analyticsPath: String?
        get() = "/Registration/CreateLogin"

    /**
     * Ignores ArrayAdapter's own storage: count and items come from referrers, showing each pair's
     * value.
     */
    private inner class HowDidYouHearAboutUsAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item) {

        init {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        override fun getCount(): Int {
            return referrers.size
        }

        override fun getItem(position: Int): String? {
            return referrers[position].value
        }

    }

    /**
     * Request body for CreateAccount, where the answer holds the selected pair's key.
     */
    private class CreateAccountRequest(val emailAddress: String? = null, val password: String? = null, val howDidYouHearAboutAnswer: String? = null)

}
