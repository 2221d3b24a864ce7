package com.prilato.android.gamecenter.activity

import android.app.Activity
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.fragment.LinkAccountFragment
import com.prilato.android.gamecenter.fragment.SignInFragment

/**
 * Hosts [SignInFragment]. The launching intent's extras (regMode, regExtras, redirect,
 * rentalStoredValueInfo, eventOnComplete...) become the fragment's arguments. The activity closes
 * with RESULT_OK once the user has signed in, and closes as well when a registration flow starts.
 */
class SignInActivity : SubActivity(), SignInFragment.SignInListener, LinkAccountFragment.SocialAccountLinkListener {

    override fun createFragment(): Fragment =
            SignInFragment().apply { arguments = intent?.extras }

    override fun onComplete() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** A Google identity linked to an existing account: the sign-in completes with that session. */
    override fun onSocialAccountLinked(sr: SessionManager.SessionResponse) {
        (supportFragmentManager.findFragmentById(R.id.content) as? LinkAccountFragment.SocialAccountLinkListener)
                ?.onSocialAccountLinked(sr)
    }

    override fun onRegistrationLaunched() {
        finish()
    }

    override fun onSaveAndComplete(emailAddress: String, password: String) {
        onComplete()
    }
}
