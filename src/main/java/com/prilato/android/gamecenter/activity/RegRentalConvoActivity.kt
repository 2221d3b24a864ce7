/*
 * Runs a renter registration as a sequence of steps, each shown as one fragment in R.id.container
 * under a speech bubble and a progress gauge. The inherited step value selects the fragment, and
 * staticsMap supplies that step's gauge progress, default bubble text and tracked screen names.
 * advance and backtrack move step, then resetFragment scrolls to the top, swaps the fragment and
 * animates the bubble and gauge to the new step's values. Bubble text set by fragments is kept per
 * step in speechText and saved with the instance state, so it survives recreation.
 */
package com.prilato.android.gamecenter.activity

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.fragment.LinkAccountFragment
import com.prilato.android.gamecenter.fragment.RegAddressFragment
import com.prilato.android.gamecenter.fragment.RegLoginFragment
import com.prilato.android.gamecenter.fragment.RegPayTechFragment
import com.prilato.android.gamecenter.fragment.RegRentalPlanConvoFragment
import com.prilato.android.gamecenter.fragment.RegRentalSystemsConvoFragment
import com.prilato.android.gamecenter.fragment.RegRenterSummaryFragment
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.loadAnimation
import com.prilato.android.gamecenter.kext.putSparseStringArray
import com.prilato.android.gamecenter.kext.readSparseStringArray
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setVisible

import kotlin.math.max
import kotlin.math.min
import com.prilato.android.gamecenter.kext.BindView

class RegRentalConvoActivity
    : RegRentalActivity(), BaseActivity.ErrorDisplayingActivity, BaseActivity.ProgressIndicatingActivity,
        LinkAccountFragment.SocialAccountLinkListener {

    @field:BindView(layoutId = R.id.gauge)
    private var gauge: View? = null

    @field:BindView(layoutId = R.id.scroll_view)
    private var scrollView: ScrollView? = null

    @field:BindView(layoutId = R.id.convo_text)
    private var speechBubble: TextSwitcher? = null

    // Bubble text overrides keyed by step number; a step with no entry shows its resource string
    // from staticsMap.
    private val speechText = SparseArray<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reg_rental_convo)
        bindViews(this)

        // Fail if we're already a renter.
        if (savedInstanceState == null && session.isRenter) {
            Log.w(LOG_TAG, "Already a renter!")

            finish()
            return
        }

        if (savedInstanceState != null) {
            savedInstanceState.readSparseStringArray("speechText", speechText)
        }

        // -1 means no step chosen yet, so a new flow starts at the plan step.
        if (step == -1) {
            step = STEP_PLAN
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)

            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
        }

        speechBubble!!.setFactory { TextView(this@RegRentalConvoActivity) }

        speechBubble!!.inAnimation = loadAnimation(android.R.anim.fade_in).apply {
            duration = ANIMATION_DURATION
        }

        speechBubble!!.outAnimation = loadAnimation(android.R.anim.fade_out).apply {
            duration = ANIMATION_DURATION
        }

        // Gauge and bubble are set without animation on creation because there is no previous
        // state to animate from.
        toggleProgressIndicator(false)

        updateStatics(false)

        // After recreation the fragment manager restores the current fragment, so a new one is
        // only added when the container is empty.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            swapFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSparseStringArray("speechText", speechText)
    }

    // Authenticated users skip the login step, and a user who is already a renter after logging in
    // ends the flow at once through complete(). The systems step is the last one, so advancing
    // from it also calls complete(). An unknown step becomes -1, which makes swapFragment throw.
    override fun advance() {
        step = when (step) {
            STEP_PLAN -> if (session.isAuthenticated) STEP_ADDRESS else STEP_LOGIN

            STEP_LOGIN -> if (session.isRenter) {
                complete()

                return
            }
            else STEP_ADDRESS

            STEP_ADDRESS -> STEP_PAYMENT

            STEP_PAYMENT -> STEP_SUMMARY

            STEP_SUMMARY -> STEP_SYSTEMS

            STEP_SYSTEMS -> {
                complete()

                return
            }

            else -> -1
        }

        resetFragment()
    }

    // Summary and systems come after the registration is submitted, and plan is the first step, so
    // backtracking from any of them changes nothing. Login and address both go back to plan
    // because login may have been skipped.
    override fun backtrack() {
        step = when (step) {
            STEP_SUMMARY,
            STEP_SYSTEMS -> {
                // Do nothing.
                return
            }

            STEP_LOGIN, STEP_ADDRESS -> STEP_PLAN

            STEP_PAYMENT -> STEP_ADDRESS

            STEP_PLAN -> {
                // Do nothing!
                return
            }

            else -> -1
        }

        resetFragment()
    }

    // Null removes the current step's override, so the bubble goes back to the default text from
    // staticsMap. It throws for a step that has no statics entry.
    fun updateBubbleText(text: String?) {
        if (text == null) {
            speechText.remove(step)
        }
        else {
            speechText.put(step, text)
        }

        val statics = staticsMap[step] ?:
                throw RuntimeException("Unexpected step: $step")

        val bubbleText = speechText.get(step) ?: getString(statics.speechTextResId)

        speechBubble!!.setText(bubbleText)

        animateBubble()
    }

    // Forwards the linked account result to the fragment now in the container, but only if that
    // fragment implements the listener itself.
    override fun onSocialAccountLinked(sr: SessionManager.SessionResponse) {
        val frag = supportFragmentManager?.findFragmentById(R.id.container)

        if (frag is LinkAccountFragment.SocialAccountLinkListener) {
            frag.onSocialAccountLinked(sr)
        }
    }

    // Scrolls to the top first so the new step's fragment is not shown at the previous step's
    // scroll position.
    private fun resetFragment() {
        scrollView!!.fullScroll(ScrollView.FOCUS_UP)

        swapFragment()

        updateStatics(true)
    }

    // Throws for any step outside the six constants, including -1.
    private fun swapFragment() {
        val fragment = when (step) {
            STEP_PLAN -> RegRentalPlanConvoFragment()

            STEP_LOGIN -> RegLoginFragment()

            STEP_ADDRESS -> RegAddressFragment().apply {
                arguments = bundle {
                    putBoolean("hideShipLabel", true)

                    // Show referrers only when the account has sign-in identities.
                    putBoolean("showReferrers", session.account?.signInIdentities?.isNotEmpty() ?: false)
                }
            }

            STEP_PAYMENT -> RegPayTechFragment()

            STEP_SUMMARY -> RegRenterSummaryFragment()

            STEP_SYSTEMS -> RegRentalSystemsConvoFragment()

            else -> throw RuntimeException("Unexpected step: $step")
        }

        // The same fade pair is used for both entering and popping, so forward and back
        // transitions look the same.
        runTransaction {
            setCustomAnimations(
                    R.anim.fade_in, R.anim.fade_out,
                    R.anim.fade_in, R.anim.fade_out)

            replace(R.id.container, fragment)
        }

        trackStep()
    }

    // Sends one screen view for each name of the step, each prefixed with "/Registration/". For
    // example, the address step sends "/Registration/ShippingAddress" and then
    // "/Registration/BillingAddress".
    private fun trackStep() {
        staticsMap[step]?.let {
            it.gaScreenNames.forEach {

                TrackerUtil.trackScreenView("/Registration/" + it, this)
            }
        }
    }

    // The gauge width is its layout weight. The value is clamped to 0..1 because the
    // anticipate-overshoot interpolator goes past both ends, and the systems step's -1 would
    // otherwise give a negative weight. Copying the params and assigning them back makes the view
    // lay itself out again.
    private fun updateGauge(progress: Float) {
        gauge?.apply {
            val params = LinearLayout.LayoutParams(this.layoutParams)
            params.weight = max(0f, min(progress, 1f))

            this.layoutParams = params
        }
    }

    // Shrinks the bubble to 85% and back over 250 ms as a pulse when its text changes.
    private fun animateBubble() {
        ObjectAnimator.ofPropertyValuesHolder(
                speechBubble!!,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.85f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.85f, 1.0f)).apply {
            duration = ANIMATION_DURATION
            interpolator = AnticipateOvershootInterpolator()

            start()
        }
    }

    // Animates from the current weight to the new step's progress. For example, going from address
    // to payment moves the weight from 0.60 to 0.80, and each frame passes through the clamp in
    // updateGauge.
    private fun animateGauge(from: Float, to: Float) {
        ValueAnimator.ofFloat(from, to).apply {
            addUpdateListener {
                updateGauge(it.animatedValue as Float)
            }

            duration = ANIMATION_DURATION
            interpolator = AnticipateOvershootInterpolator()

            start()
        }
    }

    // Throws for a step with no statics entry, the same as swapFragment.
    private fun updateStatics(animate: Boolean) {
        val statics = staticsMap[step] ?:
                throw RuntimeException("Unexpected step: $step")

        // Hide the gauge container for steps without progress.
        (gauge!!.parent as View).setVisible(statics.progress >= 0.0f)

        if (animate) {
            animateBubble()

            animateGauge(
                    (gauge!!.layoutParams as LinearLayout.LayoutParams).weight,
                    statics.progress)
        }
        else {
            updateGauge(statics.progress)
        }

        // The bubble text is set in both branches; with animate true, the pulse starts before the
        // switcher fades in the new text.
        val bubbleText = speechText.get(step) ?: getString(statics.speechTextResId)

        speechBubble!!.setText(bubbleText)
    }

    // Fixed data for one step. A negative progress means the step shows no gauge, and
    // gaScreenNames may hold more than one name.
    private class StepStatics(
            val progress: Float,
            @StringRes val speechTextResId: Int,
            val gaScreenNames: Array<String>)

    companion object {
        /**
         * Step numbers double as keys for staticsMap and speechText, so each must be unique and
         * present in staticsMap.
         */
        const val STEP_PLAN     = 0

        const val STEP_LOGIN    = 1

        const val STEP_ADDRESS  = 2

        const val STEP_PAYMENT  = 3

        const val STEP_SUMMARY  = 4

        const val STEP_SYSTEMS  = 5

        private const val ANIMATION_DURATION = 250L

        private val LOG_TAG = RegRentalConvoActivity::class.java.simpleName

        /**
         * Progress grows from 0.15 to 1.00 through summary. The systems step's -1 both hides the
         * gauge and, through the clamp, drives its weight to 0.
         */
        private val staticsMap = mapOf(
                STEP_PLAN       to StepStatics(0.15f, R.string.reg_convo_text_plans, arrayOf("SelectPlan")),
                STEP_LOGIN      to StepStatics(0.40f, R.string.reg_convo_text_login, arrayOf("CreateLogin")),
                STEP_ADDRESS    to StepStatics(0.60f, R.string.reg_convo_text_address, arrayOf("ShippingAddress", "BillingAddress")),
                STEP_PAYMENT    to StepStatics(0.80f, R.string.reg_convo_text_payment, arrayOf("CreditCardInfo")),
                STEP_SUMMARY    to StepStatics(1.00f, R.string.reg_convo_text_summary, arrayOf("Confirmation")),
                STEP_SYSTEMS    to StepStatics(-1f, R.string.reg_convo_text_systems, arrayOf("SelectYourSystems")))
    }
}
