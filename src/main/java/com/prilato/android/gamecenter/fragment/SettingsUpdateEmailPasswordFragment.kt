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
import f.a.a.a.a.s
import f.a.a.a.f.b_2
import f.a.a.a.g.d_2
import f.a.a.b.b.a_2.a_3
import f.a.a.b.b.c_2

class SettingsUpdateEmailPasswordFragment : BaseFragment() {

    @a_3(layoutId = R.id.email_address)
    private var emailAddressField: EditText? = null

    @a_3(layoutId = R.id.new_password)
    private var newPasswordField: EditText? = null

    @a_3(layoutId = R.id.confirm_password)
    private var confirmPasswordField: EditText? = null

    @a_3(layoutId = R.id.submit)
    private var submitButton: Button? = null

    private val formValidator = FormValidator()

    override val analyticsPath: String?
        get() = "/Settings/EmailAndPassword"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.update_email_password)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_settings_update_email_password, container, false)
        c_2.a(v, this)

        // A missing account leaves the email field empty.
        emailAddressField!!.setText(session.account?.emailAddress)
        // Both password fields get the default typeface, overriding whatever typeface they had
        // from the layout.
        newPasswordField!!.typeface = Typeface.DEFAULT
        confirmPasswordField!!.typeface = Typeface.DEFAULT

        submitButton!!.setOnClickListener { validateAndSubmit() }

        formValidator.newRegexValidator(
                emailAddressField,
                R.string.please_provide_email,
                Config.startup.validationPatterns.emailAddress
        )

        formValidator.newRegexValidator(
                newPasswordField,
                R.string.please_provide_password,
                Config.startup.validationPatterns.password
        )

        formValidator.newRegexValidator(
                confirmPasswordField,
                R.string.please_provide_password,
                Config.startup.validationPatterns.password
        )

        // Checks the confirm field against the new password; it is registered in addition to the
        // pattern checks above.
        formValidator.newConfirmationValidator(
                newPasswordField,
                R.string.passwords_dont_match,
                confirmPasswordField
        )

        return v
    }

    /**
     * Monitoring runs only while the fragment is resumed; onResume restarts what this stops.
     */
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
        if (result.success()) {
            submit()
        } else {
            // Only the first invalid field gets focus and a message; nothing is shown if no
            // snapshot is returned.
            result.firstInvalidSnapshot()?.let {
                it.view.requestFocus()
                d_2.a(it.view, it.message)
            }
        }
    }

    private fun submit() {
        toggleProgressIndicator(true)
        // Both values are forced non-null, so a null here throws before any request is queued.
        val emailAndPassword = ModifyEmailAndPasswordRequest(b_2.a(emailAddressField!!)!!, b_2.a(newPasswordField!!)!!)
        // The response type is Void, so success only confirms the save and closes the screen.
        RequestManager.addRequest(
                RequestManager.createRequest(
                        session.token,
                        "api/account/ModifyEmailAndPassword",
                        Void::class.java,
                        emailAndPassword,
                        { _ ->
                            toggleProgressIndicator(false)
                            s.a(this, R.string.changes_saved_successfully)

                            dismiss()
                        },
                        { e ->
                            toggleProgressIndicator(false)
                            // Falls back to the generic error text when the error or its message
                            // is null.
                            showErrorMessage(e?.message ?: s.a(this, R.string.error_unknown))
                        }
                )
        )
    }

    private class ModifyEmailAndPasswordRequest(val email: String, val password: String)
}
