/*
 * Shows which social sign-in identity is linked to the current account and lets the user link or
 * unlink it, with "Google" as the only provider the code sends. onCreate builds the Google sign-in
 * client and restores identities from saved state, and onCreateView binds the views, renders them,
 * and fetches the account only when nothing was restored. The sign-in button starts Google's
 * activity, whose result comes back through onActivityResult to linkGoogleAccount, which posts the
 * ID token. The unlink button posts a removal. Each successful response replaces the shared
 * identities list and calls updateView, and onSaveInstanceState keeps that list across recreation.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.volley.Response
import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.SignInIdentity
import com.prilato.android.gamecenter.api.retail.response.account.AddRemoveSignInIdentityResponse
import com.prilato.android.gamecenter.api.retail.response.initialize.GetResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class SettingsSocialSignInFragment : BaseFragment(){

    companion object {
        /**
         * Matched in onActivityResult to pick out the Google sign-in result from other activity
         * results.
         */
        private const val RQCODE_GOOGLE_SIGN_IN = 100
    }

    private var connectedSection: View? = null
    private var googleSignInButton: View? = null
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * A null value means not loaded yet and shows progress, while an empty list means loaded with
     * nothing linked.
     */
    private var identities: List<SignInIdentity>? = null
    private var linkedAccountLabel: TextView? = null
    private var progressView: View? = null
    private var unlinkButton: View? = null

    /**
     * Request body for addSignInIdentity, nesting the provider name with the Google ID token.
     */
    private class AddSignInIdentityRequest(val identityToken: IdentityToken) {

        class IdentityToken(val provider: String, val token: String?)
    }

    /**
     * Request body for removeSignInIdentity, naming the provider to remove.
     */
    private class RemoveSignInIdentityRequest(val provider: String)

    override val analyticsPath: String?
        get() = "/Settings/SocialSignIn"

    private fun fetchAccount() {
        val request = RequestManager.createRequest(session.token,
                "api/initialize/get",
                GetResponse::class.java,
                Response.Listener {
                    // A missing user, account or identity list becomes an empty list, so
                    // updateView leaves the progress state and offers the sign-in button.
                    identities = it.userResponse?.account?.signInIdentities ?: emptyList()
                    updateView()
                },
                RequestManager.OnAPIErrorListener({ err ->
                    val message = err?.message ?: getString(R.string.unable_check_status)
                    // On error identities stays null, so the progress view remains showing
                    // alongside the message.
                    showErrorMessage(message)
                }))

        RequestManager.addRequest(request)
    }

    private fun linkGoogleAccount(task: Task<GoogleSignInAccount>) {
        var result: GoogleSignInAccount? = null
        try {
            // Throws ApiException when the sign-in task failed, which includes a cancelled
            // sign-in.
            result = task.getResult(ApiException::class.java)
        } catch (err: ApiException) {
            showErrorMessage(R.string.unable_to_sign_you_in)
            Crashlytics.logException(err)
            return
        }

        // Also covers a null result; past this check Kotlin treats result as non-null, which the
        // idToken access below relies on.
        if (result?.email == null) {
            showErrorMessage(R.string.unable_to_sign_you_in)
            Crashlytics.log("Got a null email while trying to link")
            return
        }

        // Blocks a second link request while this one is pending; both callbacks re-enable the
        // button.
        googleSignInButton!!.isEnabled = false

        val r = RequestManager.createRequest(session.token,
                "api/account/addSignInIdentity",
                AddRemoveSignInIdentityResponse::class.java,
                AddSignInIdentityRequest(AddSignInIdentityRequest.IdentityToken("Google", result.idToken)),
                Response.Listener {
                    // Pushes the returned account into the session so it matches the identity list
                    // shown here.
                    SessionManager.partialUpdate(it.account)
                    identities = (it.account?.signInIdentities ?: emptyList())
                    updateView()
                    googleSignInButton!!.isEnabled = true
                },
                RequestManager.OnAPIErrorListener({ err ->
                    val message = err?.message ?: getString(R.string.unable_to_link)
                    showErrorMessage(message)
                    googleSignInButton!!.isEnabled = true
                }))
        RequestManager.addRequest(r)
    }

    private fun unlink(provider: String) {
        // Blocks repeated unlink requests until either callback re-enables the button.
        unlinkButton!!.isEnabled = false
        val r = RequestManager.createRequest(session.token,
                "api/account/removeSignInIdentity",
                AddRemoveSignInIdentityResponse::class.java,
                RemoveSignInIdentityRequest(provider),
                Response.Listener {
                    SessionManager.partialUpdate(it.account)
                    identities = it.account?.signInIdentities ?: emptyList()
                    updateView()
                    unlinkButton!!.isEnabled = true
                },
                RequestManager.OnAPIErrorListener({ err ->
                    val message = err?.message ?: getString(R.string.unable_unlink_account)
                    showErrorMessage(message)
                    unlinkButton!!.isEnabled = true
                }))
        RequestManager.addRequest(r)
    }

    // Progress while identities load, the sign-in button when none is linked, otherwise the linked account.
    private fun updateView() {
        if (identities == null) {
            connectedSection!!.visibility = View.GONE
            googleSignInButton!!.visibility = View.GONE
            progressView!!.visibility = View.VISIBLE
        } else if (identities!!.isEmpty()) {
            connectedSection!!.visibility = View.GONE
            googleSignInButton!!.visibility = View.VISIBLE
            progressView!!.visibility = View.GONE
        } else {
            // Only the first identity is shown, even when the server returns several.
            val identity = identities!!.first()
            connectedSection!!.visibility = View.VISIBLE
            val text = getString(R.string.you_are_linked_as_f, identity.provider, identity.name)
            // The string resource is parsed as HTML, with no image getter and no tag handler.
            linkedAccountLabel!!.text = Html.fromHtml(text, null, null)
            googleSignInButton!!.visibility = View.GONE
            progressView!!.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so a cancelled or failed sign-in reaches linkGoogleAccount as
        // a failed task, and other request codes are ignored.
        when (requestCode) {
            RQCODE_GOOGLE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                linkGoogleAccount(task)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.social_sign_in)

        // Needs an attached activity; requesting the ID token and email supplies the two values
        // that linkGoogleAccount reads.
        googleSignInClient = GoogleSignIn.getClient(activity!!, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Config.googleSignInClientId)
                .requestEmail()
                .build())

        // Null on first creation, which makes onCreateView fetch the account.
        identities = savedInstanceState?.getParcelableArrayList("identities")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is built, so binding, rendering and fetching are all skipped.
        container ?: return null

        val parentView = inflater.inflate(R.layout.fragment_settings_social_sign_in, container, false)
        connectedSection = parentView.findViewById(R.id.connected_section)
        googleSignInButton = parentView.findViewById(R.id.google_sign_in)
        linkedAccountLabel = parentView.findViewById(R.id.linked_account)
        progressView = parentView.findViewById(R.id.progress)
        unlinkButton = parentView.findViewById(R.id.unlink)

        // Renders before any fetch so the progress view shows while identities is still null.
        updateView()

        // A restored list skips the network call entirely.
        if (identities == null) {
            fetchAccount()
        }

        googleSignInButton!!.setOnClickListener {
            startActivityForResult(googleSignInClient!!.signInIntent, RQCODE_GOOGLE_SIGN_IN)
        }

        unlinkButton!!.setOnClickListener {
            // The provider name is fixed, matching the only provider this screen links.
            unlink("Google")
        }

        return parentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copied to a local so the null check below can smart-cast a mutable property.
        val identities = this.identities
        if (identities != null) {
            // Saved only once loaded; the list is wrapped in an ArrayList because
            // putParcelableArrayList requires that type.
            outState.putParcelableArrayList("identities", ArrayList(identities))
        }
    }
}
