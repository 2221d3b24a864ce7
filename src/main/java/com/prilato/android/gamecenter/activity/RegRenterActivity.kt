/*
 * Runs the renter sign-up as a small state machine. advance and backtrack pick the next step
 * number, and resetFragment scrolls to the top, sets the title and swaps in that step's fragment.
 * makeMember sends the create or reactivate request and then jumps to the summary. MemberData is
 * the one record the step fragments fill through regOptions, and both it and step survive
 * recreation through the saved-state bundle. Everything here needs onCreate to have run first,
 * because that is where memberData is built and where scrollView and titleText are bound.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.UpdateManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.`object`.ExistingPlanOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.fragment.RegAddressFragment
import com.prilato.android.gamecenter.fragment.RegFragment
import com.prilato.android.gamecenter.fragment.RegLoginFragment
import com.prilato.android.gamecenter.fragment.RegPayTechFragment
import com.prilato.android.gamecenter.fragment.RegRenterPlanFragment
import com.prilato.android.gamecenter.fragment.RegRenterSummaryFragment
import com.prilato.android.gamecenter.fragment.RegRenterSystemsFragment
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil

/**
 * Rental membership sign-up (free trial or prepaid plan): plan, login (if signed out), address,
 * card, then the summary and the preferred systems. A gift certificate (extra "rsvi") or existing
 * service time pays for the plan, and the card step is skipped. [RegReacActivity] runs the same
 * steps to reactivate a cancelled membership.
 */
open class RegRenterActivity : RegActivity() {

    /**
     * These step numbers are the values saved under "step" and the keys of staticsMap.
     * swapFragment and updateStatics both throw for any other value, so a new step needs an entry
     * in both places.
     */
    companion object {
        const val STEP_PLAN = 1
        const val STEP_LOGIN = 2
        const val STEP_ADDRESS = 3
        const val STEP_PAYMENT = 4
        const val STEP_SUMMARY = 5
        const val STEP_SYSTEMS = 6

        /**
         * Holds each step's title and analytics screen name. A titleResId of 0, the default, makes
         * updateStatics hide the title, so only the plan and login steps show one.
         */
        private val staticsMap = mapOf(
            STEP_PLAN to StepStatics(R.string.select_plan, "SelectPlan"),
            STEP_LOGIN to StepStatics(R.string.create_login, "CreateLogin"),
            STEP_ADDRESS to StepStatics(gaScreenName = "ShippingAddress"),
            STEP_PAYMENT to StepStatics(gaScreenName = "CreditCardInfo"),
            STEP_SUMMARY to StepStatics(gaScreenName = "Summary"),
            STEP_SYSTEMS to StepStatics(gaScreenName = "SelectSystems")
        )
    }

    /**
     * The reactivation subclass overrides this to true. It picks the request type, the endpoint,
     * the event names and the screen path prefix, and it is copied into MemberData when that is
     * created.
     */
    protected open val isReactivation: Boolean
        get() = false

    /**
     * Set in onCreate, either from the saved bundle or as a new record; makeMember throws while it
     * is still null.
     */
    private var memberData: MemberData? = null

    /**
     * Both views are filled by bindViews in onCreate; the later !! uses assume activity_reg has
     * these ids.
     */
    @BindView(layoutId = R.id.scroll_view) private var scrollView: ScrollView? = null
    @BindView(layoutId = R.id.title) private var titleText: TextView? = null

    override val regOptions: RegActivity.RegOptions?
        get() = memberData

    /** Replaces the step's title with the plan description the server sends. */
    fun updateBubbleText(text: String?) {
        // A null or empty text restores the step's own title from staticsMap.
        if (text.isNullOrEmpty()) {
            updateStatics()
        } else {
            titleText!!.text = text
            titleText!!.visibility = View.VISIBLE
        }
    }

    /** The plan is paid without a card: by a gift certificate or by existing service time. */
    private val isPrepaid: Boolean
        get() = memberData?.certPlanOption != null || memberData?.selectedPlan is ExistingPlanOption

    /**
     * Each branch either names the next step, which resetFragment then shows, or returns early
     * into complete or makeMember, which move on by themselves. For example, a signed-in user on
     * STEP_PLAN goes straight to STEP_ADDRESS, while a signed-out one goes to STEP_LOGIN.
     */
    override fun advance() {
        step = when (step) {
            STEP_PLAN -> if (session.isAuthenticated) STEP_ADDRESS else STEP_LOGIN
            // A login that turns out to be a renter already has nothing to sign up for.
            STEP_LOGIN -> if (session.isRenter) return complete() else STEP_ADDRESS
            // A prepaid plan needs no card, so the member is created right after the address. A
            // card plan goes to STEP_PAYMENT first.
            STEP_ADDRESS -> if (isPrepaid) return makeMember() else STEP_PAYMENT
            // The card step ends in makeMember, which moves on to the summary itself.
            STEP_PAYMENT -> return makeMember()
            STEP_SUMMARY -> STEP_SYSTEMS
            STEP_SYSTEMS -> return complete()
            else -> -1
        }
        resetFragment()
    }

    /**
     * There is no way back from the plan step, or from the summary and systems steps once the
     * member exists, so those return without changing step. The else branch sets -1, which makes
     * updateStatics throw.
     */
    override fun backtrack() {
        step = when (step) {
            STEP_PLAN, STEP_SUMMARY, STEP_SYSTEMS -> return
            STEP_LOGIN -> STEP_PLAN
            STEP_ADDRESS -> STEP_PLAN
            STEP_PAYMENT -> STEP_ADDRESS
            else -> -1
        }
        resetFragment()
    }

    override fun makeMember() {
        // Throws if called before onCreate has built memberData.
        val memberData = this.memberData ?: throw RuntimeException("Missing member data")

        // Every outcome hides the indicator again, either in the callbacks below or inside
        // loadPurchasedPlan.
        toggleProgressIndicator(true)
        // The member was made already (the request answers with its billing date), and only the
        // plan lookup after it failed: that lookup is what is tried again.
        if (memberData.nextBillingDate != null) return loadPurchasedPlan(memberData) { showSummary() }
        // Both request types carry the card token, which is null when prepaid, the plan code and
        // the certificate code. Reactivation also says whether existing service time pays for the
        // plan.
        val request: Any = if (isReactivation) {
            ReactivateRenterRequest(
                    creditCardToken = memberData.ccToken,
                    signupOptionId = memberData.selectedPlan?.code,
                    hasExistingServiceTime = memberData.selectedPlan is ExistingPlanOption,
                    storedValue = memberData.certPlanOption?.code)
        } else {
            CreateRenterRequest(
                    creditCardToken = memberData.ccToken,
                    signupOptionId = memberData.selectedPlan?.code,
                    storedValueCode = memberData.certPlanOption?.code)
        }
        // The endpoint is chosen by the same flag as the request type, so the two always match.
        val path = if (isReactivation) "api/accountReactivation/reactivateRenter"
                   else "api/accountRegistration/createRenter"

        // The answer's billing date, card and plan are stored in memberData. Because the billing
        // date is then set, a later makeMember call skips this request and only retries the plan
        // lookup.
        RequestManager.addRequest(newRequest<CreateRenterResponse>(session.token, path, request, { response ->
            memberData.nextBillingDate = response!!.nextBillingDate
            memberData.paymentAccount = response.primaryBillingCard
            memberData.purchasedPlan = response.rentalPlan
            // The category and action depend on reactivation. The label comes from testEventLabel,
            // either "CentsExp" or "DefaultReg".
            TrackerUtil.sendEvent(if (isReactivation) "Reactivation" else "Registration",
                    if (isReactivation) "React Confirmation" else "Reg Confirmation", memberData.testEventLabel)
            SessionManager.partialUpdate(response.account)
            // When the answer leaves out the plan, the account summary lookup fetches it before
            // showSummary runs.
            if (memberData.purchasedPlan != null) {
                toggleProgressIndicator(false)
                showSummary()
            } else {
                loadPurchasedPlan(memberData) { showSummary() }
            }
        }, { e ->
            toggleProgressIndicator(false)
            // The server's message is preferred; the generic retry text is used when the error has
            // none.
            showErrorMessage(e?.message ?: getString(R.string.registration_error_try_again))
            // Steps back from whichever step called makeMember. STEP_PAYMENT returns to the
            // address step, and a prepaid STEP_ADDRESS returns to the plan step.
            backtrack()
        }))
    }

    /** The member now exists, whichever step made it: on to the summary. */
    private fun showSummary() {
        // Sets the step directly because advance has no branch that leads into STEP_SUMMARY.
        step = STEP_SUMMARY
        resetFragment()
    }

    private fun resetFragment() {
        // Each newly shown step starts at the top of the scroll view.
        scrollView!!.fullScroll(View.FOCUS_UP)
        updateStatics()
        swapFragment()
    }

    /**
     * Builds a new fragment on every call and replaces whatever the container holds. It then logs
     * a screen view: for example, STEP_PAYMENT during reactivation logs
     * "/Reactivation/CreditCardInfo".
     */
    private fun swapFragment() {
        val fragment: RegFragment = when (step) {
            STEP_PLAN -> RegRenterPlanFragment()
            STEP_LOGIN -> RegLoginFragment()
            STEP_ADDRESS -> RegAddressFragment()
            STEP_PAYMENT -> RegPayTechFragment()
            STEP_SUMMARY -> RegRenterSummaryFragment()
            STEP_SYSTEMS -> RegRenterSystemsFragment()
            else -> throw RuntimeException("Unexpected step: $step")
        }

        runTransaction {
            // Uses the same fade pair for entering, exiting and both pop directions.
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            replace(R.id.container, fragment)
        }

        // The when above has already thrown for unknown steps, so this lookup finds an entry for
        // every step that reaches it.
        staticsMap[step]?.let {
            TrackerUtil.trackScreenView((if (isReactivation) "/Reactivation/" else "/Registration/") + it.gaScreenName, this)
        }
    }

    /**
     * Throws for any step missing from staticsMap, which includes the -1 left by the else branches
     * of advance and backtrack.
     */
    private fun updateStatics() {
        val statics = staticsMap[step] ?: throw RuntimeException("Unexpected step: $step")
        if (statics.titleResId != 0) {
            titleText!!.setText(statics.titleResId)
            titleText!!.visibility = View.VISIBLE
        } else {
            titleText!!.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reg)
        bindViews(this)

        // A saved MemberData wins, so the "rsvi" certificate and the test group are read only on
        // first creation. A new record gets testName "Cents" when the named experiment is in
        // variation B, and null otherwise.
        memberData = savedInstanceState?.getParcelable("memberData")
                ?: MemberData(certPlanOption = intent?.getParcelableExtra("rsvi"), isReactivation = isReactivation,
                        testName = if (UpdateManager.findExperiment("Android -- New Cents Per Day Test")?.isVariation("B") == true) "Cents" else null)

        // RegActivity.onCreate has already restored step; -1 means a fresh start at the plan step.
        if (step == -1) {
            step = STEP_PLAN
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        toggleProgressIndicator(false)
        updateStatics()

        // After recreation the fragment manager has already restored the step's fragment, so a new
        // one is added only on a fresh start.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            swapFragment()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved next to the "step" key that RegActivity writes, so the flow resumes at the same
        // step with what it has gathered.
        outState.putParcelable("memberData", memberData)
    }

    /** What the member flow gathers; saved with the activity. */
    private class MemberData(
        override var selectedPlan: MembershipOption? = null,
        override val certPlanOption: CertificatePlanOption? = null,
        override val isReactivation: Boolean = false,
        override var prepaidMonths: Int = 0,
        override var nextBillingDate: DateTime? = null,
        override var purchasedPlan: RentalPlanInfo? = null,
        override var paymentAccount: PaymentAccount? = null,
        override var shippingAddress: Address? = null,
        override var billingAddress: Address? = null,
        override var ccToken: PaymentAccountSpec.CreditCardToken? = null,
        override var ppToken: String? = null,
        override val testName: String? = null
    ) : Parcelable, RegActivity.MemberOptions, RegActivity.AbTestOptions {

        // Renters always keep their card on file.
        override var saveCardForLater: Boolean
            get() = true
            set(value) {}

        /**
         * Only testName "Cents" gives "CentsExp"; any other value, including null, gives
         * "DefaultReg".
         */
        override val testEventLabel: String?
            get() = if (testName == "Cents") "CentsExp" else "DefaultReg"

        /**
         * Reads the fields in writeToParcel's order; the two trailing strings are ppToken and then
         * testName. saveCardForLater is not stored, since it always reads true.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(MembershipOption::class.java.classLoader),
            parcel.readParcelable(CertificatePlanOption::class.java.classLoader),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readDateTime(),
            parcel.readParcelable(RentalPlanInfo::class.java.classLoader),
            parcel.readParcelable(PaymentAccount::class.java.classLoader),
            parcel.readParcelable(Address::class.java.classLoader),
            parcel.readParcelable(Address::class.java.classLoader),
            parcel.readParcelable(PaymentAccountSpec.CreditCardToken::class.java.classLoader),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(selectedPlan, 0)
            parcel.writeParcelable(certPlanOption, 0)
            // The Boolean is written as 1 or 0 and read back as != 0.
            parcel.writeInt(if (isReactivation) 1 else 0)
            parcel.writeInt(prepaidMonths)
            parcel.writeDateTime(nextBillingDate)
            parcel.writeParcelable(purchasedPlan, 0)
            parcel.writeParcelable(paymentAccount, 0)
            parcel.writeParcelable(shippingAddress, 0)
            parcel.writeParcelable(billingAddress, 0)
            parcel.writeParcelable(ccToken, 0)
            parcel.writeString(ppToken)
            parcel.writeString(testName)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<MemberData> {
            override fun createFromParcel(parcel: Parcel): MemberData = MemberData(parcel)
            override fun newArray(size: Int): Array<MemberData?> = arrayOfNulls(size)
        }
    }

    private class CreateRenterRequest(
        val creditCardToken: PaymentAccountSpec.CreditCardToken? = null,
        val signupOptionId: String? = null,
        val storedValueCode: String? = null)

    private class ReactivateRenterRequest(
        val creditCardToken: PaymentAccountSpec.CreditCardToken? = null,
        val signupOptionId: String? = null,
        val hasExistingServiceTime: Boolean = false,
        val storedValue: String? = null)

    /**
     * Serves as the answer type for both createRenter and reactivateRenter.
     */
    private class CreateRenterResponse(
        val account: Account? = null,
        val nextBillingDate: DateTime? = null,
        val primaryBillingCard: PaymentAccount? = null,
        val rentalPlan: RentalPlanInfo? = null)

    /**
     * A titleResId of 0 means the step shows no title.
     */
    private class StepStatics(@StringRes val titleResId: Int = 0, val gaScreenName: String? = null)
}
