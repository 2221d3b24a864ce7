/*
 * Registration step that creates the account's login from an e-mail address and a password. Both
 * fields are checked by FormValidator against the startup config's patterns before anything is
 * sent. A valid form sends CreateAccount; on success, SessionManager takes the response before
 * advance() moves the flow on. The validator is rebuilt with every view and only watches its
 * fields while the fragment is resumed.
 */
package com.prilato.android.gamecenter.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.response.accountregistration.CreateAccountResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.utility.FormValidator

/**
 * Registration step: creates the login (e-mail address and password), signs the new account in
 * and advances.
 */
class RegLoginFragment : RegFragment() {

    /**
     * Replaced in onCreateView, so its validators always point at the current view's fields.
     */
    private var formValidator = FormValidator()

    @field:BindView(layoutId = R.id.confirm)
    private var confirmButton: Button? = null
    @field:BindView(layoutId = R.id.email_address)
    private var emailAddressField: EditText? = null
    @field:BindView(layoutId = R.id.password)
    private var passwordField: EditText? = null

    private fun submit() {
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<CreateAccountResponse>(session.token,
                "api/AccountRegistration/CreateAccount",
                CreateAccountRequest(emailAddressField!!.textValue(), passwordField!!.textValue()), { response ->
            SessionManager.update(response)
            toggleProgressIndicator(false)
            advance()
        }, { e ->
            toggleProgressIndicator(false)
            // Falls back to a generic "try later" text when the error has no message.
            showErrorMessage(e?.message ?: getString(R.string.registration_error_try_later))
        }))
    }

    private fun validateAndSubmit() {
        // On failure, only the first invalid field is focused and its message shown; the others
        // wait for the next try.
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is made.
        container ?: return null

        val rootView = inflater.inflate(R.layout.fragment_reg_login, container, false)
        bindViews(rootView, this)

        // Password fields are drawn in a monospace face by default; this matches the e-mail
        // field's face.
        passwordField!!.typeface = Typeface.DEFAULT

        formValidator = FormValidator()
        // Each validator ties a field to its pattern and the message shown when the text does not
        // match.
        formValidator.newRegexValidator(emailAddressField!!, R.string.please_provide_email, Config.startup.validationPatterns.emailAddress)
        formValidator.newRegexValidator(passwordField!!, R.string.please_provide_password, Config.startup.validationPatterns.password)

        confirmButton!!.setOnClickListener { validateAndSubmit() }

        return rootView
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
     * The object handed to newRequest for CreateAccount, holding the two field values.
     */
    private class CreateAccountRequest(val emailAddress: String? = null, val password: String? = null)
}
