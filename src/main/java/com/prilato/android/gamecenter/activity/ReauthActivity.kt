/*
 * Asks the already signed-in primary user to prove their identity again, either with their
 * password or with a Google ID token, so that a request that failed can be retried. onCreate
 * checks that a token extra and an authenticated primary session exist. It then wires up the form
 * and fetches the account's sign-in identities, which decide whether the Google section is shown.
 * Both sign-in paths post an authenticate request using the intent's token. On success,
 * updateAndRetry passes the new token to ErrorHandler.retry for requestId, updates SessionManager
 * and closes the screen; on failure a snackbar shows the error. Pressing back reports the request
 * as failed through ErrorHandler.fail.
 */
package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.SignInIdentity
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateIdentityRequest
import com.prilato.android.gamecenter.api.retail.request.account.AuthenticateRequest
import com.prilato.android.gamecenter.api.retail.response.account.AuthenticateResponse
import com.prilato.android.gamecenter.api.retail.response.initialize.GetResponse
import com.prilato.android.gamecenter.io.ErrorHandler
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.FormValidator
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

class ReauthActivity : Activity() {
    companion object {
        /**
         * Callers start this activity with both extras: the id of the request to retry and the
         * Token that authenticates the calls made here.
         */
        const val EXTRA_REQUEST_ID = "requestId"
        const val EXTRA_TOKEN = "token"

        private const val RQCODE_GOOGLE_SIGN_IN = 100
    }

    /**
     * Read from the current intent on every access and -1 when absent; onNewIntent swaps the
     * intent, so the latest extras win.
     */
    private val requestId
        get() = intent.getIntExtra(EXTRA_REQUEST_ID, -1)

    /**
     * A null token makes onCreate and both sign-in paths finish at once.
     */
    private val token
        get() = intent.getParcelableExtra<Token>(EXTRA_TOKEN)

    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Null means the identities are not loaded yet; after a load it is a list, possibly empty, and
     * it survives recreation through the "identities" bundle key.
     */
    private var identities: List<SignInIdentity>? = null

    private val formValidator = FormValidator()

    @BindView(R.id.google_section)
    private var googleSection: ViewGroup? = null

    @BindView(R.id.google_sign_in)
    private var googleSignInButton: View? = null

    @BindView(R.id.sign_in)
    private var signInButton: View? = null

    @BindView(R.id.email_address)
    private var emailAddressLabel: TextView? = null

    @BindView(R.id.password)
    private var passwordField: EditText? = null

    /**
     * Checks token and session again at click time. Sends the stored account email, not user
     * input, with the typed password.
     */
    private fun reauthWithPrilaTo() {
        val token = token
        val primary = SessionManager.primary

        if (token == null || !primary.isAuthenticated) {
            finish()
            return
        }

        // Both buttons stay disabled until a callback re-enables them, which keeps a second
        // sign-in from being sent while one is pending.
        signInButton!!.isEnabled = false
        googleSignInButton!!.isEnabled = false

        val reauthRequest = AuthenticateRequest(
                primary.account!!.emailAddress,
                passwordField!!.textValue()!!)

        val request = newRequest(token,
                "api/account/authenticate",
                reauthRequest,
                { response: AuthenticateResponse? ->
                    signInButton!!.isEnabled = true
                    googleSignInButton!!.isEnabled = true

                    // Retry and session update happen before finish, so the retried request
                    // already has the new token when this screen closes.
                    updateAndRetry(response!!)
                    finish()
                },
                { error: APIError? ->
                    signInButton!!.isEnabled = true
                    googleSignInButton!!.isEnabled = true

                    // Falls back to the generic reauth message when the API error is null or has
                    // no message.
                    val message = error?.message ?: getString(R.string.reauth_error)
                    signInButton!!.snackbar(message)
                })

        RequestManager.addRequest(request)
    }

    /**
     * Receives the result of the Google sign-in activity. getResult throws ApiException when
     * sign-in was cancelled or failed; the buttons then stay enabled and the screen stays open.
     */
    private fun reauthWithGoogle(task: Task<GoogleSignInAccount>) {
        val token = this.token
        if (token == null) {
            finish()
            return
        }

        val account: GoogleSignInAccount?

        try {
            account = task.getResult(ApiException::class.java)
        } catch (e: ApiException) {
            googleSignInButton!!.snackbar(R.string.unable_to_sign_you_in)
            Crashlytics.logException(e)
            return
        }

        signInButton!!.isEnabled = false
        googleSignInButton!!.isEnabled = false

        // The server checks the Google ID token under the provider name "Google", the same name
        // updateSocialSignInOptions matches.
        val reauthRequest = AuthenticateIdentityRequest(AuthenticateIdentityRequest.IdentityToken("Google", account!!.idToken))
        val request = newRequest(token,
                "api/account/authenticateIdentity",
                reauthRequest,
                { response: AuthenticateResponse? ->
                    signInButton!!.isEnabled = true
                    googleSignInButton!!.isEnabled = true

                    updateAndRetry(response!!)
                    finish()
                },
                { error: APIError? ->
                    signInButton!!.isEnabled = true
                    googleSignInButton!!.isEnabled = true

                    val message = error?.message ?: getString(R.string.reauth_error)
                    signInButton!!.snackbar(message)
                })

        RequestManager.addRequest(request)
    }

    private fun updateAndRetry(response: AuthenticateResponse) {
        // If the primary session was lost meanwhile, nothing is retried or updated, but the caller
        // still finishes.
        if (!SessionManager.primary.isAuthenticated) return

        // Retry runs with the freshly issued token before SessionManager takes the new response.
        ErrorHandler.retry(requestId, response.token!!)

        SessionManager.update(response)
    }

    private fun updateSocialSignInOptions() {
        // Null identities count as false, so the Google section stays hidden until the load shows
        // that a "Google" identity exists.
        val isGoogleSignInAvailable = identities?.any { it.provider == "Google" } ?: false
        googleSection!!.setVisible(isGoogleSignInAvailable)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets Calligraphy apply its font handling to views in this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked; a cancelled Google sign-in surfaces as an ApiException inside
        // reauthWithGoogle.
        if (requestCode == RQCODE_GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            reauthWithGoogle(task)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Tells ErrorHandler that the request identified by requestId will not be retried.
        ErrorHandler.fail(requestId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val token = token
        val primary = SessionManager.primary

        if (token == null || !primary.isAuthenticated) {
            finish()
            return
        }

        setContentView(R.layout.activity_reauth)
        bindViews(this)

        // Restoring saved identities avoids fetching them again after recreation.
        identities = savedInstanceState?.getParcelableArrayList("identities")

        googleSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Config.googleSignInClientId)
                .requestEmail()
                .build())

        // The password must match the startup-config regex; checking runs only between onResume
        // and onPause.
        formValidator.newRegexValidator(passwordField!!,
                R.string.please_provide_password,
                Config.startup.validationPatterns.password)

        emailAddressLabel!!.text = primary.account!!.emailAddress

        signInButton!!.setOnClickListener { reauthWithPrilaTo() }
        googleSignInButton!!.setOnClickListener {
            startActivityForResult(googleSignInClient!!.signInIntent, RQCODE_GOOGLE_SIGN_IN)
        }

        // Called while identities may still be null, which hides the Google section until the load
        // below finishes.
        passwordField?.requestFocus()

        // Update social sign in options
        updateSocialSignInOptions()

        // Load errors are ignored, which leaves identities null and the Google option hidden.
        if (identities == null) {
            // Load the account's sign-in identities
            val request = newRequest(token,
                    "api/initialize/get",
                    { response: GetResponse? ->
                        identities = response!!.userResponse?.account?.signInIdentities ?: emptyList()
                        updateSocialSignInOptions()
                    },
                    { _: APIError? -> })

            RequestManager.addRequest(request)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that requestId and token read the new extras.
        this.intent = intent
    }

    override fun onPause() {
        super.onPause()
        formValidator.stopMonitoring()
    }

    override fun onResume() {
        super.onResume()
        formValidator.startMonitoring()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved while the identities are still unloaded, so a recreated activity
        // fetches them again.
        identities?.let {
            outState.putParcelableArrayList("identities", ArrayList(it))
        }
    }
}
