/*
 * Combines server answers with the choices held in CheckoutManager and CartManager. On each
 * resume, load starts separate requests for the addresses, the shipping options (only if the
 * activity has none), the payment account (only if none is chosen) and the available coupons.
 * reprice then asks api/cart/get for the price. Every answer calls bind, which also picks a
 * default shipping method and redraws the screen. reprice numbers its calls so that only the
 * latest answer is used. Submitting posts the stored choices to PlaceOrder, then resets
 * CheckoutManager, refreshes the cart and hands the order to the activity.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.CheckoutActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CartCoupon
import com.prilato.android.gamecenter.api.retail.`object`.OrderDetail
import com.prilato.android.gamecenter.api.retail.`object`.OrderPrice
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.ShippingDeliveryOption
import com.prilato.android.gamecenter.api.retail.response.checkout.CreateRenterResult
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.textValue

/**
 * The first checkout step: shows the shipping address, shipping method, payment account and
 * totals of the order as it will be charged (the chosen method and coupons applied), lets the
 * address, method and coupons be changed, and submits the order.
 */
class CheckoutReviewFragment : BaseFragment() {

    private class PaymentOptionsRequest(val forGiftCertificate: Boolean, val supportedPaymentTypes: List<Int>)
    /**
     * currentOrDefault becomes CheckoutManager.paymentAccount when none is chosen yet.
     */
    private class PaymentOptionsResponse(val currentOrDefault: PaymentAccount? = null)
    private class CouponsResponse(val items: List<CartCoupon> = emptyList())
    private class PriceResponse(val priceInfo: OrderPrice? = null)

    /** Body of the order placing call; coupons by the ids CheckoutManager holds. */
    private class PlaceOrderRequest(
        val cartId: Long?,
        val shippingAddressId: Long?,
        val shippingMethodId: Long?,
        val paymentAccountId: Long?,
        val couponIds: List<String>)
    /**
     * A null orderDetail counts as failure in submit; renterResult goes to the confirmation as it
     * is.
     */
    private class PlaceOrderResponse(val orderDetail: OrderDetail? = null, val renterResult: CreateRenterResult? = null)

    @BindView(layoutId = R.id.shipping_address)
    private var addressText: TextView? = null

    @BindView(layoutId = R.id.shipping_method)
    private var methodText: TextView? = null

    @BindView(layoutId = R.id.payment_description)
    private var paymentText: TextView? = null

    @BindView(layoutId = R.id.subtotal)
    private var subtotalText: TextView? = null

    @BindView(layoutId = R.id.shipping_amount)
    private var shippingText: TextView? = null

    @BindView(layoutId = R.id.tax)
    private var taxText: TextView? = null

    @BindView(layoutId = R.id.total)
    private var totalText: TextView? = null

    @BindView(layoutId = R.id.coupons)
    private var couponList: LinearLayout? = null

    @BindView(layoutId = R.id.coupon_entry)
    private var couponField: EditText? = null

    @BindView(layoutId = R.id.submit)
    private var submitButton: Button? = null

    /**
     * Filled from getUniqueAddresses; shippingAddress looks up the stored id in this list, so it
     * stays null until the first answer arrives.
     */
    private var addresses: List<Address> = emptyList()
    private var availableCoupons: List<CartCoupon> = emptyList()
    /** The price of the order as it will be placed, from the server's answer to the last [reprice]. */
    private var price: OrderPrice? = null
    /**
     * Counts reprice calls; a callback whose number is no longer the latest drops its answer. E.g.
     * a coupon is entered (call 1) and then removed (call 2): if call 1 answers last, it is
     * ignored.
     */
    private var priceRequest = 0

    /** The account's coupons that the order carries, by the ids or codes CheckoutManager holds. */
    private val validatedCoupons: List<CartCoupon>
        get() = availableCoupons.filter { keysOf(it).isNotEmpty() }

    /**
     * Matches stored keys against the coupon by id as text or by code ignoring case, so one coupon
     * can match several keys. E.g. stored "SAVE10" and "17" both match a coupon with code save10
     * and id 17.
     */
    private fun keysOf(coupon: CartCoupon) =
        CheckoutManager.coupons.filter { it == coupon.id.toString() || it.equals(coupon.code, true) }

    private val checkoutActivity get() = activity as? CheckoutActivity

    private val shippingAddress: Address?
        get() = addresses.firstOrNull { it.id == CheckoutManager.shippingAddressId }

    /**
     * Looks up the stored method id among the activity's options; null before the options arrive
     * or when the id is not among them.
     */
    private val shippingOption: ShippingDeliveryOption?
        get() = checkoutActivity?.availableShippingOptions?.firstOrNull { it.id == CheckoutManager.shippingMethodId }

    override val analyticsPath: String?
        get() = "/Checkout/Review"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.summary)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null

        return inflater.inflate(R.layout.fragment_checkout_review, container, false).also { view ->
            bindViews(view, this)
            addressText!!.setOnClickListener { checkoutActivity?.showShippingAddress(shippingAddress) }
            methodText!!.setOnClickListener {
                shippingOption?.let { option -> checkoutActivity?.showShippingMethod(option) }
            }
            submitButton!!.setOnClickListener { submit() }
            view.findViewById<View>(R.id.apply_coupon).setOnClickListener { applyCoupon() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return from an editing step shows what it changed.
        load()
    }

    private fun load() {
        bind()
        // These requests run independently and can answer in any order; each callback rebinds, so
        // the screen fills in piece by piece.
        RequestManager.addRequest(newRequest<Array<Address>>(session.token, "api/account/getUniqueAddresses",
            { result ->
                addresses = result.orEmpty().toList()
                // Keeps a stored address that still exists; otherwise the first address becomes
                // the choice, or null when there are none.
                if (shippingAddress == null)
                    CheckoutManager.shippingAddressId = addresses.firstOrNull()?.id
                bind()
            },
            { showErrorMessage(it?.message ?: getString(R.string.error_updating_shipping_address)) }))

        // The activity keeps the options between visits, so they are requested only when it has
        // none; otherwise the price is requested at once.
        if (checkoutActivity?.availableShippingOptions.isNullOrEmpty())
            RequestManager.addRequest(newRequest<Array<ShippingDeliveryOption>>(session.token, "api/Checkout/GetShippingOptions",
                { result ->
                    checkoutActivity?.updateShippingOptions(result.orEmpty().toList())
                    // bind comes first because it picks the default method when none matches, so
                    // reprice then sends that method's id.
                    bind()
                    reprice()
                },
                { showErrorMessage(it?.message ?: getString(R.string.error_obtaining_shipping_methods)) }))
        else reprice()

        // An account CheckoutManager already holds is kept; only a missing one is filled with the
        // server's current or default account.
        if (CheckoutManager.paymentAccount == null)
            RequestManager.addRequest(newRequest<PaymentOptionsResponse>(session.token, "api/paymentAccount/getPaymentOptions",
                PaymentOptionsRequest(false, listOf(1, 2)),
                { result ->
                    CheckoutManager.paymentAccount = result?.currentOrDefault
                    bind()
                },
                { showErrorMessage(it?.message ?: getString(R.string.error_loading_payment_info)) }))

        // The coupons the cart will take are those of the account's available ones that were chosen.
        RequestManager.addRequest(newRequest<CouponsResponse>(session.token, "api/accountActivity/getAvailableCoupons",
            PageInfo(1, 100),
            { result ->
                availableCoupons = result?.items.orEmpty()
                // bind lists only the coupons whose keys CheckoutManager holds; a failed load is
                // ignored and the previous list stays.
                bind()
            },
            { }))
    }

    /**
     * Asks the cart's price with the chosen shipping method and coupons. A coupon the server refuses
     * (590 unknown, 591 expired, 592 used) leaves the order: [added] if it was just entered, else
     * all of them; then the price is asked again.
     */
    private fun reprice(added: String? = null) {
        val request = ++priceRequest
        RequestManager.addRequest(newRequest<PriceResponse>(session.token, "api/cart/get",
            { result ->
                if (request != priceRequest) return@newRequest
                price = result?.priceInfo
                bind()
            },
            { error ->
                if (request != priceRequest) return@newRequest
                // The follow-up reprice has no added code, so if it is refused again all coupons
                // are dropped and the next try asks with none. The message is shown whether or not
                // a coupon caused the error.
                if (error?.code in 590..592) {
                    if (added != null) CheckoutManager -= added else CheckoutManager.resetCoupons()
                    reprice()
                }
                showErrorMessage(error?.message ?: getString(R.string.error_unexpected))
            }).apply {
                // couponIds is repeated once per stored key; cartId and shippingMethodId are left
                // off when they are null.
                addQueryArg("validateCoupons", true)
                CartManager.cartId?.let { addQueryArg("cartId", it) }
                CheckoutManager.shippingMethodId?.let { addQueryArg("shippingMethodId", it) }
                CheckoutManager.coupons.forEach { addQueryArg("couponIds", it) }
            })
    }

    /** Adds the entered coupon code to the order if it has the form of one. */
    private fun applyCoupon() {
        // The trimmed code must match the pattern from the startup config; any other input keeps
        // the text and asks for a code.
        val code = couponField!!.textValue().trim()
        if (!code.matches(Regex(Config.startup.validationPatterns.couponCode))) {
            couponField!!.requestFocus()
            couponField.snackbar(R.string.please_enter_coupon_code)
            return
        }
        couponField!!.setText("")
        // The code joins the stored list before the price call, so reprice sends it; if the server
        // refuses it, reprice(code) removes only this code.
        CheckoutManager.resetCoupons(CheckoutManager.coupons + code)
        reprice(code)
    }

    private fun bind() {
        // Also called from request callbacks; with no view the fields are unbound, and nothing is
        // drawn or defaulted.
        if (view == null) return
        // Picks the first option when the stored method is missing or no longer offered, so the
        // price request and the order use a listed method.
        if (checkoutActivity?.availableShippingOptions?.isNotEmpty() == true && shippingOption == null)
            CheckoutManager.shippingMethodId = checkoutActivity?.availableShippingOptions?.first()?.id

        addressText!!.text = shippingAddress?.let {
            getString(R.string.addressee_f, it.firstName ?: "", it.lastName ?: "", it.street ?: "",
                it.city ?: "", it.state ?: "", it.postalCode ?: "", it.phoneNumber ?: "")
        } ?: getString(R.string.shipping_address)
        methodText!!.text = shippingOption?.let { getString(R.string.x_shipping_f, it.name) }
            ?: getString(R.string.shipping_method)
        // Type 2 gets the authorized_paypal_account text; any other type shows the last four
        // digits and the expiry.
        paymentText!!.text = CheckoutManager.paymentAccount?.let {
            if (it.paymentAccountType == 2) getString(R.string.authorized_paypal_account)
            else getString(R.string.credit_card_abstract_no_name_hf, it.lastFourNumbers, it.expirationMonth, it.expirationYear)
        } ?: getString(R.string.select_payment_method)

        subtotalText!!.text = price?.subtotal?.amountWithCurrency
        // The chosen option's own net price takes precedence over the server's shipping figure;
        // with neither, the amount is blank.
        shippingText!!.text = getString(R.string.x_shipping_amount_f, shippingOption?.name ?: "",
            (shippingOption?.netPrice ?: price?.shipping)?.amountWithCurrency ?: "")
        taxText!!.text = price?.tax?.let { getString(R.string.tax_f, it.amount) }
        totalText!!.text = price?.total?.let { getString(R.string.total_f, it.amount) }

        val couponRows = couponList!!
        // Rows are rebuilt from scratch on every bind, so removed coupons disappear and each
        // listener holds its current coupon.
        couponRows.removeAllViews()
        for (coupon in validatedCoupons) {
            couponRows.addView(couponRows.inflate(R.layout.template_checkout_coupon).apply {
                findViewById<TextView>(R.id.coupon_code).text = coupon.code
                findViewById<TextView>(R.id.coupon_amount).text = coupon.amountApplied?.amountWithCurrency
                findViewById<TextView>(R.id.coupon_description).text = coupon.description
                findViewById<View>(R.id.remove_coupon).setOnClickListener {
                    // Every key that matches the coupon is removed, so a coupon stored both by
                    // code and by id leaves the order completely.
                    keysOf(coupon).forEach { CheckoutManager -= it }
                    reprice()
                }
            })
        }

        // Placing the order needs an address, a resolved method and a payment account; the price
        // and the coupons are not checked.
        submitButton!!.isEnabled = shippingAddress != null && shippingOption != null &&
            CheckoutManager.paymentAccount != null
    }

    private fun submit() {
        // Captured before the request, because on success CheckoutManager is reset before the
        // confirmation is shown.
        val reviewInfo = CheckoutActivity.ReviewInfo(CheckoutManager.paymentAccount, validatedCoupons)
        val request = PlaceOrderRequest(CartManager.cartId, CheckoutManager.shippingAddressId,
            CheckoutManager.shippingMethodId, CheckoutManager.paymentAccount?.id, CheckoutManager.coupons)

        // Stays disabled until an answer arrives, so a second tap cannot place a second order.
        submitButton!!.isEnabled = false
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<PlaceOrderResponse>(session.token, "api/Checkout/PlaceOrder", request,
            { result ->
                toggleProgressIndicator(false)
                val orderDetail = result?.orderDetail
                if (orderDetail == null) {
                    submitButton?.isEnabled = true
                    showErrorMessage(R.string.error_submitting_purchase)
                    return@newRequest
                }
                // The order emptied the cart; the next checkout starts afresh.
                CheckoutManager.reset()
                CartManager.refresh()
                checkoutActivity?.showOrderConfirmation(orderDetail, reviewInfo, result.renterResult)
            },
            { error: APIError? ->
                toggleProgressIndicator(false)
                submitButton?.isEnabled = true
                showErrorMessage(error?.message ?: getString(R.string.error_submitting_purchase))
            }))
    }
}
