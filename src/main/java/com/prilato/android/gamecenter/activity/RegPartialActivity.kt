/*
 * Runs a registration flow reduced to a single login step on top of RegActivity, using its
 * inherited step, session and complete. onCreate picks the step, closing at once for an
 * authenticated session. updateStatics then sets the title from staticsMap, and swapFragment shows
 * RegLoginFragment and records a screen view. staticsMap, keyed by step, drives both the title and
 * the tracked screen name. advance at the login step hands off to complete.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.RegLoginFragment
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.BindView

/**
 * Partial Registration.
 *
 */
class RegPartialActivity : RegActivity() {
    @BindView(layoutId = R.id.scroll_view)
    private var scrollView: ScrollView? = null
    @BindView(layoutId = R.id.title)
    private var titleText: TextView? = null

    private fun resetFragment() {
        // Scrolls back to the top before the content changes, so a new step starts at its
        // beginning; scrollView must already be bound by bindViews in onCreate.
        scrollView!!.fullScroll(ScrollView.FOCUS_UP)

        updateStatics()
        swapFragment()
    }

    /**
     * Display the next fragment.
     */
    private fun swapFragment() {
        // Only STEP_LOGIN has a fragment; any other step throws.
        when (step) {
            STEP_LOGIN -> {
                val fragment = RegLoginFragment()

                // The fade animations apply both when entering and when popping, and replace drops
                // whatever fragment the container held.
                runTransaction {
                    setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    replace(R.id.container, fragment)
                }
            }
            else -> throw RuntimeException("Unexpected step: $step")
        }

        trackStep()
    }

    /**
     * Track the current step.
     */
    private fun trackStep() {
        // For the login step this records /PartialRegistration/CreateLogin; steps without a
        // staticsMap entry are not tracked.
        staticsMap[step]?.run { TrackerUtil.trackScreenView("/PartialRegistration/${gaScreenName}", this@RegPartialActivity) }
    }

    /**
     * Update the UI items according to [step].
     */
    private fun updateStatics() {
        val staticsHolder = staticsMap[step] ?: throw RuntimeException("Unexpected step: $step")

        // A title id of 0 means no title, so the view is hidden rather than left showing old text.
        if (staticsHolder.titleResId != 0) {
            titleText!!.setText(staticsHolder.titleResId)
            titleText!!.visibility = View.VISIBLE
        } else titleText!!.visibility = View.GONE
    }

    override val regOptions: RegActivity.RegOptions?
        get() = null

    override fun advance() {
        if (step == STEP_LOGIN) {
            complete()
        } else {
            step = -1
            resetFragment()
        }
    }

    override fun backtrack() {
        if (step != STEP_LOGIN) {
            step = -1
            resetFragment()
        }
    }

    /**
     * Creates nothing in this flow.
     */
    override fun makeMember() {
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reg)
        bindViews(this)

        // A step of -1 means none has been chosen yet. An authenticated session has nothing to
        // register, so the activity closes before any toolbar or fragment setup.
        if (step == -1) {
            if (session.isAuthenticated) {
                finish()
                return
            } else {
                step = STEP_LOGIN
            }
        }
        // Bind toolbar.
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar!!.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        toggleProgressIndicator(false)
        updateStatics()

        // A new fragment is added only when the container is empty, such as on first creation.
        // When a fragment is already there, swapFragment and its screen-view tracking are skipped.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            swapFragment()
        }
    }

    /**
     * The defaults are 0 for no title and a null screen name.
     */
    private class StepStatics(@StringRes val titleResId: Int = 0, val gaScreenName: String? = null)

    companion object {
        const val STEP_LOGIN = 1

        private val staticsMap = mapOf(
                STEP_LOGIN to StepStatics(R.string.create_login, "CreateLogin")
        )
    }
}
