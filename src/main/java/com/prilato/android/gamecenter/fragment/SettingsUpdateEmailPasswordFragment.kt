/*
 * Lets the signed-in user change the account email address and password. onCreateView inflates the
 * form, binds the annotated fields, fills in the current email and registers validators on a fresh
 * FormValidator. onResume and onPause start and stop that validator's monitoring. Tapping submit
 * validates first, and only a fully valid form reaches submit, which posts the email and new
 * password with the session token and closes the screen once the server accepts it.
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
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.kext.toast

class SettingsUpdateEmailPasswordFragment : BaseFragment() {

    /**
     * Filled by bindViews from the view with this id and null until onCreateView has run, which is
     * why the fields are used with !! below.
     */
    @BindView(layoutId = R.id.email_address)
    private var emailAddressField: EditText? = null

    @BindView(layoutId = R.id.new_password)
    private var newPasswordField: EditText? = null

    @BindView(layoutId = R.id.confirm_password)
    private var confirmPasswordField: EditText? = null

    @BindView(layoutId = R.id.submit)
    private var submitButton: Button? = null

    /**
     * Replaced in every onCreateView, so its validators point at the current view's fields rather
     * than those of a destroyed view.
     */
    private var formValidator = FormValidator()

    override val analyticsPath: String?
        get() = "/Settings/EmailAndPassword"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.update_email_password)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings_update_email_password, container, false)
        bindViews(v, this)

        // Prefills the current address; with no account or no address, the field starts empty.
        emailAddressField!!.setText(session.account?.emailAddress)
        // Both password fields get the default typeface, whatever the layout assigns.
        newPasswordField!!.typeface = Typeface.DEFAULT
        confirmPasswordField!!.typeface = Typeface.DEFAULT

        submitButton!!.setOnClickListener { validateAndSubmit() }

        formValidator = FormValidator()
        formValidator.newRegexValidator(
                emailAddressField!!,
                R.string.please_provide_email,
                Config.startup.validationPatterns.emailAddress
        )

        formValidator.newRegexValidator(
                newPasswordField!!,
                R.string.please_provide_password,
                Config.startup.validationPatterns.password
        )

        formValidator.newRegexValidator(
                confirmPasswordField!!,
                R.string.please_provide_password,
                Config.startup.validationPatterns.password
        )

        // Besides matching its pattern, the new password must equal the confirmation entry, or the
        // mismatch message is used.
        formValidator.newConfirmationValidator(
                newPasswordField!!,
                R.string.passwords_dont_match,
                confirmPasswordField!!
        )

        return v
    }

    override fun onPause() {
        super.onPause()
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    private fun validateAndSubmit() {
        val result = formValidator.validate()
        // On failure, only the first invalid field is focused and its message is shown as a
        // snackbar; if no invalid snapshot comes back, nothing is shown.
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
        toggleProgressIndicator(true)
        // This is reached only after validation succeeded. The confirmation value is not sent,
        // since it was already checked to match the new password.
        val emailAndPassword = ModifyEmailAndPasswordRequest(emailAddressField!!.textValue()!!, newPasswordField!!.textValue()!!)
        RequestManager.addRequest(
                RequestManager.createRequest(
                        session.token,
                        "api/account/ModifyEmailAndPassword",
                        Void::class.java,
                        emailAndPassword,
                        { _ ->
                            toggleProgressIndicator(false)
                            // Both callbacks turn the progress indicator off first, so it does not
                            // stay on after the request ends either way.
                            toast(R.string.changes_saved_successfully)

                            dismiss()
                        },
                        { e ->
                            toggleProgressIndicator(false)
                            // Falls back to the generic error string when the failure has no
                            // message; the form stays open for another try.
                            showErrorMessage(e?.message ?: getString(R.string.error_unknown))
                        }
                )
        )
    }

    private class ModifyEmailAndPasswordRequest(val email: String, val password: String)
}
