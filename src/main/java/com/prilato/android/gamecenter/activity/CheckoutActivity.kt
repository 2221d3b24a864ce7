/*
 * Each checkout step is a function that takes a FragmentTransaction and the FragmentManager, and
 * show() hands it to runTransaction. The back stack decides where Back and Up go: dismiss() pops
 * one step, or closes the activity when the stack is empty. The shipping options list lives on the
 * activity so that steps can read it, and it is written to the instance state so it survives
 * re-creation. Every error message ends up in one alert anchored to the content view.
 */
package com.prilato.android.gamecenter.activity

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CartCoupon
import com.prilato.android.gamecenter.api.retail.`object`.OrderDetail
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.ShippingDeliveryOption
import com.prilato.android.gamecenter.api.retail.response.checkout.CreateRenterResult
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.showGenericAlert

/**
 * Hosts the checkout steps in R.id.content: the review (first screen), the shipping address and
 * shipping method editors (on the back stack) and the order confirmation.
 */
class CheckoutActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity, BaseActivity.DismissableActivity,
        BaseActivity.ProgressIndicatingActivity {

    /**
     * What the review screen knew when the order was placed: the payment account charged and the
     * coupons the cart validated, for the confirmation screen.
     */
    class ReviewInfo(
        val paymentAccount: PaymentAccount? = null,
        val validatedCoupons: List<CartCoupon> = emptyList()) : Parcelable {

        /**
         * Reads the fields in the same order writeToParcel writes them. A list that was stored as
         * null comes back as an empty list.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable<PaymentAccount>(PaymentAccount::class.java.classLoader),
            parcel.createTypedArrayList(CartCoupon.CREATOR).orEmpty())

        /**
         * The write order must match the private constructor's read order, or the coupons would be
         * read from the payment account's bytes.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(paymentAccount, flags)
            dest.writeTypedList(validatedCoupons)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ReviewInfo> {
                override fun createFromParcel(source: Parcel): ReviewInfo = ReviewInfo(source)

                override fun newArray(size: Int): Array<ReviewInfo?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * The fields stay null until bindViews(this) fills them in onCreate, so later uses unwrap them
     * with !!.
     */
    @BindView(layoutId = R.id.content)
    private var container: View? = null

    @BindView(layoutId = R.id.progress_view)
    private var progressBar: View? = null

    /** The shipping options last fetched, handed to the shipping method step. */
    val availableShippingOptions = ArrayList<ShippingDeliveryOption>()

    /**
     * Clears and refills the same ArrayList instead of replacing it, so the field keeps pointing
     * at the one list that onSaveInstanceState writes.
     */
    fun updateShippingOptions(options: List<ShippingDeliveryOption>) {
        availableShippingOptions.clear()
        availableShippingOptions.addAll(options)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)
        bindViews(this)
        // The progress view starts hidden until a step turns it on through
        // toggleProgressIndicator.
        progressBar!!.visibility = View.GONE

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The saved options are restored before any step is created, so a restored shipping method
        // step finds the list already filled.
        savedInstanceState?.getParcelableArrayList<ShippingDeliveryOption>(STATE_SHIPPING_OPTIONS)
            ?.let { updateShippingOptions(it) }

        // A restored activity keeps the step it was showing.
        if (supportFragmentManager.findFragmentById(R.id.content) == null)
            // The review is added only on a fresh start, because after re-creation the fragment
            // manager has already restored the step that was showing.
            show(CheckoutReviewTransaction)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // availableShippingOptions is declared as an ArrayList, which putParcelableArrayList
        // requires.
        outState.putParcelableArrayList(STATE_SHIPPING_OPTIONS, availableShippingOptions)
    }

    /**
     * Calls the step's builder with the lambda's receiver and its argument, in the
     * (FragmentTransaction, FragmentManager) order that the builder expects.
     */
    private fun show(transaction: (FragmentTransaction, FragmentManager) -> Unit) =
        runTransaction { transaction(this, it) }

    fun showShippingAddress(address: Address?) = show(CheckoutShippingAddressTransaction(address))

    /**
     * The shipping method step gets this activity along with the selected option.
     */
    fun showShippingMethod(selected: ShippingDeliveryOption) = show(CheckoutShippingMethodTransaction(this, selected))

    fun showOrderConfirmation(orderDetail: OrderDetail, reviewInfo: ReviewInfo, renterResult: CreateRenterResult?) {
        // The confirmation replaces the review for good: Back from it leaves checkout.
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // popBackStackImmediate with a null name and POP_BACK_STACK_INCLUSIVE removes every entry
        // synchronously, so the confirmation goes in with no editing steps left below it.
        show(CheckoutOrderConfirmationTransaction(orderDetail, reviewInfo, renterResult))
    }

    /**
     * The toolbar's Up arrow goes through dismiss(), so it steps back like Back does instead of
     * always closing checkout.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            dismiss()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /** Returns from an editing step to the review, or leaves checkout from the first screen. */
    override fun dismiss() {
        with(supportFragmentManager) {
            // Example: on the review the count is 0, so checkout closes; in the address editor the
            // count is 1, so the pop returns to the review.
            if (backStackEntryCount < 1) {
                finish()
            } else {
                popBackStack()
                // Runs the pop at once, so the review is back on screen before dismiss() returns.
                executePendingTransactions()
            }
        }
    }

    override fun toggleProgressIndicator(show: Boolean) = progressBar!!.setVisible(show)

    override fun hideErrorPane() {
        // Errors show as alerts, so there is no pane to hide.
    }

    /**
     * Every overload formats its text and funnels into showErrorMessage(message).
     */
    override fun showErrorMessage(@StringRes stringResId: Int, vararg args: Any) = showErrorMessage(getString(stringResId, *args))

    override fun showErrorMessage(@StringRes stringResId: Int) = showErrorMessage(getString(stringResId))

    /**
     * String.format uses the default locale.
     */
    override fun showErrorMessage(format: String, vararg args: Any) = showErrorMessage(message = String.format(format, *args))

    override fun showErrorMessage(message: String?) {
        // The alert is anchored to the content container, whichever step is showing.
        showGenericAlert(container, message)
    }

    companion object {
        private const val STATE_SHIPPING_OPTIONS = "shippingOptions"
    }
}
