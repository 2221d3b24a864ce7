/*
 * Runs a gift-certificate purchase flow inside one content container by swapping fragments: a
 * selection screen first, then confirmation, then a summary. canPurchase gates buying on sign-in
 * and buyer status. When either is missing, it clears CheckoutManager.paymentAccount and sends the
 * user to sign-in (awaiting a result) or to buyer registration. displayConfirmation pushes onto
 * the fragment back stack, while displaySummary empties that stack before showing the summary. The
 * progress and error callbacks from BaseActivity are served by the progress view and by alerts
 * anchored on the content container.
 */
package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertSpec
import com.prilato.android.gamecenter.api.retail.`object`.PriceInfo
import com.prilato.android.gamecenter.fragment.BuyGiftCertConfirmFragment
import com.prilato.android.gamecenter.fragment.BuyGiftCertSelectFragment
import com.prilato.android.gamecenter.fragment.BuyGiftCertSummaryFragment
import com.prilato.android.gamecenter.kext.isBuyer
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible

class BuyGiftCertActivity : BaseActivity(),
        BaseActivity.ErrorDisplayingActivity,
        BaseActivity.SupportsProgressIndicator {

    /**
     * Payment details handed to the summary fragment through its arguments bundle; every field is
     * nullable and defaults to null.
     */
    class PaymentInfo(
            val tax: PriceInfo? = null,
            val creditCardType: String? = null,
            val maskedCreditCardNumber: String? = null,
            val totalPrice: PriceInfo? = null
    ) : Parcelable {

        /**
         * Reads tax, card type, masked number and total in exactly the order writeToParcel writes
         * them, so changing one order without the other would misassign fields.
         */
        constructor(parcel: Parcel) : this(
                parcel.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader),
                parcel.readString(),
                parcel.readString(),
                parcel.readParcelable<PriceInfo>(PriceInfo::class.java.classLoader))

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(tax, flags)
            parcel.writeString(creditCardType)
            parcel.writeString(maskedCreditCardNumber)
            parcel.writeParcelable(totalPrice, flags)
        }

        override fun describeContents(): Int = 0

        /**
         * A companion object named CREATOR is exposed as the static CREATOR field that Android's
         * Parcelable mechanism looks up on the class.
         */
        companion object CREATOR : Parcelable.Creator<PaymentInfo> {
            override fun createFromParcel(parcel: Parcel): PaymentInfo = PaymentInfo(parcel)

            override fun newArray(size: Int): Array<PaymentInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * A non-OK result returns before the request code is checked. After a successful sign-in, a
     * non-buyer is sent to buyer registration, and a buyer gets no further action here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode != Activity.RESULT_OK -> return
            requestCode == REQUEST_LOGIN -> {
                if (!session.isBuyer) displayBuyerReg()
            }
        }
    }

    /**
     * Returns true only for an authenticated buyer. For example, an authenticated non-buyer gets
     * paymentAccount cleared, buyer registration opened and false returned, so callers must stop
     * on false.
     */
    fun canPurchase(): Boolean = session.isAuthenticated.run {
        when (this) {
            false -> {
                CheckoutManager.paymentAccount = null
                // The result comes back to onActivityResult under REQUEST_LOGIN.
                Intent(this@BuyGiftCertActivity, SignInActivity::class.java).apply {
                    putExtra("regMode", 1)
                    putExtra("regExtras", bundle {
                        put("noShipping", true)
                        put("noCheckout", true)
                    })
                    startActivityForResult(this, REQUEST_LOGIN)
                }
                false
            }
            else -> when (session.isBuyer) {
                false -> {
                    CheckoutManager.paymentAccount = null
                    displayBuyerReg()
                    false
                }
                else -> true
            }
        }
    }

    /**
     * Started without a request code, so this activity gets no callback when registration ends.
     */
    fun displayBuyerReg() {
        Intent(this@BuyGiftCertActivity, RegBuyerActivity::class.java).apply {
            putExtra("noShipping", true)
            putExtra("noCheckout", true)
            startActivity(this)
        }
    }

    /**
     * The back-stack entry lets Back return to the previous fragment, playing the third and fourth
     * animations as the pop transitions.
     */
    fun displayConfirmation(gcId: String) {
        runTransaction {
            setCustomAnimations(
                    R.anim.slide_in_fade_from_right,
                    R.anim.slide_out_fade_to_left,
                    R.anim.slide_in_fade_from_left,
                    R.anim.slide_out_fade_to_right)
            addToBackStack("hiya!")
            replace(R.id.content, BuyGiftCertConfirmFragment().apply {
                arguments = bundle {
                    put("giftCertId", gcId)
                }
            })
        }
    }

    fun displaySummary(spec: GiftCertSpec, info: PaymentInfo) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry. The summary
        // is also not added to the stack, so Back from it does not return to confirmation.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        runTransaction {
            setCustomAnimations(
                    R.anim.slide_in_fade_from_right,
                    R.anim.slide_out_fade_to_left,
                    R.anim.slide_in_fade_from_left,
                    R.anim.slide_out_fade_to_right)
            replace(R.id.content, BuyGiftCertSummaryFragment().apply {
                arguments = bundle {
                    put("gcSpec", spec)
                    put("paymentInfo", info)
                }
            })
        }
    }

    // ============================================================================================
    // Start boilerplate
    // ============================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_gift_cert)
        bindViews(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Non-null here because setSupportActionBar was just called with the toolbar.
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        progressBar.visibility = View.GONE
        // Only on a fresh start; after recreation the fragment manager restores the current
        // fragment, and replacing it would lose that screen.
        if (supportFragmentManager.findFragmentById(R.id.content) == null) {
            runTransaction {
                replace(R.id.content, BuyGiftCertSelectFragment())
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun toggleProgressIndicator(show: Boolean) {
        progressBar.setVisible(show)
    }

    override fun animateProgressIndicator(show: Boolean) {
        when {
            // Animates only when visibility must change, so repeated calls with the same value do
            // not restart a fade. Visibility itself is set in the callbacks passed to
            // runAnimation.
            show && progressBar.visibility != View.VISIBLE ->
                progressBar.runAnimation(R.anim.fade_in, { it.visibility = View.VISIBLE })
            !show && progressBar.visibility == View.VISIBLE ->
                progressBar.runAnimation(R.anim.fade_out, null, { it.visibility = View.GONE })
        }
    }

    /**
     * All showErrorMessage overloads resolve to a string and funnel into the String? variant
     * below.
     */
    override fun showErrorMessage(stringResId: Int) = showErrorMessage(getString(stringResId))

    override fun showErrorMessage(stringResId: Int, vararg args: Any) = showErrorMessage(getString(stringResId, *args))

    /**
     * String.format uses the default locale for any numbers in the arguments.
     */
    override fun showErrorMessage(format: String, vararg args: Any) = showErrorMessage(message = String.format(format, *args))

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    override fun hideErrorPane() {

    }

    /**
     * Looked up on every access, so these are usable only after setContentView in onCreate.
     */
    private val container: View get() = findViewById(R.id.content)
    private val progressBar: View get() = findViewById(R.id.progress_view)

    companion object {
        // Matched in onActivityResult to recognise the sign-in result.
        private const val REQUEST_LOGIN = 100
    }
}
