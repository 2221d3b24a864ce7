/*
 * Lets a signed-in user choose a username and accept the review guidelines, then records the
 * username on their account before moving on to rating a product. onCreateView binds the views and
 * registers a username regex check and a checkbox check. The submit button runs those checks and,
 * only if they pass, calls submit. A successful request updates the session, opens
 * RateProductFragment with the same product and finishes this activity. Validator monitoring
 * follows the pause/resume lifecycle.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.activity.SubActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.FormValidator


import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.kext.BindView

class CreateUsernameFragment : BaseFragment(), CustomLinkMovementMethod.OnLinkClickedListener {
    companion object {
        const val ARG_PRODUCT = "product"
    }

    /**
     * Body handed to newRequest; this screen only sets userName, so displayName and dateOfBirth
     * stay null.
     */
    private class AddUserInformationRequest(
            val userName: String,
            val displayName: String? = null,
            val dateOfBirth: DateTime? = null
    )

    /**
     * Null when the fragment has no arguments or no product under ARG_PRODUCT; it is only
     * forwarded to RateProductFragment.
     */
    private val product : Product? by lazy { arguments?.getParcelable<Product>(ARG_PRODUCT) }

    /**
     * Replaced in onCreateView so the validators always point at the views of the current layout.
     */
    private var formValidator = FormValidator()

    /**
     * Filled by bindViews in onCreateView; null before then, so the !! uses assume the view
     * exists.
     */
    @field:BindView(layoutId = R.id.submit_button)
    private var submitButton : Button? = null

    @field:BindView(layoutId = R.id.review_guidelines_checkbox)
    private var tosAgreeCheckbox : CheckBox? = null

    @field:BindView(layoutId = R.id.username_field)
    private var usernameField : EditText? = null

    /**
     * Expects the validator to have passed, so the username text is non-null and matches the
     * configured pattern.
     */
    private fun submit() {
        val username = usernameField!!.textValue()!!
        // Disabling blocks a second submit while the request is in flight; only the error callback
        // turns it back on.
        submitButton!!.isEnabled = false

        // On success the cached account gets the new username and loses the
        // RegisterReviewerAccount permission, so the session matches the server without a full
        // reload.
        RequestManager.addRequest(newRequest<Void>(
                session.token,
                "api/account/addUserInformation",
                AddUserInformationRequest(username),
                { _: Void? ->
                    SessionManager.partialUpdate(Account(
                            SessionManager.primary.account!!,
                            userName = username,
                            permissions = SessionManager.primary.permissions.toList().minus(
                                    "RegisterReviewerAccount")))

                    // The callback can arrive after the fragment is detached, when activity is
                    // null.
                    if (activity != null) {
                        activity!!.startActivity(Intent(activity!!, SubActivity::class.java)
                                .putExtra("fragmentClass", RateProductFragment::class.java.name)
                                .putExtra("args", bundle { this.put("product", product) }))
                    }

                    // Finishing removes this screen from the back stack, so Back does not return
                    // to username creation.
                    activity?.finish()
                },
                { apiError: APIError? ->
                    showErrorMessage(apiError?.message ?: getString(R.string.error_unknown))
                    // Lets the user correct the name and retry.
                    submitButton!!.isEnabled = true
                }
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.create_username_header)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_create_username, container, false)
        bindViews(rootView, this)

        (rootView.findViewById<View>(R.id.review_guidelines_text) as TextView).movementMethod =
                CustomLinkMovementMethod().apply {
                    // Link taps in the guidelines text are routed to onLinkClicked.
                    onLinkClickedListener = this@CreateUsernameFragment
                }

        formValidator = FormValidator()
        formValidator.newRegexValidator(
                usernameField!!,
                R.string.please_enter_valid_username,
                Config.startup.validationPatterns.username)
        formValidator.newCheckBoxValidator(tosAgreeCheckbox!!, R.string.must_agree_to_guidelines)
        submitButton!!.setOnClickListener {
            // If the username fails the regex, its field gets focus and a snackbar shows the
            // please_enter_valid_username message; nothing is sent.
            val validationResult = formValidator.validate()
            if (validationResult.success()) {
                submit()
            } else {
                validationResult.firstInvalidSnapshot()?.apply {
                    view.requestFocus()
                    view.snackbar(message)
                }
            }
        }

        return rootView
    }

    /**
     * Returns true only for terms-of-use, which opens document 1 in GfDocActivity; any other URL
     * returns false as unhandled here.
     */
    override fun onLinkClicked(url: String): Boolean = when (url) {
        "terms-of-use" -> {
            if (activity != null) {
                activity!!.startActivity(Intent(activity!!, GfDocActivity::class.java)
                        .putExtra("docId", 1))
            }

            true
        }

        else -> false
    }

    override fun onPause() {
        super.onPause()
        // Paired with startMonitoring in onResume, so the validator watches the fields only while
        // the fragment is in the foreground.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }
}
