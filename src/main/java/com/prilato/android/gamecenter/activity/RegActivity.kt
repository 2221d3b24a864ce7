package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.AccountSummary
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountId
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.fragment.LinkAccountFragment
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.fragment.SelectOptionFragment
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil

/**
 * Base of the registration flows. A flow walks through numbered [step]s, one fragment each; the
 * fragments (RegFragment) fill in [regOptions] and call [advance], [backtrack] or [makeMember].
 * [complete] reports the "eventOnComplete" extra, starts [redirIntent] and closes the flow.
 */
abstract class RegActivity : BaseActivity(), BaseActivity.SupportsProgressIndicator,
        BaseActivity.ProgressIndicatingActivity, BaseActivity.ErrorDisplayingActivity,
        LinkAccountFragment.SocialAccountLinkListener, SelectOptionFragment.OnOptionSelectedListener {

    /** The current step; -1 until the flow picks its first one. Kept across recreation. */
    var step: Int = -1

    /** What the flow has gathered so far; null for flows that gather nothing. */
    open val regOptions: RegOptions?
        get() = null

    /** Started once the flow completes: the "redirIntent" extra, if any. */
    open val redirIntent: Intent?
        get() = intent?.getParcelableExtra("redirIntent")

    abstract fun advance()

    abstract fun backtrack()

    /** Turns what was gathered into an account on the server, then advances. */
    abstract fun makeMember()

    /** Ends the flow: reports the completion event, starts the redirect and finishes. */
    open fun complete() {
        intent?.getParcelableExtra<EventData>("eventOnComplete")?.let {
            TrackerUtil.sendEvent(it.category, it.action, it.label)
        }
        redirIntent?.let { startActivity(it) }
        setResult(Activity.RESULT_OK)
        finish()
    }

    /** A social sign-in linked during a step goes to that step, if it listens for one. */
    override fun onSocialAccountLinked(sr: SessionManager.SessionResponse) {
        (supportFragmentManager.findFragmentById(R.id.container) as? LinkAccountFragment.SocialAccountLinkListener)
                ?.onSocialAccountLinked(sr)
    }

    /** A pick from a SelectOptionFragment goes to the step that asked for it. */
    override fun onOptionSelected(id: Long) {
        (supportFragmentManager.findFragmentById(R.id.container) as? SelectOptionFragment.OnOptionSelectedListener)
                ?.onOptionSelected(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        step = savedInstanceState?.getInt("step", -1) ?: -1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", step)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private val progressView: View?
        get() = findViewById(R.id.progress_view)

    override fun toggleProgressIndicator(show: Boolean) {
        progressView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun animateProgressIndicator(show: Boolean) {
        toggleProgressIndicator(show)
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(findViewById(R.id.container), message)
    }

    /** The plan now on the account, for the summary, when the sign-up answer leaves it out; then [next]. */
    protected fun loadPurchasedPlan(member: MemberOptions?, next: () -> Unit) {
        RequestManager.addRequest(newRequest<AccountSummary>(session.token, "api/account/getSummaryDetails", { summary ->
            member?.purchasedPlan = summary?.currentPlan
            toggleProgressIndicator(false)
            next()
        }, { e ->
            toggleProgressIndicator(false)
            showErrorMessage(e?.message ?: getString(R.string.registration_error_try_again))
        }))
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        showErrorMessage(getString(stringResId, *args))
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(message = String.format(format, *args))
    }

    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(getString(stringResId))
    }

    override fun hideErrorPane() {
    }

    /** What every registration flow gathers: addresses and the means of payment. */
    interface RegOptions {
        var shippingAddress: Address?
        var billingAddress: Address?
        var ccToken: PaymentAccountSpec.CreditCardToken?
        var ppToken: String?
        var saveCardForLater: Boolean

        /** A saved card picked instead of a new one; flows that can't use one keep none. */
        var paymentAccountId: PaymentAccountId?
            get() = null
            set(value) {}
    }

    /** A buyer's registration: 1 = credit card, 2 = PayPal, 0 = not chosen yet. */
    interface BuyerOptions : RegOptions {
        var paymentMethod: Int
    }

    /** A rental member's registration (new or reactivated). */
    interface MemberOptions : RegOptions {
        var selectedPlan: MembershipOption?
        val certPlanOption: CertificatePlanOption?
        val isReactivation: Boolean
        var prepaidMonths: Int
        var nextBillingDate: DateTime?
        var purchasedPlan: RentalPlanInfo?
        var paymentAccount: PaymentAccount?
    }

    /** The A/B test a flow runs under, if any. */
    interface AbTestOptions {
        val testName: String?
        val testEventLabel: String?
    }

    /** An analytics event to send when registration completes. */
    class EventData(val category: String, val action: String, val label: String? = null) : Parcelable {
        private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readString())

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(category)
            dest.writeString(action)
            dest.writeString(label)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<EventData> {
            override fun createFromParcel(parcel: Parcel): EventData = EventData(parcel)
            override fun newArray(size: Int): Array<EventData?> = arrayOfNulls(size)
        }
    }
}
