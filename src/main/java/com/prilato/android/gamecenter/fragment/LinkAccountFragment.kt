/*
 * Links a social sign-in identity to an existing account after the user re-enters the password for
 * a known email address. onCreateView fills the dialog from its arguments, wires the disclaimer
 * links, registers a password validator, and makes the link button call validateAndSubmit.
 * Validation gates submit, which authenticates the email and password. On success, submit passes
 * the returned token and bulletins to linkAccounts, which adds the provider identity and reports a
 * combined SessionResponse to the hosting activity. The link button is disabled while a request is
 * sent and re-enabled on an error or when linking succeeds.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Bulletin
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateIdentityRequest
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateRequest
import com.prilato.android.gamecenter.api.retail.response.account.AddRemoveSignInIdentityResponse
import com.prilato.android.gamecenter.api.retail.response.account.AuthenticateResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.FormValidator

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.toast
import com.prilato.android.gamecenter.kext.textValue
import com.prilato.android.gamecenter.kext.dpToPx

class LinkAccountFragment : DialogFragment() {

    /**
     * Implemented by the hosting activity. The fragment reaches it through a safe cast, so an
     * activity without this interface gets no callback.
     */
    interface SocialAccountLinkListener {
        fun onSocialAccountLinked(sr: SessionManager.SessionResponse)
    }

    @BindView(layoutId = R.id.link_account)
    internal var linkButton: Button? = null
    @BindView(layoutId = R.id.email_address)
    private var emailAddressLabel: TextView? = null
    @BindView(layoutId = R.id.name)
    private var instructionsLabel: TextView? = null
    @BindView(layoutId = R.id.password)
    private var passwordField: EditText? = null
    @BindView(layoutId = R.id.photo)
    private var photo: ImageView? = null

    /**
     * Evaluated on first use, in onCreateView. The double-bang throws if the arguments or the
     * email key are missing, so this argument is required.
     */
    private val emailAddress: String by lazy { arguments?.getString(ARG_EMAIL_ADDRESS)!! }

    private var formValidator = FormValidator()

    /**
     * gfToken is the token from the authenticate response and authorizes addSignInIdentity. The
     * provider name and provider token come from the arguments, and if either is absent the nested
     * let blocks send no request.
     */
    private fun linkAccounts(gfToken: Token, gfBulletins: List<Bulletin>) {
        linkButton!!.isEnabled = false

        arguments?.getString(ARG_TOKEN)?.let { providerToken ->

            arguments?.getString(ARG_PROVIDER)?.let { provider ->

                RequestManager.addRequest(
                    RequestManager.createRequest<AuthenticateIdentityRequest, AddRemoveSignInIdentityResponse>(
                        gfToken,
                        "api/account/addSignInIdentity",
                        AddRemoveSignInIdentityResponse::class.java,
                        AuthenticateIdentityRequest(
                            AuthenticateIdentityRequest.IdentityToken(
                                provider,
                                providerToken
                            )
                        ),
                        { sr ->
                            if (activity != null) {
                                // Every callback checks activity first, so nothing runs against
                                // the view or host once the fragment is detached.
                                linkButton!!.isEnabled = true
                                (activity as? SocialAccountLinkListener)?.onSocialAccountLinked(
                                    object : SessionManager.SessionResponse {
                                        // The account comes from the link response, while the
                                        // bulletins and token come from the earlier authenticate
                                        // response. Together they form one SessionResponse.
                                        override val account: Account? = sr!!.account
                                        override val bulletins: List<Bulletin> = gfBulletins
                                        override val token: Token? = gfToken
                                    }
                                )
                            }
                        },
                        { error ->
                            if (activity != null) {
                                // Uses the server's message when present and falls back to the
                                // localized unable_to_link string when the error or its message is
                                // null.
                                val errorMessage =
                                    error?.message ?: getString(R.string.unable_to_link)
                                toast(errorMessage)
                                linkButton!!.isEnabled = true
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * Does nothing if the view has no context. Otherwise Glide fades the image in, caches it with
     * the AUTOMATIC strategy, and rounds the corners by AVATAR_RADIUS dp converted to pixels for
     * this context's density.
     */
    private fun setImageUrlRounded(view: ImageView, url: String) {
        view.context?.let { context ->
            Glide
                .with(context)
                .asDrawable()
                .load(url)
                .transition(GenericTransitionOptions.with(R.anim.fade_in_image_load))
                .apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .transform(RoundedCorners(AVATAR_RADIUS.dpToPx(context)))
                    .placeholder(0))
                .into(view)
        }
    }

    /**
     * First step of linking: it verifies the password against the email from the arguments, using
     * the primary session's token for the request. The password is asserted non-null, which relies
     * on the validator having passed.
     */
    private fun submit() {
        val sm = SessionManager.primary
        linkButton!!.isEnabled = false
        RequestManager.addRequest(
            RequestManager.createRequest<AuthenticateRequest, AuthenticateResponse>(
                sm.token,
                "api/account/authenticate",
                AuthenticateResponse::class.java,
                AuthenticateRequest(emailAddress, passwordField!!.textValue()!!),
                { sr ->
                    if (activity != null) {
                        // Asserts that a successful authenticate response carries a token. The
                        // same bulletins are later handed to the listener.
                        linkAccounts(sr!!.token!!, sr.bulletins)
                    }
                },
                { error ->
                    if (activity != null) {
                        val errorMessage =
                            error?.message ?: getString(R.string.error_signing_in)
                        toast(errorMessage)
                        linkButton!!.isEnabled = true
                    }
                }
            )
        )
    }

    private fun validateAndSubmit() {
        val validationResult = formValidator.validate()
        if (validationResult.success()) {
            submit()
        } else {
            // Focuses the first invalid field and shows its message in a snackbar anchored to that
            // field. Nothing happens if there is no snapshot.
            validationResult.firstInvalidSnapshot()?.apply {
                view.requestFocus()
                view.snackbar(this.message)
            }
        }
    }

    /**
     * Receives the target of a clicked disclaimer link. "tos" and "pp" open GfDocActivity with
     * docId 1 or 2 and return true, and any other target returns false.
     */
    private val disclaimerLinkHandler: (String) -> Boolean = { what ->
        when (what) {
            "tos" -> {
                activity?.apply {
                    startActivity(Intent(this, GfDocActivity::class.java).apply {
                        putExtra("docId", 1)
                    })
                }
                true
            }
            "pp" -> {
                activity?.apply {
                    startActivity(Intent(this, GfDocActivity::class.java).apply {
                        putExtra("docId", 2)
                    })
                }
                true
            }
            else -> false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_link_account, container, false)

        // bind the annotated view fields
        bindViews(view, this)

        // The first access to emailAddress happens here, so a missing email argument fails while
        // the view is being created.
        emailAddressLabel!!.text = emailAddress
        arguments?.getString(ARG_NAME)?.let { name ->
            instructionsLabel!!.text = getString(R.string.please_sign_in_to_link_f, name)
        }
        arguments?.getString(ARG_PHOTO_URL)?.let { photoUrl ->
            setImageUrlRounded(photo!!, photoUrl)
        }

        view.findViewById<TextView>(R.id.disclaimer).apply {
            val cmm = CustomLinkMovementMethod()
            cmm.setOnLinkClicked(disclaimerLinkHandler)
            movementMethod = cmm
        }

        // A new validator is created on each view creation, so it holds only the rule for the
        // current password field.
        formValidator = FormValidator()
        formValidator.newRegexValidator(
            passwordField!!,
            R.string.please_provide_password,
            Config.startup.validationPatterns.password
        )

        // hookup form buttons
        linkButton!!.setOnClickListener { validateAndSubmit() }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Monitoring is paired with the resume and pause lifecycle, so it runs only while the
        // fragment is in the foreground.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    companion object {

        /**
         * Bundle keys read from arguments. The email is required, name and photo URL are optional
         * display values, and provider and token are both needed for linkAccounts to send its
         * request.
         */
        const val ARG_EMAIL_ADDRESS: String = "emailAddress"
        const val ARG_NAME: String = "name"
        const val ARG_PHOTO_URL: String = "photoUrl"
        const val ARG_PROVIDER: String = "provider"
        const val ARG_TOKEN: String = "token"

        /**
         * In dp, and converted to pixels with dpToPx before it is passed to RoundedCorners.
         */
        private const val AVATAR_RADIUS: Int = 10
    }
}
