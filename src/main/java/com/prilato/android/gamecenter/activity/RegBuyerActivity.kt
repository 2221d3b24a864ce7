/*
 * Runs the buyer registration wizard, which steps through login, payment method choice, shipping
 * address and then card or PayPal details, one fragment at a time in a single container. advance
 * and backtrack choose the next step from the current step, the chosen payment method and the
 * hide-shipping extra, then resetFragment scrolls to the top, updates the title and swaps the
 * fragment. The buyer's choices are kept in a parcelable BuyerData that is saved into and restored
 * from the instance state bundle. makeMember sends a payment-account add request built from the
 * card or PayPal token. On success it updates session and checkout state and advances, and on
 * failure it shows an error and steps back.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountId
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.`object`.Token
import com.prilato.android.gamecenter.fragment.RegAddressFragment
import com.prilato.android.gamecenter.fragment.RegFragment
import com.prilato.android.gamecenter.fragment.RegLoginFragment
import com.prilato.android.gamecenter.fragment.RegPayPalFragment
import com.prilato.android.gamecenter.fragment.RegPayTechFragment
import com.prilato.android.gamecenter.fragment.RegPaymentFragment
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.readBool
import com.prilato.android.gamecenter.kext.writeBool

class RegBuyerActivity : RegActivity() {

    companion object {
        const val STEP_LOGIN = 1
        const val STEP_PAYMENT = 2
        const val STEP_ADDRESS = 3
        const val STEP_CREDIT_CARD = 4
        const val STEP_PAYPAL = 5

        /** extra: if true, then no redirect to CheckoutActivity after registration */
        const val EXTRA_NO_CHECKOUT = "noCheckout"

        /** extra: hide shipping step */
        const val EXTRA_HIDE_SHIPPING = "noShipping"

        /**
         * Gives each step a title resource and a screen-tracking name. Steps built without a title
         * keep the default 0, which updateStatics treats as "hide the title".
         */
        private val staticsMap = mapOf(
            STEP_LOGIN to StepStatics(R.string.create_login, "CreateLogin"),
            STEP_PAYMENT to StepStatics(R.string.select_payment_method, "SelectPaymentMethod"),
            STEP_ADDRESS to StepStatics(gaScreenName = "ShippingAddress"),
            STEP_CREDIT_CARD to StepStatics(gaScreenName = "CreditCardInfo"),
            STEP_PAYPAL to StepStatics(gaScreenName = "PayPalInfo")
        )
    }

    /**
     * Created in onCreate, either restored or new, and exposed to the base class through
     * regOptions.
     */
    private var buyerData: BuyerData? = null

    @BindView(layoutId = R.id.scroll_view) private var scrollView: ScrollView? = null
    @BindView(layoutId = R.id.title) private var titleText: TextView? = null

    /**
     * Scrolls first so the new step starts at the top, then sets the title before replacing the
     * fragment.
     */
    private fun resetFragment() {
        scrollView!!.fullScroll(View.FOCUS_UP)
        updateStatics()
        swapFragment()
    }

    private fun swapFragment() {
        // An unknown step, such as -1, throws here instead of leaving the container unchanged.
        val fragment: RegFragment = when (step) {
            STEP_LOGIN -> RegLoginFragment()
            STEP_PAYMENT -> RegPaymentFragment()
            STEP_ADDRESS -> RegAddressFragment().apply {
                // billing address is not needed for PayPal (payment method 2)
                arguments = bundle {
                    // Billing is hidden only when paymentMethod is exactly 2. The default of 0 or
                    // a null buyerData gives false.
                    this.put("hideBilling", buyerData?.paymentMethod == 2)
                }
            }
            STEP_CREDIT_CARD -> RegPayTechFragment()
            STEP_PAYPAL -> RegPayPalFragment()
            else -> throw RuntimeException("Unexpected step: $step")
        }

        runTransaction {
            // Custom animations apply only to operations added after them, so this call must come
            // before replace.
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            replace(R.id.container, fragment)
        }

        trackStep()
    }

    private fun trackStep() {
        // Unlike updateStatics, an unknown step is skipped silently, so no screen view is sent.
        staticsMap[step]?.let {
            TrackerUtil.trackScreenView("/BuyerRegistration/" + it.gaScreenName, this)
        }
    }

    private fun updateStatics() {
        val statics = staticsMap[step] ?: throw RuntimeException("Unexpected step: $step")

        // A titleResId of 0 means the step has no title text.
        if (statics.titleResId != 0) {
            titleText!!.setText(statics.titleResId)
            titleText!!.visibility = View.VISIBLE
        } else {
            titleText!!.visibility = View.GONE
        }
    }

    /**
     * Example: with paymentMethod 1 and no hide-shipping extra the path is PAYMENT, then ADDRESS,
     * then CREDIT_CARD, then complete(). With the extra set to true, PAYMENT goes straight to
     * CREDIT_CARD. A paymentMethod other than 1 or 2 throws once the step reaches the method
     * choice.
     */
    override fun advance() {
        step = when (step) {
            STEP_LOGIN -> STEP_PAYMENT
            STEP_PAYMENT -> {
                if (intent?.getBooleanExtra(EXTRA_HIDE_SHIPPING, false) == true) {
                    when (buyerData?.paymentMethod) {
                        1 -> STEP_CREDIT_CARD
                        2 -> STEP_PAYPAL
                        else -> throw IllegalArgumentException(
                                "Buyer: Unsupported payment method: ${buyerData?.paymentMethod}"
                        )
                    }
                } else {
                    STEP_ADDRESS
                }
            }
            STEP_ADDRESS -> when (buyerData?.paymentMethod) {
                1 -> STEP_CREDIT_CARD
                2 -> STEP_PAYPAL
                else -> throw IllegalArgumentException(
                    "Buyer: Unsupported payment method: ${buyerData?.paymentMethod}"
                )
            }
            // Returns before resetFragment, so the step stays on the last detail screen while
            // complete() runs.
            STEP_CREDIT_CARD, STEP_PAYPAL -> return complete()
            else -> -1
        }
        resetFragment()
    }

    /**
     * Mirrors advance in reverse. LOGIN and PAYMENT return with the step unchanged, so backing up
     * never goes before the payment choice.
     */
    override fun backtrack() {
        step = when (step) {
            STEP_LOGIN, STEP_PAYMENT -> return
            STEP_ADDRESS -> STEP_PAYMENT
            STEP_CREDIT_CARD -> {
                if (intent?.getBooleanExtra(EXTRA_HIDE_SHIPPING, false) == true)
                    STEP_PAYMENT
                else STEP_ADDRESS
            }
            STEP_PAYPAL -> {
                if (intent?.getBooleanExtra(EXTRA_HIDE_SHIPPING, false) == true)
                    STEP_PAYMENT
                else STEP_ADDRESS
            }
            else -> -1
        }
        resetFragment()
    }

    /**
     * A redirect from the base class always wins. Otherwise the checkout screen is the target,
     * unless the noCheckout extra is true, in which case no redirect is returned.
     */
    override val redirIntent: Intent?
        get() {
            var redir = super.redirIntent
            if (redir == null) {
                redir = Intent(this, CheckoutActivity::class.java)
                if (intent?.getBooleanExtra(EXTRA_NO_CHECKOUT, false) == true) {
                    redir = null
                }
            }

            return redir
        }

    override val regOptions: RegActivity.RegOptions?
        get() = buyerData

    /**
     * Requires buyerData and a token for one payment type. When both tokens are set, the card
     * token is used, and with neither the method throws before any request is sent.
     */
    override fun makeMember() {
        val buyerData = this.buyerData ?: throw RuntimeException("Missing buyer data")

    //  add user as a potential buyer
    //  - create payment account with buyer data & session
        toggleProgressIndicator(true)

        val token: Token? = session.token
        val request: AddRequest
        if (buyerData.ccToken != null) {
            request = AddRequest("CreditCard", PaymentAccountSpec(
                    buyerData.ccToken, null, buyerData.saveCardForLater, null, "Checkout"
            ))
        } else if (buyerData.ppToken != null) {
            request = AddRequest("Paypal", PaymentAccountSpec(
                    null, null, null, false, null, buyerData.ppToken
            ))
        } else {
            throw RuntimeException("Invalid payment state")
        }

        RequestManager.addRequest(RequestManager.createRequest(
            token, "api/paymentAccount/add", AddResponse::class.java, request, {
                // Asserts that both the response and its userAccount are non-null. The session is
                // updated before advance so the next step sees the new account.
                SessionManager.partialUpdate(it!!.userAccount!!)
                CheckoutManager.paymentAccount = it.paymentAccount
                toggleProgressIndicator(false)
                advance()
            }, {
                toggleProgressIndicator(false)
                showErrorMessage(it?.message ?: getString(R.string.registration_error_try_again))
                // After a failure the wizard steps back one screen, so the buyer can re-enter the
                // details.
                backtrack()
            }
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reg)
        bindViews(this)
        // Restores the choices saved under "buyerData", or starts with an empty BuyerData on a
        // fresh launch.
        buyerData = savedInstanceState?.getParcelable<BuyerData>("buyerData") ?: BuyerData()

        // A step of -1 means no step was chosen yet. Signed-in users skip the login step.
        if (step == -1) {
            step = when {
                session.isAuthenticated -> STEP_PAYMENT
                else -> STEP_LOGIN
            }
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        toggleProgressIndicator(false)
        updateStatics()

        // After recreation the fragment manager has already restored the current fragment.
        // Swapping only when the container is empty keeps that fragment's state, and its screen
        // view is not tracked twice.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            swapFragment()
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Uses the key that onCreate reads back.
        savedInstanceState.put("buyerData", buyerData)
    }

    /**
     * Holds the buyer's choices between steps. paymentMethod 1 leads to the card step and 2 to the
     * PayPal step, and any other value is rejected by advance.
     */
    private class BuyerData(
        override var shippingAddress: Address? = null,
        override var billingAddress: Address? = null,
        override var paymentMethod: Int = 0,
        override var ccToken: PaymentAccountSpec.CreditCardToken? = null,
        override var ppToken: String? = null,
        override var saveCardForLater: Boolean = true,
        override var paymentAccountId: PaymentAccountId? = null
    ) : Parcelable, RegActivity.BuyerOptions {
        /**
         * Must read fields in exactly the order writeToParcel writes them. Changing either side
         * alone would corrupt the restored state.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(Address::class.java.classLoader),
            parcel.readParcelable(Address::class.java.classLoader),
            parcel.readInt(),
            parcel.readParcelable(PaymentAccountSpec.CreditCardToken::class.java.classLoader),
            parcel.readString(),
            parcel.readBool(),
            parcel.readParcelable(PaymentAccountId::class.java.classLoader)
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(shippingAddress, 0)
            parcel.writeParcelable(billingAddress, 0)
            parcel.writeInt(paymentMethod)
            parcel.writeParcelable(ccToken, 0)
            parcel.writeString(ppToken)
            parcel.writeBool(saveCardForLater)
            parcel.writeParcelable(paymentAccountId, 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR exposes the static field that Android looks up when it
         * unparcels a BuyerData.
         */
        companion object CREATOR : Parcelable.Creator<BuyerData> {
            override fun createFromParcel(parcel: Parcel): BuyerData {
                return BuyerData(parcel)
            }

            override fun newArray(size: Int): Array<BuyerData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Request body for api/paymentAccount/add. makeMember sets accountType to "CreditCard" or
     * "Paypal".
     */
    private class AddRequest(
        val accountType: String? = null,
        val paymentAccountSpec: PaymentAccountSpec? = null
    )

    /**
     * userAccount is asserted non-null in the success callback. paymentAccount is stored as given,
     * including null.
     */
    private class AddResponse(
        val userAccount: Account? = null,
        val paymentAccount: PaymentAccount? = null
    )

    /**
     * titleResId defaults to 0, meaning no title, and gaScreenName is appended to the tracking
     * path.
     */
    private class StepStatics(val titleResId: Int = 0, val gaScreenName: String? = null)
}
