/*
 * Shows the order confirmation screen after checkout as one RecyclerView list built from the order
 * detail, the optional review info and the optional renter result in the fragment arguments.
 * onCreate reads those arguments and calls Adapter.reset, which flattens them into an ordered list
 * of AdapterItem rows, each tagged with a TYPE_ constant; onCreateView then attaches the same
 * adapter to the inflated list. getItemViewType returns each row's tag, onCreateViewHolder
 * inflates the matching layout into one of the nested view holders, and onBindViewHolder passes
 * the row to that holder's bind, which casts the payload back to the type it expects.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.CheckoutActivity
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.activity.SubActivity
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CartCoupon
import com.prilato.android.gamecenter.api.retail.`object`.OrderDetail
import com.prilato.android.gamecenter.api.retail.`object`.OrderShipment
import com.prilato.android.gamecenter.api.retail.`object`.OrderShipmentLineItem
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.api.retail.response.checkout.CreateRenterResult
import com.prilato.android.gamecenter.kext.context
import com.prilato.android.gamecenter.kext.getString
import com.prilato.android.gamecenter.kext.resources
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.leftDrawable
import com.prilato.android.gamecenter.kext.topDrawable
import com.prilato.android.gamecenter.kext.vector
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.widget.KViewHolder
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.setVisible

class CheckoutConfirmationFragment : BaseFragment() {
    companion object {
        /**
         * Argument keys read in onCreate; the caller must store an OrderDetail under
         * ARG_ORDER_DETAILS, while the review info and renter result may be absent.
         */
        const val ARG_REVIEW_INFO = "reviewInfo"
        const val ARG_ORDER_DETAILS = "orderDetail"
        const val ARG_RENTER_RESULT = "renterResult"

        /**
         * Row tags stored in AdapterItem.type and returned by getItemViewType; onCreateViewHolder
         * switches on them, so each must be distinct and have a branch there or creating the row
         * throws.
         */
        private const val TYPE_GREETING = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_LINE_ITEM = 2
        private const val TYPE_TOTAL_ITEM = 3
        private const val TYPE_TRIAL_CONFIRM = 4
        private const val TYPE_TRIAL_ERROR = 5
        private const val TYPE_MESSAGE = 6
        private const val TYPE_PAYMENT = 7
        private const val TYPE_COUPON = 8
        private const val TYPE_SHIPMENT = 9
        private const val TYPE_FOOTER = 10
    }

    /**
     * One list row: type picks the layout and holder, and obj is the payload that holder casts in
     * bind. The class is open so MessageItem and ShipmentItem can carry extra fields beside obj.
     */
    private open class AdapterItem(val type: Int, val obj: Any? = null)
    private abstract class AdapterViewHolder(itemView: View) :
        KViewHolder<AdapterItem>(itemView) {
        // Binds the subclass's views before its init blocks use them.
        init { bindViews(itemView, this) }
    }
    /**
     * Screen path reported for this fragment through the base class's analyticsPath.
     */
    override val analyticsPath: String?
        get() = "/Checkout/OrderConfirmation"

    /**
     * Created with the fragment, so onCreate can fill it before onCreateView attaches it to the
     * list.
     */
    private val reviewAdapter = Adapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.order_confirmation)
        // arguments!! and the !! on the order detail fail fast when the fragment is started
        // without an order; review info and renter result stay nullable and only drop their
        // sections from the list.
        arguments!!.let {
            val orderDetail = it.getParcelable<OrderDetail>(ARG_ORDER_DETAILS)!!
            val reviewInfo = it.getParcelable<CheckoutActivity.ReviewInfo>(ARG_REVIEW_INFO)
            val renterResult = it.getParcelable<CreateRenterResult>(ARG_RENTER_RESULT)
            // Builds the whole row list once per fragment creation; onCreateView only attaches
            // this already-filled adapter.
            reviewAdapter.reset(orderDetail, reviewInfo, renterResult)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null container no view is inflated and null is returned.
        return container?.let {
            val view = inflater.inflate(R.layout.fragment_checkout_confirmation, it, false)
            bindViews(view, this)
            val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
            recyclerView.adapter = reviewAdapter
            // Rows are added only in reset, which calls notifyDataSetChanged, so the list's own
            // size is taken as independent of its content.
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(it.context)
            view
        }
    }

    /**
     * Row for a titled block of text; the title goes into obj, and MessageViewHolder reads it back
     * from there as the header.
     */
    private class MessageItem(
        title: String?,
        val message: String? = null,
        val description: String? = null,
        val amount: String? = null) : AdapterItem(TYPE_MESSAGE, title)
    /**
     * Pairs a shipment with its 1-based position so ShipmentViewHolder can label it; reset passes
     * i + 1, so the first shipment shows as 1.
     */
    private class ShipmentItem(shipment: OrderShipment?, val index: Int) : AdapterItem(TYPE_SHIPMENT, shipment)

    private class TotalsViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.subtotal) val subtotal: TextView? = null
        @BindView(layoutId = R.id.tax) val tax: TextView? = null
        @BindView(layoutId = R.id.shipping_method) val shippingMethod: TextView? = null
        @BindView(layoutId = R.id.shipping_amount) val shippingAmount: TextView? = null
        @BindView(layoutId = R.id.shipping_coupons) val shippingCouponsAmount: TextView? = null
        @BindView(layoutId = R.id.product_coupons) val productCouponsAmount: TextView? = null
        @BindView(layoutId = R.id.label_shipping_coupons) val shippingCouponsLabel: View? = null
        @BindView(layoutId = R.id.label_product_coupons) val productCouponsLabel: View? = null
        @BindView(layoutId = R.id.total) val total: TextView? = null

        @SuppressLint("SetTextI18n")
        override fun bind(obj: AdapterItem) {
            // Only the order's first shipment decides the shipping line; other shipments get their
            // own ShipmentItem rows.
            val orderDetail: OrderDetail? = obj.obj as? OrderDetail
            orderDetail?.let {
                val price = it.price
                val shipment = it.shipments.firstOrNull()
                // A physical shipment gets the formatted x_shipping_f text; a non-physical one
                // gets the bare method name, but the next line hides the row in that case, so that
                // text is never seen.
                shippingMethod!!.text = when {
                    shipment?.isPhysicalShipment == true ->
                        itemView.context.getString(R.string.x_shipping_f, shipment.shippingDeliveryMethod?.name)
                    shipment != null -> shipment.shippingDeliveryMethod?.name ?: ""
                    else -> ""
                }
                // The shipping amount follows the method's visibility, so both appear or both hide
                // together.
                shippingMethod!!.setVisible(shipment?.isPhysicalShipment == true)
                shippingAmount!!.visibility = shippingMethod!!.visibility

                // Coupon lines show only for a positive amount: a null amount becomes -1f and 0f
                // fails the > 0f test, so both hide the line. The text is the amount with currency
                // prefixed by a minus sign, and the label copies the amount's visibility.
                val discount = price.productCouponAmount
                productCouponsAmount!!.text = "-${discount?.amountWithCurrency}"
                productCouponsAmount!!.setVisible((discount?.amount ?: -1f) > 0f)
                productCouponsLabel!!.visibility = productCouponsAmount!!.visibility

                val shippingDiscount = price.shippingCouponAmount
                shippingCouponsAmount!!.text = "-${shippingDiscount?.amountWithCurrency}"
                shippingCouponsAmount!!.setVisible((shippingDiscount?.amount ?: -1f) > 0f)
                shippingCouponsLabel!!.visibility = shippingCouponsAmount!!.visibility

                // Missing price parts show as empty text rather than the string "null".
                subtotal!!.text = price.subtotal?.amountWithCurrency ?: ""
                shippingAmount!!.text = price.shipping?.amountWithCurrency ?: ""
                tax!!.text = price.tax?.amountWithCurrency ?: ""
                total!!.text = price.total?.amountWithCurrency ?: ""
            }
        }
    }

    private class CartItemViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.icon) val icon: ImageView? = null
        @BindView(layoutId = R.id.disc_only_icon) val discOnlyIcon: ImageView? = null
        @BindView(layoutId = R.id.title) val title: TextView? = null
        @BindView(layoutId = R.id.platform) val platform: TextView? = null
        @BindView(layoutId = R.id.ship_date) val shipDate: TextView? = null
        @BindView(layoutId = R.id.quantity) val quantity: TextView? = null
        @BindView(layoutId = R.id.price) val price: TextView? = null

        /**
         * Read once per holder and passed to Config.startup.formatBoxArt so the requested box art
         * matches this item's image width.
         */
        val boxArtWidth = resources
            .getDimensionPixelSize(R.dimen.checkout_cart_item_boxart_width)

        override fun bind(obj: AdapterItem) {
            val lineItem = obj.obj as? OrderShipmentLineItem
            lineItem?.let {
                // Every line item on this screen must carry a product; a null product throws here.
                val product: ProductBasic = it.product!!
                title!!.text = product.title ?: ""
                platform!!.text = Platform.getPlatform(product.platformId)?.name ?: ""
                // Ship date and quantity exist in the shared cart item layout but are always
                // hidden on the confirmation.
                shipDate!!.visibility = View.GONE
                quantity!!.visibility = View.GONE
                price!!.text = it.price?.amountWithCurrency ?: ""

                icon!!.setImageUrl(
                    Config.startup.formatBoxArt(boxArtWidth, product.id),
                    Platform.boxArtPlaceholder(product.platformId))
                // The disc-only marker is shown only when the line item excludes packaging.
                discOnlyIcon!!.setGone(! it.excludesPackaging)

            }
        }
    }

    private class HeaderViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.title) val title: TextView? = null

        /**
         * letterSpacing exists on TextView only from Lollipop (API 21), so older devices keep the
         * default spacing.
         */
        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                title!!.letterSpacing = 0.1f
            }
        }

        override fun bind(obj: AdapterItem) {
            title!!.text = obj.obj as? String
        }
    }

    private class GreetingViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.order_no) val orderNo: TextView? = null
        @BindView(layoutId = R.id.contact_us) val contactUs: TextView? = null

        /**
         * Set once per holder, not per bind: every link click in the contact text starts
         * SubActivity with SupportFragment's class name in the fragmentClass extra, and the
         * handler returns true.
         */
        init {
            val m = CustomLinkMovementMethod()
            m.setOnLinkClicked {
                context.run {
                    startActivity(
                        Intent(this, SubActivity::class.java)
                            .putExtra("fragmentClass",
                                SupportFragment::class.java.name))
                }
                return@setOnLinkClicked true
            }
            contactUs!!.movementMethod = m
        }

        /**
         * The order number comes from the OrderDetail payload; any other payload leaves the view
         * unchanged.
         */
        override fun bind(obj: AdapterItem) {
            (obj.obj as? OrderDetail)?.let{
                orderNo!!.text = getString(
                    R.string.order_number_f, it.id)
            }
        }
    }

    private class TrialErrorViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.header) val header: TextView? = null
        @BindView(layoutId = R.id.contact_cs) val contactCs: TextView? = null

        /**
         * Shown when the renter result carries a failure error; the layout is static, so all setup
         * is done here and bind does nothing. The contact link opens the same SubActivity screen
         * as the greeting, and the header gets an error icon tinted with convo_error.
         */
        init {
            val m = CustomLinkMovementMethod()
            m.setOnLinkClicked {
                context.run {
                    startActivity(
                        Intent(this, SubActivity::class.java)
                            .putExtra("fragmentClass",
                                SupportFragment::class.java.name))

                }
                return@setOnLinkClicked true
            }
            contactCs!!.movementMethod = m
            header!!.leftDrawable = context.vector(
                R.drawable.ic_baseline_error_outline,
                R.color.convo_error
            )
        }

        override fun bind(obj: AdapterItem) {
            // Noop
        }
    }

    private class TrialConfirmViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.trial_plan) private val plan: TextView? = null
        @BindView(layoutId = R.id.trial_price) private val pricePerMonth: TextView? = null
        @BindView(layoutId = R.id.trial_bill_date) private val nextBillDate: TextView? = null
        @BindView(layoutId = R.id.trial_charged) private val charged: TextView? = null
        @BindView(layoutId = R.id.add_to_queue) private val addToQButton: View? = null

        init {
            // Opens MainActivity with an initialView extra and then finishes the host activity;
            // finish is skipped when the holder's context is not an Activity.
            addToQButton!!.setOnClickListener {
                context.startActivity(Intent(context, MainActivity::class.java)
                    .putExtra("initialView", 5))
                (context as? Activity)?.finish()
            }
        }

        override fun bind(obj: AdapterItem) {
            val result = obj.obj as? CreateRenterResult
            result?.let {
                // A confirmed trial requires a rental plan and a next billing date; either being
                // null throws.
                val rentalPlan: RentalPlanInfo = it.rentalPlan!!
                // itemsAllowedOut is passed twice: once to choose the plural form and once as the
                // format argument, so for 2 the text uses the plural form with 2 filled in.
                plan!!.text = resources.getQuantityString(R.plurals.x_games_or_movies_out_at_a_time,
                    rentalPlan.itemsAllowedOut, rentalPlan.itemsAllowedOut)
                charged!!.text = getString(R.string.free_for_x_days_f, it.freeTrialDays)
                nextBillDate!!.text = it.nextBillingDate!!.toString("MMM d, yyyy")
                // The monthly cost is formatted with a dollar sign and two decimals, so 9.5
                // becomes "$9.50", and the trial day count fills the second placeholder.
                pricePerMonth!!.text =
                    getString(R.string.x_per_month_after_trial_f,
                        String.format("$%.02f", rentalPlan.monthlyCost),
                        it.freeTrialDays)
            }
        }
    }

    private class MessageViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.header) val header: TextView? = null
        @BindView(layoutId = R.id.message_amount) val messageAmount: TextView? = null
        @BindView(layoutId = R.id.message_description) val messageDescription: TextView? = null
        @BindView(layoutId = R.id.message_title) val messageTitle: TextView? = null
        @BindView(layoutId = R.id.edit_button) val editButton: TextView? = null

        init {
            // Confirmation rows are read-only, so the edit button from the shared layout is hidden
            // once per holder.
            editButton!!.visibility = View.GONE
        }

        /**
         * Only MessageItem rows are bound. Amount and title collapse with goneIfEmpty when absent;
         * the description is always shown, even when empty.
         */
        override fun bind(obj: AdapterItem) {
            (obj as? MessageItem)?.let {
                header!!.text = it.obj as? String
                messageAmount!!.text = it.amount
                messageAmount!!.goneIfEmpty()
                messageTitle!!.text = it.message
                messageTitle!!.goneIfEmpty()
                messageDescription!!.text = it.description
            }
        }
    }

    private class FooterViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        /**
         * The footer layout's root view must itself be a TextView or this cast throws when the
         * holder is created.
         */
        val message = itemView as TextView

        override fun bind(obj: AdapterItem) {
            // The payload is the SpannableString built in reset, so setting it as CharSequence
            // keeps the colour span on the e-mail address.
            message.text = obj.obj as? CharSequence
        }
    }

    private class ShipmentViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.ship_name) val shipName: TextView? = null
        @BindView(layoutId = R.id.ship_speed) val shipSpeed: TextView? = null
        @BindView(layoutId = R.id.ship_index) val shipIndex: TextView? = null

        override fun bind(obj: AdapterItem) {
            (obj as? ShipmentItem)?.let { shipmentItem ->
                (obj.obj as? OrderShipment)?.let {
                    // The index is the 1-based position set in reset, so the first shipment fills
                    // the shipment_f placeholder with 1.
                    shipIndex!!.text = getString(R.string.shipment_f, shipmentItem.index)
                    // Each shipment shows its own shipping price and delivery method, unlike the
                    // totals row, which reads only the first shipment.
                    val money = it.price.shipping
                    shipName!!.text =
                        getString(R.string.x_shipping_amount_f, it.shippingDeliveryMethod?.name, money?.amountWithCurrency ?: "")
                    shipSpeed!!.text =
                        getString(R.string.usually_ships_in_f, it.shippingDeliveryMethod?.description ?: "")
                }
            }
        }
    }

    private class PaymentViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.payment_title) val paymentTitle: TextView? = null
        @BindView(layoutId = R.id.extra_info) val extraInfo: TextView? = null
        @BindView(layoutId = R.id.payment_description) val paymentDescription: TextView? = null
        @BindView(layoutId = R.id.address) val address: TextView? = null
        @BindView(layoutId = R.id.address_section) val addressSection: View? = null
        @BindView(layoutId = R.id.edit_button) val editButton: TextView? = null

        init {
            bindViews(itemView, this)
            // Confirmation rows are read-only, so the edit button is hidden.
            editButton!!.visibility = View.GONE
        }

        override fun bind(obj: AdapterItem) {
            val paymentAccount: PaymentAccount? = obj.obj as? PaymentAccount
            paymentAccount?.let {
                // Account types other than 1 and 2 match no branch, so only the empty checks after
                // the when run for them.
                when (it.paymentAccountType) {
                    // Credit card
                    1 -> {
                        // Maps the card type code to its white brand icon; codes outside 0 to 3
                        // get resource id 0.
                        val iconRes = when (it.cardType) {
                            3 -> R.drawable.ic_white_visa
                            2 -> R.drawable.ic_white_mc
                            0 -> R.drawable.ic_white_amex
                            1 -> R.drawable.ic_white_discover
                            else -> 0
                        }

                        // Inside run, getString and vector resolve on the holder's context. The
                        // billing address's first and last name serve both as the title and as the
                        // start of the address block, with missing parts as empty strings.
                        context.run {
                            val f = it.address?.firstName ?: ""
                            val l = it.address?.lastName ?: ""
                            paymentTitle!!.text = getString(
                                R.string.account_name_f, f, l)
                            paymentTitle!!.topDrawable = vector(iconRes)
                            val desc = getString(R.string.credit_card_abstract_no_name_hf,
                                it.lastFourNumbers,
                                it.expirationMonth, it.expirationYear)
                            // The card summary string is HTML, so it is parsed before being shown.
                            paymentDescription!!.text = desc.fromHtml()
                            extraInfo!!.setText(R.string.cc_will_be_authorized_all_purchases_are_final)

                            val street = it.address?.street ?: ""
                            val city = it.address?.city ?: ""
                            val state = it.address?.state ?: ""
                            val zip = it.address?.postalCode ?: ""
                            val phone = it.address?.phoneNumber ?: ""
                            address!!.text = getString(
                                R.string.addressee_f,
                                f, l, street, city, state, zip, phone
                            )
                            // The address section is set visible here because the PayPal branch
                            // hides it, and a recycled holder may come from that case.
                            addressSection!!.visibility = View.VISIBLE
                        }
                    }
                    // PayPal
                    2 -> {
                        // PayPal accounts have no billing address on this row, so the section is
                        // hidden and the account name is the description.
                        paymentTitle!!.text = context.getString(R.string.authorized_paypal_account)
                        paymentTitle!!.topDrawable = context.vector(R.drawable.ic_white_paypal)
                        paymentDescription!!.text = it.name
                        extraInfo!!.setText(R.string.paypal_will_be_authorized_all_purchases_are_final)
                        addressSection!!.visibility = View.GONE
                    }
                }
                // Any of the three texts left empty by the branch above collapses instead of
                // leaving a blank gap.
                paymentTitle!!.goneIfEmpty()
                paymentDescription!!.goneIfEmpty()
                extraInfo!!.goneIfEmpty()
            }
        }
    }

    private class CouponViewHolder(itemView: View) : AdapterViewHolder(itemView) {
        @BindView(layoutId = R.id.coupon_code) val couponCode: TextView? = null
        @BindView(layoutId = R.id.coupon_amount) val couponAmount: TextView? = null
        @BindView(layoutId = R.id.coupon_description) val couponDescription: TextView? = null
        @BindView(layoutId = R.id.remove_coupon) val removeCoupon: ImageView? = null

        init {
            // Coupons cannot be removed after the order is placed, so the remove icon is always
            // hidden.
            removeCoupon!!.visibility = View.GONE
        }

        override fun bind(obj: AdapterItem) {
            (obj.obj as? CartCoupon)?.let {
                couponCode!!.text = it.code
                couponAmount!!.text = it.amountApplied?.amountWithCurrency ?: ""
                couponDescription!!.text = it.description
            }
        }
    }


    /**
     * Inner so reset can use the fragment's getString, context and session when it builds rows.
     */
    private inner class Adapter : RecyclerView.Adapter<AdapterViewHolder>() {
        /**
         * Filled only by reset; each entry becomes one row in this order, and its type is the view
         * type for that position.
         */
        val items = ArrayList<AdapterItem>()

        override fun getItemCount(): Int = items.size
        override fun getItemViewType(position: Int): Int = items[position].type

        /**
         * Row order: greeting, an optional trial row, the Summary header, each shipment followed
         * by its line items, totals, the coupons section if any are applied, billing if the review
         * info has a payment account, the Shipping header with the first shipment's address, and
         * the footer.
         */
        fun reset(orderDetail: OrderDetail, reviewInfo: CheckoutActivity.ReviewInfo?, renterResult: CreateRenterResult?) {
            items.clear()

            // Greeting and summary
            items += AdapterItem(TYPE_GREETING, orderDetail)

            // A renter result adds exactly one row: the error row when failureError is set,
            // otherwise the trial confirmation.
            renterResult?.let {
                val item = it.failureError?.let { er -> AdapterItem(TYPE_TRIAL_ERROR, er) }
                    ?: AdapterItem(TYPE_TRIAL_CONFIRM, it)
                items += item
            }

            items += AdapterItem(TYPE_HEADER, getString(R.string.summary))

            // For two shipments with three and one line items this adds shipment 1, three line
            // rows, shipment 2 and one line row.
            orderDetail.shipments.forEachIndexed { i, shipment ->
                items += ShipmentItem(shipment, i + 1)
                shipment.lineItems.forEach {
                    items += AdapterItem(TYPE_LINE_ITEM, it)
                }
            }
            // The totals row carries the whole OrderDetail, because TotalsViewHolder needs both
            // its price and its shipments.
            items += AdapterItem(TYPE_TOTAL_ITEM, orderDetail)


            // Coupons
            if(orderDetail.appliedCoupons.isNotEmpty()) {
                items += AdapterItem(TYPE_HEADER, getString(R.string.coupons))
                // Each applied coupon is matched by id against the review info's validated
                // coupons; with no review info or no match the row's payload is null.
                orderDetail.appliedCoupons.forEach { coupon ->
                    items += AdapterItem(TYPE_COUPON, reviewInfo?.validatedCoupons
                        ?.firstOrNull { it.id == coupon.id }
                    )
                }
            }

            // Billing
            reviewInfo?.paymentAccount?.let {
                // The billing section is added only when the review info holds a payment account.
                items += AdapterItem(TYPE_HEADER, getString(R.string.billing))
                items += AdapterItem(TYPE_PAYMENT, it)
            }

            // Shipping
            items += AdapterItem(TYPE_HEADER, getString(R.string.shipping))
            orderDetail.shipments.firstOrNull()?.let {
                val address: Address = it.shippingAddress!!
                // The address is formatted with the same addressee_f string the payment row uses;
                // missing parts become empty strings.
                items += MessageItem(getString(R.string.shipping_address),
                    description = getString(
                        R.string.addressee_f,
                        address.firstName ?: "",
                        address.lastName ?: "",
                        address.street ?: "",
                        address.city ?: "",
                        address.state ?: "",
                        address.postalCode ?: "",
                        address.phoneNumber ?: ""
                    ))
            }

            // Footer, with the account e-mail address highlighted at its end
            val emailAddress = session.account?.emailAddress ?: ""
            // The span start is the footer length minus the address length, so the format must put
            // the address last: a 30-character footer with a 10-character address colours
            // positions 20 to 30, and an empty address gives a zero-length span.
            val footer = SpannableString(getString(R.string.account_email_f, emailAddress))
            footer.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.text_primary)),
                footer.length - emailAddress.length, footer.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            items += AdapterItem(TYPE_FOOTER, footer)
            // Every row is replaced, so the whole list is marked changed rather than single
            // ranges.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
            // Each holder casts the payload itself and binds nothing when the type does not match.
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterViewHolder {
            // Each view type gets a fresh layout inflated into the parent, and the holder's base
            // class binds its views before the holder's own init runs.
            return when(viewType) {
                TYPE_GREETING -> GreetingViewHolder(
                    parent.inflate(R.layout.template_checkout_confirm_greeting))
                TYPE_HEADER -> HeaderViewHolder(
                    parent.inflate(R.layout.template_checkout_header))
                TYPE_LINE_ITEM -> CartItemViewHolder(
                    parent.inflate(R.layout.template_checkout_cart_item))
                TYPE_TOTAL_ITEM -> TotalsViewHolder(
                    parent.inflate(R.layout.template_checkout_totals))
                TYPE_TRIAL_CONFIRM -> TrialConfirmViewHolder(
                    parent.inflate(R.layout.template_checkout_trial_confirm))
                TYPE_TRIAL_ERROR -> TrialErrorViewHolder(
                    parent.inflate(R.layout.template_checkout_trial_error))
                TYPE_MESSAGE -> MessageViewHolder(
                    parent.inflate(R.layout.template_checkout_message))
                TYPE_PAYMENT -> PaymentViewHolder(
                    parent.inflate(R.layout.template_checkout_payment))
                TYPE_COUPON -> CouponViewHolder(
                    parent.inflate(R.layout.template_checkout_coupon))
                TYPE_SHIPMENT -> ShipmentViewHolder(
                    parent.inflate(R.layout.template_checkout_shipment))
                TYPE_FOOTER -> FooterViewHolder(
                    parent.inflate(R.layout.template_checkout_footer))
                else -> throw RuntimeException("Unrecognized view type: $viewType")
            }
        }
    }
}
