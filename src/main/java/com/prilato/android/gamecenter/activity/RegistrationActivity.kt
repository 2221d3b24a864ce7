/*
 * Runs a multi-step rental membership registration flow inside one activity, swapping one fragment
 * per step into the container view. Fragments drive it through the RegistrationHost methods.
 * advance picks the next step from the current step, session authentication, the
 * pending-confirmation flag and whether a stored-value extra was passed. showScreen and backtrack
 * keep a stack of earlier steps. A parcelable RegistrationInfo carries the user's choices across
 * steps and is saved in onSaveInstanceState and restored in onCreate, together with the step
 * index, the history stack and the custom plan title. The last step finishes the activity after
 * starting an optional redirect intent.
 */
package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.api.retail.`object`.RentalStoredValueInfo
import com.prilato.android.gamecenter.fragment.RegistrationAddressFragment
import com.prilato.android.gamecenter.fragment.RegistrationConfirmationFragment
import com.prilato.android.gamecenter.fragment.RegistrationGiftCertFragment
import com.prilato.android.gamecenter.fragment.RegistrationLoginFragment
import com.prilato.android.gamecenter.fragment.RegistrationPaymentTechFragment
import com.prilato.android.gamecenter.fragment.RegistrationPlanFragment
import com.prilato.android.gamecenter.fragment.RegRenterSystemsFragment
import com.prilato.android.gamecenter.fragment.RegistrationReacConfirmationFragment
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.widget.DotsView
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.writeBool
import java.security.InvalidParameterException
import java.util.ArrayList
import java.util.Stack
import kotlin.jvm.JvmField

/**
 * Acts as the registration host for its fragments and as the error and progress display they call
 * into, routing all three interfaces to views looked up from activity_registration.
 */
class RegistrationActivity : BaseActivity(), com.prilato.android.gamecenter.activity.RegistrationHost,
    com.prilato.android.gamecenter.activity.BaseActivity.ErrorDisplayingActivity,
    com.prilato.android.gamecenter.activity.BaseActivity.ProgressIndicatingActivity {
    /**
     * Metadata about the registration session.
     */

    override var registrationInfo : RegistrationInfo? = null
        /**
         * Only this activity replaces the reference, but the object's fields stay mutable for
         * whoever holds it. advance dereferences it with !!, so onCreate must have set it before
         * any step calls advance.
         */
        private set

    /**
     * Backing store for customPlanTitle, kept as its own field so it can be saved and restored
     * under RETAIN_PLAN_TITLE.
     */
    private var planTitle : String? = null

    /**
     * Current step, one of the STEP_RENTER_* constants. It is restored as -1 when saved state
     * lacks it, and onCreate assigns a real step only when no fragment is already in the
     * container.
     */
    private var screenIndex : Int = 0

    /**
     * Builds a new fragment instance on every call, so returning via backtrack shows a fresh
     * fragment rather than the earlier one. Both stored-value steps copy the EXTRA_RSVI parcelable
     * from the launching intent into their arguments, under different keys.
     */
    private fun getScreenFragment(screen : Int) : Fragment {
        return when (screen) {
            STEP_RENTER_SELECT_PLAN -> RegistrationPlanFragment()
            STEP_RENTER_CREATE_LOGIN -> RegistrationLoginFragment()
            STEP_RENTER_ADD_ADDRESS -> RegistrationAddressFragment()
            STEP_RENTER_CONFIRM -> RegistrationConfirmationFragment()
            STEP_RENTER_CONFIRM_REAC -> RegistrationReacConfirmationFragment().apply { arguments = Bundle().apply { putParcelable("rsvi", intent?.getParcelableExtra<Parcelable>(EXTRA_RSVI)) } }
            STEP_RENTER_PAYMENT -> RegistrationPaymentTechFragment()
            STEP_RENTER_SELECT_SYSTEMS -> RegRenterSystemsFragment()
            STEP_RENTER_REDEEM_CERT -> RegistrationGiftCertFragment().apply { arguments = Bundle().apply { putParcelable("rentalStoredValueInfo", intent?.getParcelableExtra<Parcelable>(EXTRA_RSVI)) } }
            else -> {
                // Thrown for any index outside the eight step constants.
                throw IllegalArgumentException("Unexpected screen: $screen")
            }
        }
    }

    /**
     * The plan step prefers a title set by a fragment through customPlanTitle. CONFIRM_REAC yields
     * an empty string and unknown steps yield null, so updateTitle has nothing to show for them.
     */
    private fun getScreenTitle(screen : Int) : String? {
        return when (screen) {
            STEP_RENTER_SELECT_PLAN -> customPlanTitle ?: getString(R.string.select_plan)
            STEP_RENTER_CREATE_LOGIN -> getString(R.string.create_login)
            STEP_RENTER_ADD_ADDRESS -> getString(R.string.shipping_address)
            STEP_RENTER_CONFIRM -> getString(R.string.review_plan)
            STEP_RENTER_PAYMENT -> getString(R.string.payment_info)
            STEP_RENTER_SELECT_SYSTEMS -> getString(R.string.registration_complete)
            STEP_RENTER_REDEEM_CERT -> getString(R.string.redeem_gift_certificate)
            STEP_RENTER_CONFIRM_REAC -> ""
            else -> null
        }
    }

    /**
     * Maps each step to the selected dot of the dotMax (4) indicator: plan and gift certificate
     * are dot 0, login 1, address 2, payment 3. Every other step returns -1, which updateTitle
     * treats as "hide the dots".
     */
    private fun getScreenDotCount(screen: Int) : Int {
        when(screen) {
            STEP_RENTER_SELECT_PLAN, STEP_RENTER_REDEEM_CERT -> return 0
            STEP_RENTER_CREATE_LOGIN -> return 1
            STEP_RENTER_ADD_ADDRESS -> return 2
            STEP_RENTER_PAYMENT -> return 3
        }

        return -1
    }

    /**
     * Returns true when there is no stored-value extra and the session lacks the reactivation
     * permission, after starting AttractActivity. onCreate then finishes before inflating any
     * layout.
     */
    private fun redirectIfNeeded(intent: Intent?) : Boolean {
        if (intent?.getParcelableExtra<Parcelable>(EXTRA_RSVI) == null &&
            !session.hasPermissions("ReactivateRentalMembership")) {

            startActivity(Intent(this, AttractActivity::class.java))
            return true
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(redirectIfNeeded(intent)) {
            finish()
            return
        }

        setContentView(R.layout.activity_registration)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        with(supportActionBar!!) {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayShowTitleEnabled(true)
        }

        // Progress starts hidden; fragments show it through toggleProgressIndicator.
        progressView!!.visibility = View.GONE

        // Saved state wins over a fresh RegistrationInfo, so choices made before a configuration
        // change or process restart survive.
        registrationInfo = savedInstanceState?.getParcelable<RegistrationInfo>(RETAIN_REGINFO) ?: RegistrationInfo.initialize(session)
        screenIndex = savedInstanceState?.getInt(RETAIN_SCREEN, -1) ?: -1
        savedInstanceState?.also({
            // Restores the back history in its saved order; Stack pops the last added element, so
            // the most recent step comes back first.
            it.getIntegerArrayList(RETAIN_STACK)?.also { list -> screenNavStack.addAll(list) }
            planTitle = it.getString(RETAIN_PLAN_TITLE)
        })

        dots.dotCount = dotMax

        // A fragment already in the container means the fragment manager restored one. The
        // permission check and the choice of starting step therefore run only on a fresh start.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            if (!session.hasPermissions("RegisterForNewRentalMembership") && !session.hasPermissions("ReactivateRentalMembership")) {
                Log.e(LOG_TAG, "Cannot proceed with rental reg. - missing permission")
                finish()
                return
            }
            // kick off registration
            screenIndex = STEP_RENTER_SELECT_PLAN
            // A stored-value extra starts the flow at the gift-certificate step instead of plan
            // selection; with the extra present, screenIndex ends as 9.
            if (intent?.getParcelableExtra<Parcelable>(EXTRA_RSVI) != null) {
                screenIndex = STEP_RENTER_REDEEM_CERT
            }

            runTransaction {
                add(R.id.container, getScreenFragment(screenIndex))
            }
        }

        // With enableAutoManage the client connects and disconnects with this activity's
        // lifecycle. saveCredentials checks isConnected before using it.
        credentialsApiClient = GoogleApiClient.Builder(this)
            .enableAutoManage(this@RegistrationActivity, null)
            .addApi(Auth.CREDENTIALS_API)
            .build()

        // Runs after screenIndex is settled, so the title and dots match the shown or restored
        // step.
        updateTitle()
    }

    /**
     * The toolbar Up button leaves the whole flow instead of stepping back through screenNavStack.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    /**
     * Saves the same four values that onCreate reads back. The stack is copied into an ArrayList
     * because putIntegerArrayList takes that type.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(RETAIN_REGINFO, registrationInfo)
        outState.putInt(RETAIN_SCREEN, screenIndex)
        outState.putIntegerArrayList(RETAIN_STACK, ArrayList(screenNavStack))
        outState.putString(RETAIN_PLAN_TITLE, planTitle)
    }

    /**
     * Receives the outcome of the resolution prompt started by smartLockCredSaveCallback; the
     * outcome is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_SAVE_CREDS -> {
                if (resultCode != Activity.RESULT_OK) {
                    Log.d(LOG_TAG, "Error saving creds")
                } else {
                    Log.d(LOG_TAG, "Save successful")
                }
            }
        }
    }

    /**
     * Branch order matters: the pending-confirmation checks come first, so returning to plan or
     * address after reaching review leads straight back to CONFIRM. Example, a signed-out new
     * renter with no extra: 3 → 4 → 5 (sets pending) → 6 → 7 → 8 → completeReg. With the
     * stored-value extra: 9 → 4 or 5 → 7 → 10 or 8, depending on reacMode.
     */
    override fun advance() {
        val session = session
        val nextScreenIndex = when {
            screenIndex == STEP_RENTER_SELECT_PLAN && registrationInfo!!.isPendingConfirmation -> STEP_RENTER_CONFIRM
            screenIndex == STEP_RENTER_ADD_ADDRESS && registrationInfo!!.isPendingConfirmation -> STEP_RENTER_CONFIRM

            screenIndex == STEP_RENTER_REDEEM_CERT -> if (session.isAuthenticated) STEP_RENTER_ADD_ADDRESS else STEP_RENTER_CREATE_LOGIN
            screenIndex == STEP_RENTER_SELECT_PLAN -> if (session.isAuthenticated) STEP_RENTER_ADD_ADDRESS else STEP_RENTER_CREATE_LOGIN
            screenIndex == STEP_RENTER_CREATE_LOGIN -> STEP_RENTER_ADD_ADDRESS
            // Only an address step without the stored-value extra enters review. It also sets
            // isPendingConfirmation, which later sends plan and address edits back to CONFIRM.
            screenIndex == STEP_RENTER_ADD_ADDRESS && intent?.getParcelableExtra<RentalStoredValueInfo>(
                EXTRA_RSVI) == null ->
                {
                    registrationInfo!!.isPendingConfirmation = true
                    STEP_RENTER_CONFIRM
                }
            // The address step with the extra skips review and goes straight to payment.
            screenIndex == STEP_RENTER_ADD_ADDRESS -> STEP_RENTER_PAYMENT
            screenIndex == STEP_RENTER_CONFIRM -> STEP_RENTER_PAYMENT
            screenIndex == STEP_RENTER_PAYMENT -> if (registrationInfo!!.reacMode) STEP_RENTER_CONFIRM_REAC else STEP_RENTER_SELECT_SYSTEMS
            screenIndex == STEP_RENTER_SELECT_SYSTEMS -> {
                completeReg()
                return
            }
            screenIndex == STEP_RENTER_CONFIRM_REAC -> {
                completeReg()
                return
            }
            else -> throw InvalidParameterException("Cannot advance from page $screenIndex")
        }

        showScreen(nextScreenIndex)
    }

    /**
     * Starts the Intent carried in EXTRA_REDIRECT, if the caller supplied one, before closing the
     * flow.
     */
    private fun completeReg() {
        intent?.getParcelableExtra<Intent>(RegistrationActivity.EXTRA_REDIRECT)?.also { startActivity(it) }
        finish()
    }

    /**
     * With the history cleared, the next backtrack finishes the activity instead of returning to
     * earlier steps.
     */
    override fun blockBacktrack() {
        screenNavStack.clear()
    }

    /**
     * History of step indices for backtrack. showScreen pushes the step being left, and
     * onSaveInstanceState saves the stack with the other instance state.
     */
    private val screenNavStack = Stack<Int>()

    /**
     * Pushes the current step before switching, then replaces the fragment. The four animation
     * arguments are enter, exit, pop-enter and pop-exit.
     */
    override fun showScreen(pageIndex: Int) {
        screenNavStack.add(screenIndex)
        screenIndex = pageIndex

        runTransaction {
            setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
            replace(R.id.container, getScreenFragment(screenIndex))
        }

        updateTitle()
    }

    /**
     * Returns to the previous step without animation and without pushing anything. Once the
     * history is empty it closes the activity.
     */
    override fun backtrack() {
        if (!screenNavStack.isEmpty()) {
            screenIndex = screenNavStack.pop()
            runTransaction {
                replace(R.id.container, getScreenFragment(screenIndex))
            }
            updateTitle()
        } else {
            finish()
        }
    }

    private var credentialsApiClient: GoogleApiClient? = null

    /**
     * Offers the sign-in details to the Credentials API only while the auto-managed client is
     * connected; otherwise it returns without doing anything. Any exception while building or
     * sending the request is reported to Crashlytics and swallowed, so registration continues.
     */
    fun saveCredentials(emailAddress: String, password: String) {
        if (credentialsApiClient == null || !credentialsApiClient!!.isConnected) {
            // only attempt if we're connected
            return
        }

        try {
            val saveRequest = Credential.Builder(emailAddress)
                .setPassword(password)
                .build()

            Auth.CredentialsApi.save(credentialsApiClient!!, saveRequest)
                .setResultCallback(smartLockCredSaveCallback)
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

    }

    /**
     * Success is only logged. A failure with a resolution launches the system prompt, whose result
     * returns to onActivityResult under REQUEST_CODE_SAVE_CREDS. Any other failure is only logged.
     */
    private val smartLockCredSaveCallback = object: ResultCallback<Result> {
        override fun onResult(result : Result)
        {
            val status = result.status

            if (status.isSuccess) {
                Log.d(LOG_TAG, "Credentials saved successfully")
            } else {
                if (status.hasResolution()) {
                    // Prompt the user to resolve...
                    try {
                        status.startResolutionForResult(this@RegistrationActivity, REQUEST_CODE_SAVE_CREDS)
                    } catch (ex : IntentSender.SendIntentException) {
                        // Un-recoverable...
                        Log.e(LOG_TAG, "Failed to resolve status", ex)
                    }

                } else {
                    Log.w(LOG_TAG, "Cred. has no resolution; failing")
                }
            }
        }
    }

    /**
     * Every showErrorMessage overload funnels into the String? version, which shows a generic
     * alert on the container view.
     */
    override fun showErrorMessage(@StringRes stringResId: Int, vararg args: Any) {
        showErrorMessage(getString(stringResId, *args))
    }

    override fun showErrorMessage(@StringRes stringResId: Int) = showErrorMessage(getString(stringResId))
    override fun hideErrorPane() {
    }

    /**
     * The named argument binds to the single-String overload, making clear the call does not
     * re-enter this vararg one.
     */
    override fun showErrorMessage(format: String, vararg args: Any): Unit = showErrorMessage(message = String.format(format, *args))

    override fun showErrorMessage(message: String?) {
        showGenericAlert(rootView, message)
    }

    /**
     * Refreshes the toolbar title and progress dots from screenIndex after every step change and
     * whenever customPlanTitle is set. On PAYMENT the dots show with dot 3 selected; on CONFIRM
     * the count is -1 and the dots are hidden.
     */
    private fun updateTitle() {
        val title = getScreenTitle(screenIndex)
        titleText.apply {
            text = title
            this.goneIfEmpty()
        }
        val dotCount = getScreenDotCount(screenIndex)
        dots.selected = dotCount
        dots.setVisible(dotCount != -1)
    }

    /**
     * Fragments set this to replace the plan step's title; the setter refreshes the toolbar at
     * once.
     */
    override var customPlanTitle: String?
        get() = planTitle
        set(value) {
            planTitle = value
            updateTitle()
        }

    override fun toggleProgressIndicator(show: Boolean) {
        // Uses ?.let because progressView is nullable; nothing happens if the view is absent.
        progressView?.let { it.setVisible(show) }
    }

    /**
     * Holds the choices gathered across steps. The private constructor forces creation through
     * initialize or the Parcel CREATOR.
     */
    class RegistrationInfo private constructor() : Parcelable {
        var membershipOption : MembershipOption? = null
        var billingAddress : Address? = null
        var shippingAddress : Address? = null
        var paymentMethod : Int = 0
        var isPendingConfirmation = false
        var monthsOfExistingServiceTime = 0
        var monthsOfExistingServiceTimeExpiration : DateTime? = null
        var hasExistingServiceTime = false
        var existingPlan : RentalPlanInfo? = null
        var reacMode = false
        var storedValueCode : String? = null
        var nextBillDate : DateTime? = null
        var reacedPlan : RentalPlanInfo? = null

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Parcel reads are positional, so the field order here must match the Parcel constructor
         * exactly. A new field has to be added at the same place in both.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(membershipOption, 0)
            dest.writeParcelable(billingAddress, 0)
            dest.writeParcelable(shippingAddress, 0)
            dest.writeInt(paymentMethod)
            dest.writeBool(isPendingConfirmation)
            dest.writeInt(monthsOfExistingServiceTime)
            dest.writeDateTime(monthsOfExistingServiceTimeExpiration)
            dest.writeBool(hasExistingServiceTime)
            dest.writeParcelable(existingPlan, 0)
            dest.writeBool(reacMode)
            dest.writeString(storedValueCode)
            dest.writeDateTime(nextBillDate)
            dest.writeParcelable(reacedPlan, 0)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RegistrationInfo> = object : Parcelable.Creator<RegistrationInfo> {
                override fun createFromParcel(source: Parcel): RegistrationInfo = RegistrationInfo(source)
                override fun newArray(size: Int): Array<RegistrationInfo?> = arrayOfNulls(size)
            }

            /**
             * Creates the appropriate registration info (for renew or new)
             * @param session The session
             * @return A registration info.
             */
            fun initialize(session: Session) : RegistrationInfo {
                // reacMode follows the reactivation permission. advance uses it after payment to
                // choose between reactivation confirmation and system selection.
                val r = RegistrationInfo()
                r.reacMode = session.hasPermissions("ReactivateRentalMembership")
                return r
            }
        }

        /**
         * Reads fields in the same order that writeToParcel writes them, loading nested
         * parcelables with their own classes' loaders.
         */
        private constructor(parcel: Parcel) : this() {
            membershipOption = parcel.readParcelable(MembershipOption::class.java.classLoader)
            billingAddress = parcel.readParcelable(Address::class.java.classLoader)
            shippingAddress = parcel.readParcelable(Address::class.java.classLoader)
            paymentMethod = parcel.readInt()
            isPendingConfirmation = parcel.readBool()
            monthsOfExistingServiceTime = parcel.readInt()
            monthsOfExistingServiceTimeExpiration = parcel.readDateTime()
            hasExistingServiceTime = parcel.readBool()
            existingPlan = parcel.readParcelable(RentalPlanInfo::class.java.classLoader)
            reacMode = parcel.readBool()
            storedValueCode = parcel.readString()
            nextBillDate = parcel.readDateTime()
            reacedPlan = parcel.readParcelable(RentalPlanInfo::class.java.classLoader)
        }
    }

    /**
     * The STEP_RENTER_* values are the step identifiers matched by every when in this class.
     * EXTRA_RSVI and EXTRA_REDIRECT are read from the launching intent.
     */
    companion object {
        private val LOG_TAG = RegistrationActivity::class.java.simpleName
        const val EXTRA_RSVI = "reg.rentalServiceValueInfo"
        const val EXTRA_REDIRECT = "reg.redirect"
        const val GA_DEFAULT_RENTER_CATEGORY = "Registration"
        const val ARG_GA_CATEGORY = "gaCategory"
        private const val REQUEST_CODE_SAVE_CREDS = 100
        private const val RETAIN_REGINFO = "regInfo"
        private const val RETAIN_SCREEN = "screen"
        private const val RETAIN_STACK = "stack"
        private const val RETAIN_PLAN_TITLE = "planTitle"

        const val STEP_RENTER_SELECT_PLAN = 3
        const val STEP_RENTER_CREATE_LOGIN = 4
        const val STEP_RENTER_ADD_ADDRESS = 5
        const val STEP_RENTER_CONFIRM = 6
        const val STEP_RENTER_PAYMENT = 7
        const val STEP_RENTER_SELECT_SYSTEMS = 8
        const val STEP_RENTER_REDEEM_CERT = 9
        const val STEP_RENTER_CONFIRM_REAC = 10
    }

    private val dotMax = 4

    /**
     * These getters call findViewById on every access rather than caching, so they only work after
     * setContentView in onCreate.
     */
    private val dots: DotsView
        get() = findViewById<DotsView>(R.id.dots)

    private val progressView: View?
        get() = findViewById<View>(R.id.progress_view)

    private val rootView: View
        get() = findViewById<View>(R.id.container)

    private val titleText: TextView
        get() = findViewById<TextView>(R.id.title)
}
