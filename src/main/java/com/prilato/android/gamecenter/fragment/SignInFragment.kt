/*
 * Runs the sign-in screen, offering either email and password or Google sign-in, and sends people
 * who need an account into registration. onCreateView inflates a layout chosen by argument, binds
 * the annotated fields and registers click listeners. The Sign In button checks the form through
 * formValidator and then posts to the authenticate endpoint. The Google button opens Google's
 * sign-in screen, and its result comes back through onActivityResult to the identity endpoint. A
 * server error with code 111 opens a LinkAccountFragment, which reports back through
 * onSocialAccountLinked. Every success path ends in completeSignIn, and validation monitoring runs
 * only between onResume and onPause.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.GiftCertActivity
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.activity.RegBuyerActivity
import com.prilato.android.gamecenter.activity.RegPartialActivity
import com.prilato.android.gamecenter.activity.RegReacActivity
import com.prilato.android.gamecenter.activity.RegRenterActivity
import com.prilato.android.gamecenter.activity.SubActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateIdentityRequest
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateRequest
import com.prilato.android.gamecenter.api.retail.response.account.AuthenticateResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.utility.FormValidator
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue
import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.kext.inflate

/**
 * Implements SocialAccountLinkListener so that a LinkAccountFragment opened by displayLinkPrompt
 * can hand back the session it gets after linking.
 */
class SignInFragment : BaseFragment(), LinkAccountFragment.SocialAccountLinkListener {

    companion object {
        /**
         * Keys read from this fragment's arguments. EXTRA_RSVI is also reused as the extra key on
         * the GiftCertActivity intent.
         */
        const val ARG_LAYOUT_RES_ID = "layoutResId"
        const val ARG_REG_MODE = "regMode"
        const val ARG_REG_EXTRAS = "regExtras"
        const val EXTRA_REDIRECT = "redirect"
        const val EXTRA_RSVI = "rentalStoredValueInfo"

        /**
         * Passed to startActivityForResult for the Google sign-in screen and matched again in
         * onActivityResult.
         */
        private const val RQCODE_GOOGLE_SIGN_IN = 100

        /**
         * Lets displayLinkPrompt find and remove an earlier link prompt before showing a new one.
         */
        private const val TAG_LINK_ACCOUNT = "linkAccount"
    }

    /**
     * Optional callbacks for the host activity. The fragment casts with as?, so an activity that
     * doesn't implement this just gets no callbacks.
     */
    interface SignInListener {
        fun onComplete()
        fun onRegistrationLaunched()
        fun onSaveAndComplete(emailAddress: String, password: String)
    }

    /**
     * Set by bindViews in onCreateView and null until then, which is why trySignIn checks it
     * before use.
     */
    @BindView(layoutId = R.id.email_address)
    var emailAddressField: EditText? = null

    @BindView(layoutId = R.id.password)
    private var passwordField: EditText? = null

    @BindView(layoutId = R.id.sign_in)
    private var signInButton: View? = null

    @BindView(layoutId = R.id.google_sign_in)
    private var googleSignInButton: View? = null

    private var googleSignInClient : GoogleSignInClient? = null

    /**
     * Replaced with a fresh instance in onCreateView. This initial instance means onResume and
     * onPause always have an object to call.
     */
    private var formValidator : FormValidator = FormValidator()

    /**
     * Read once, on first access, from the arguments. The as? cast gives null when the key is
     * missing or holds another type.
     */
    private val rentalStoredValueInfo : CertificatePlanOption? by lazy {
        (arguments?.getParcelable<Parcelable>(EXTRA_RSVI) as? CertificatePlanOption)
    }

    private val redirectIntent : Intent? by lazy {
        (arguments?.getParcelable<Parcelable>(EXTRA_REDIRECT) as? Intent)
    }

    private val registrationExtras : Bundle? by lazy {
        (arguments?.getParcelable<Parcelable>(ARG_REG_EXTRAS) as? Bundle)
    }

    /**
     * Finishes every successful sign-in: starts the follow-on activity, notifies the host, then
     * stores the session. If the fragment has no activity, none of these steps run, including
     * SessionManager.update.
     */
    private fun completeSignIn(
            sessionResponse: SessionManager.SessionResponse,
            emailAddress: String,
            password: String,
            saveCreds: Boolean
    ) {
        activity?.let {
            // Process redirect
            //

            val storedValueInfo = rentalStoredValueInfo
            // Stored value info wins over the redirect. If both are present, GiftCertActivity
            // opens and redirectIntent is ignored.
            val intent = if (storedValueInfo != null) {
                Intent(it, GiftCertActivity::class.java).apply {
                        putExtra(EXTRA_RSVI, storedValueInfo)
                }
            } else {
                redirectIntent
            }
            // When neither value is present, no activity is started and only the listener and
            // session steps run.
            intent?.let { i -> startActivity(i) }

            // Call completion listeners if this activity implements SignInListener
            //
            (it as? SignInListener)?.let { l: SignInListener ->
                if (saveCreds) l.onSaveAndComplete(emailAddress, password)
                else l.onComplete()
            }

            // Update session manager
            SessionManager.update(sessionResponse)
        }
    }

    /**
     * Linked social accounts have no password, so the password is empty and saving is off. The
     * email falls back to an empty string when the account has none.
     */
    override fun onSocialAccountLinked(sr: SessionManager.SessionResponse) =
            completeSignIn(sr, sr.account?.emailAddress ?: "", "", false)

    private fun displayLinkPrompt(account: GoogleSignInAccount) {
        // Removing the old prompt and adding the new one in one transaction keeps at most one
        // prompt under this tag. The back stack entry lets Back dismiss it.
        activity!!.supportFragmentManager.run {
            val transaction = beginTransaction()
            findFragmentByTag(TAG_LINK_ACCOUNT)?.let {
                transaction.remove(it)
            }
            transaction.addToBackStack(null)
            LinkAccountFragment().apply {
                // The ID token and profile details are handed to LinkAccountFragment as arguments.
                // A null photo URL stays null instead of becoming a string.
                arguments = bundle { b: Bundle ->
                    b.put("token", account.idToken)
                    b.put("provider", "Google")
                    b.put("emailAddress", account.email)
                    b.put("name", account.givenName)
                    b.put("photoUrl", account.photoUrl?.toString())
                }
            }.show(transaction, TAG_LINK_ACCOUNT)
        }
    }

    /**
     * Turns the Google result into a server session. An ApiException, a null account or a null
     * email each show an error and stop. Otherwise the Google ID token goes to
     * authenticateIdentity.
     */
    private fun handleGoogleSignInResult(task: Task<GoogleSignInAccount>) {
        val account: GoogleSignInAccount?
        try {
            account = task.getResult(ApiException::class.java)
        } catch (e: ApiException) {
            showErrorMessage(R.string.unable_to_sign_you_in)
            Crashlytics.logException(e)
            return
        }

        if (account?.email == null) {
            showErrorMessage(R.string.unable_to_sign_you_in)
            Crashlytics.log("Got a null email while trying to link")
            return
        }

        // Takes the session token once, before the request is built.
        val session = session
        toggleProgressIndicator(true)

        RequestManager.addRequest(RequestManager.createRequest(
                session.token,
                "api/account/authenticateIdentity",
                AuthenticateResponse::class.java,
                AuthenticateIdentityRequest(AuthenticateIdentityRequest.IdentityToken(
                        "Google",
                        account.idToken
                ), true),
                { response: AuthenticateResponse? ->
                    toggleProgressIndicator(false)
                    // account.email was checked for null above, so the !! here relies on that
                    // earlier return.
                    completeSignIn(response!!, account.email!!, "", false)
                },
                { e: APIError? ->
                    toggleProgressIndicator(false)
                    // Error code 111 leads to the account link prompt
                    when (e?.code) {
                        // Code 111 means the request needs the account-link prompt. Any other
                        // error shows the server message, or the unable_to_link string when there
                        // is none.
                        111 -> displayLinkPrompt(account!!)
                        else -> showErrorMessage(e?.message ?: this@SignInFragment.getString(R.string.unable_to_link))
                    }
                }
        ))
    }

    /**
     * Only reached after validation has passed, so both fields have bound views and text.
     */
    private fun submit(saveCreds: Boolean) {
        hideErrorPane()
        toggleProgressIndicator(true)

        // The captured email and password are passed to completeSignIn on success, together with
        // saveCreds.
        val email = emailAddressField!!.textValue()!!
        val password = passwordField!!.textValue()!!

        RequestManager.addRequest(RequestManager.createRequest(
                session.token,
                "api/account/authenticate",
                AuthenticateResponse::class.java,
                AuthenticateRequest(email, password),
                { response: AuthenticateResponse? ->
                    completeSignIn(response!!, email, password, saveCreds)
                },
                { e: APIError? ->
                    showErrorMessage(e?.message ?: this@SignInFragment.getString(R.string.error_signing_in))
                    // On failure the error message is shown and the progress indicator is cleared,
                    // leaving the form ready to retry.
                    toggleProgressIndicator(false)
                }
        ))
    }

    override val analyticsPath: String?
        get() = "/SignIn"

    override fun setsTitle(): Boolean = false

    /**
     * On failure the first invalid field gets focus and a snackbar with its message, and no
     * request is sent.
     */
    private fun validateAndSubmit(saveCreds: Boolean) {
        formValidator.validate().let {
            if (it.success()) submit(saveCreds)
            else it.firstInvalidSnapshot()?.let { snapshot ->
                snapshot.view.requestFocus()
                snapshot.view.snackbar(snapshot.message)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are left to the superclass call above.
        if (requestCode == RQCODE_GOOGLE_SIGN_IN) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .let { handleGoogleSignInResult(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asks for an ID token for Config.googleSignInClientId plus the email address.
        // handleGoogleSignInResult and the link prompt both need these values.
        googleSignInClient = GoogleSignIn.getClient(activity!!,
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(Config.googleSignInClientId)
                        .requestEmail()
                        .build())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container nothing is inflated, so the annotated fields stay null.
        if (container == null) return null
        // The layout ID comes from the arguments and defaults to fragment_sign_in when the key or
        // the arguments are missing.
        val view = container.inflate(arguments?.getInt(ARG_LAYOUT_RES_ID, R.layout.fragment_sign_in) ?: R.layout.fragment_sign_in)

        // Bind the annotated views
        bindViews(view, this)

        // Click listener for "Create Account" button
        view.findViewById<View>(R.id.create_account).setOnClickListener {
            // getInt gives 0 when the key is absent. 1 opens buyer registration and 2 opens
            // partial registration. Otherwise reactivation is chosen if the session allows it,
            // else renter registration. For example, with no regMode and canReactivate false,
            // RegRenterActivity opens.
            val regMode = arguments?.getInt(ARG_REG_MODE)
            when {
                regMode == 1 -> activity?.let {
                    it.startActivity(Intent(it, RegBuyerActivity::class.java).apply {
                        putExtra("eventOnComplete", arguments?.getParcelable<RegActivity.EventData>("eventOnComplete"))
                        registrationExtras?.let { e -> putExtras(e) }
                        redirectIntent?.let { i -> putExtra("redirIntent", i) }
                    })
                }
                regMode == 2 -> activity?.let {
                    it.startActivity(Intent(it, RegPartialActivity::class.java).apply {
                        putExtra("eventOnComplete", arguments?.getParcelable<RegActivity.EventData>("eventOnComplete"))
                        registrationExtras?.let { e -> putExtras(e) }
                        redirectIntent?.let { i -> putExtra("redirIntent", i) }
                    })
                }
                session.canReactivate -> activity?.let {
                    it.startActivity(Intent(it, RegReacActivity::class.java).apply {
                        putExtra("eventOnComplete", arguments?.getParcelable<RegActivity.EventData>("eventOnComplete"))
                        registrationExtras?.let { e -> putExtras(e) }
                        redirectIntent?.let { i -> putExtra("redirIntent", i) }
                        // Here the stored value info is sent under the key "rsvi", not under
                        // EXTRA_RSVI.
                        rentalStoredValueInfo?.let { o -> putExtra("rsvi", o) }
                    })
                }
                else -> activity?.let {
                    it.startActivity(Intent(it, RegRenterActivity::class.java).apply {
                        registrationExtras?.let { e -> putExtras(e) }
                        redirectIntent?.let { i -> putExtra("redirIntent", i) }
                        rentalStoredValueInfo?.let {o -> putExtra("rsvi", o) }
                    })
                }
            }
            (activity as? SignInListener)?.onRegistrationLaunched()
        }

        // Click listener for "Forgot Password?" button
        view.findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            // Redirect to password recovery
            //
            activity?.let {
                // Opens password recovery as ForgotPasswordFragment inside SubActivity, with the
                // email already filled in from the field.
                it.startActivity(Intent(it, SubActivity::class.java).apply {
                    putExtra("fragmentClass", ForgotPasswordFragment::class.java.name)
                    putExtra("args", bundle { b: Bundle ->
                        b.put("emailAddress", emailAddressField!!.textValue())
                    })
                })
            }
        }

        formValidator = FormValidator()
        // Each field is checked against a regex from the startup config, and its string resource
        // is the message shown when the check fails.
        formValidator.newRegexValidator(emailAddressField!!, R.string.please_provide_email, Config.startup.validationPatterns.emailAddress)
        formValidator.newRegexValidator(passwordField!!, R.string.please_provide_password, Config.startup.validationPatterns.password)

        // Click listener for "Sign In" button
        signInButton!!.setOnClickListener {
            // Manual sign-in passes true, so a successful sign-in goes through onSaveAndComplete
            // with the typed credentials.
            validateAndSubmit(true)
        }

        // Click listener for "Google Sign In" button
        googleSignInButton!!.setOnClickListener {
            // Opens Google's standard sign-in screen.
            startActivityForResult(googleSignInClient!!.signInIntent,
                    RQCODE_GOOGLE_SIGN_IN)
        }

        return view
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so the validator watches the fields only while the fragment is
        // resumed.
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    /**
     * Lets the host sign in with supplied credentials through the same validation. It does nothing
     * before the views are bound, and it passes false so the supplied credentials aren't offered
     * for saving again.
     */
    fun trySignIn(emailAddress: String, password: String) {
        if (emailAddressField != null && passwordField != null) {
            emailAddressField!!.setText(emailAddress)
            passwordField!!.setText(password)
            validateAndSubmit(false)
        }
    }
}
