package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.utility.TrackerUtil

/**
 * What a non-renter gets instead of renting: the free-trial prompt. "Start free trial" opens the
 * rental sign-up (reactivation for a former member), "Sign in" the sign-in screen for members on
 * another device. With the extra "justReg" the prompt is skipped and the sign-up opens at once.
 */
class AttractActivity : BaseActivity() {

    companion object {
        const val EXTRA_JUST_REG = "justReg"
    }

    @BindView(layoutId = R.id.start_free_trial)
    private var startTrial: View? = null

    @BindView(layoutId = R.id.sign_in)
    private var signIn: View? = null

    @BindView(layoutId = R.id.not_now)
    private var notNow: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A renter has nothing to sign up for, unless a former member who can come back.
        if (session.isRenter && !session.canReactivate) {
            finish()
            return
        }

        if (intent?.getBooleanExtra(EXTRA_JUST_REG, false) == true) {
            startRegistration()
            return
        }

        setContentView(R.layout.activity_attract)
        bindViews(this)

        startTrial!!.setOnClickListener { startRegistration() }
        signIn!!.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java).putExtra("regMode", 0))
            finish()
        }
        signIn.setGone(session.isAuthenticated)
        notNow!!.setOnClickListener { finish() }

        if (savedInstanceState == null) {
            TrackerUtil.trackScreenView("/Attract", this)
        }
    }

    private fun startRegistration() {
        TrackerUtil.sendEvent("attract", "startFreeTrial", if (session.isAuthenticated) "signedIn" else "signedOut")
        startActivity(Intent(this,
                if (session.canReactivate) RegReacActivity::class.java else RegRenterActivity::class.java))
        finish()
    }
}
