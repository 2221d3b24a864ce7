/*
 * Shows a bottom sheet of actions for one product: open its detail screen, add it to the queue or
 * move it to the top, add it to the cart, or follow or unfollow it. The product is read in
 * onCreate and drawn in onCreateView. A server fetch may then replace it with a fuller Product,
 * after which updateView redraws the sheet. Four local broadcast receivers live as long as the
 * view and re-run the matching update methods when the queue, cart, follow list or session
 * changes. Each of the five click handlers dismisses the sheet after it acts.
 */
package com.prilato.android.gamecenter.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.whenLaidOut

import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.activity.BaseActivity
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.wrapWithTheme
import com.prilato.android.gamecenter.utility.TrackerUtil

class ProductOptionsFragment : BottomSheetDialogFragment() {

    /**
     * Set only after a successful fetch and kept in saved state, so a recreated sheet does not
     * fetch again.
     */
    private var productFetched = false

    /**
     * Starts as the ProductBasic from the arguments and may later be replaced by a fetched
     * Product, which is the only case where updateView shows ratings.
     */
    private var product: ProductBasic? = null

    /**
     * The bound views stay null until bindViews runs in onCreateView, so the update methods must
     * only run while the view exists.
     */
    @BindView(layoutId = R.id.icon)
    private var icon: ImageView? = null

    @BindView(layoutId = R.id.title)
    private var title: TextView? = null

    @BindView(layoutId = R.id.release_date)
    private var releaseDate: TextView? = null

    @BindView(layoutId = R.id.gf_rating)
    private var gfRating: TextView? = null

    @BindView(layoutId = R.id.metacritic_rating)
    private var metacriticRating: TextView? = null

    @BindView(layoutId = R.id.was_price)
    private var wasPrice: TextView? = null

    @BindView(layoutId = R.id.price)
    private var price: TextView? = null

    @BindView(layoutId = R.id.add_to_queue)
    private var addToQ: TextView? = null

    @BindView(layoutId = R.id.move_to_top)
    private var moveToTop: TextView? = null

    @BindView(layoutId = R.id.in_q_overlay)
    private var inQueueOverlay: View? = null

    @BindView(layoutId = R.id.add_to_cart)
    private var addToCart: TextView? = null

    @BindView(layoutId = R.id.follow)
    private var follow: TextView? = null

    /**
     * Read from SessionManager on every access, so checks always see the current primary session.
     */
    private val session: Session
        get() = SessionManager.primary

    private val queueChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateQState()
        }
    }

    private val cartChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateCartState()
        }
    }

    private val followChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFollowState()
        }
    }

    /**
     * A session change can flip authentication, which decides follow visibility and the
     * move-to-top text, so all three states are refreshed.
     */
    private val sessionChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateQState()
            updateCartState()
            updateFollowState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is preferred over the arguments, so a product fetched before recreation is
        // kept; with no saved state the arguments must hold a ProductBasic under ARG_PRODUCT.
        productFetched = savedInstanceState?.getBoolean("productFetched") ?: false
        product = savedInstanceState?.getParcelable<ProductBasic>(ARG_PRODUCT)
            ?: arguments!!.getParcelable<Parcelable>(ARG_PRODUCT) as ProductBasic
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val themedInflater = inflater.wrapWithTheme(R.style.Theme_PrilaTo_Dark_ConvoReg)
        val view = themedInflater.inflate(R.layout.fragment_product_options, container, false)

        bindViews(view, this)

        // OR-ing the flag adds strike-through without clearing the paint flags already set.
        wasPrice!!.setPaintFlags(wasPrice!!.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)

        // update view
        val productId = product!!.id
        title!!.text = product!!.title

        // The box art URL takes the view's width, so the request waits until layout gives the icon
        // a real size.
        icon!!.whenLaidOut { v: ImageView -> v.setImageUrl(Config.startup.formatBoxArt(v.width, productId)) }
        icon!!.setOnClickListener {
            activity?.let { activity ->
                val intent = Intent(activity, ProductDetailActivity::class.java).apply {
                    putExtra("productId", productId)
                }
                activity.startActivity(intent)
            }
            dismiss()
        }

        addToQ!!.setOnClickListener {
            addToQ(product!!, false)
            dismiss()
        }

        // Acts as add-at-top when the product is not queued and as a reorder when it already is.
        moveToTop!!.setOnClickListener {
            val inQ = QManager.isInQ(productId)
            if (!inQ) {
                addToQ(product!!, true)
            } else {
                QManager.moveToTop(productId)
            }
            dismiss()
        }

        addToCart!!.setOnClickListener {
            addToCart(product!!)
            dismiss()
        }

        follow!!.setOnClickListener {
            if (!FollowManager.isFollowing(productId)) {
                FollowManager.follow(productId)
            } else {
                FollowManager.unfollow(productId)
            }
            dismiss()
        }

        updateView()
        updateFollowState()
        updateQState()
        updateCartState()

        // Only the first creation fetches; a saved true flag skips the request.
        if (!productFetched) {
            fetchProduct()
        }

        // register receivers
        activity?.let { activity ->
            LocalBroadcastManager.getInstance(activity).registerReceiver(queueChangedReceiver, IntentFilter("com.prilato.krieger.qManager"))
            LocalBroadcastManager.getInstance(activity).registerReceiver(cartChangedReceiver, IntentFilter("com.prilato.krieger.cartManager"))
            LocalBroadcastManager.getInstance(activity).registerReceiver(followChangedReceiver, IntentFilter("com.prilato.krieger.followManager"))
            LocalBroadcastManager.getInstance(activity).registerReceiver(sessionChangedReceiver, IntentFilter("com.prilato.krieger.sessionManager"))
        }

        return view
    }

    /**
     * Unregisters the same four receivers registered in onCreateView, so broadcasts stop touching
     * views that are about to be released.
     */
    override fun onDestroyView() {
        activity?.let { activity ->
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(queueChangedReceiver)
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(cartChangedReceiver)
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(followChangedReceiver)
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(sessionChangedReceiver)
        }

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // clear the background of the sheet's container view
        (view?.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Stores the current product, which may be the fetched Product, so onCreate restores it
     * instead of the argument copy.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("productFetched", productFetched)
        outState.putParcelable(ARG_PRODUCT, product)
    }

    private fun updateFollowState() {
        follow!!.setText(if (FollowManager.isFollowing(product!!.id)) R.string.unfollow else R.string.follow)
        // Hidden for sessions that are not authenticated, whatever text was just set.
        follow.setGone(!session.isAuthenticated)
    }

    /**
     * Example cases: queued and first in the queue gives no text, so goneIfEmpty hides the button;
     * queued but not first shows move to top; not queued and signed in shows add to top; not
     * queued and signed out hides it.
     */
    private fun updateQState() {
        val productId = product!!.id
        val productIsInQ = QManager.isInQ(productId)
        addToQ!!.setText(if (productIsInQ) R.string.in_q else R.string.add_to_q)
        if (productIsInQ) {
            val firstProductInQ = QManager.itemsInQ.firstOrNull()
            if (firstProductInQ != null && firstProductInQ.id == productId) {
                moveToTop!!.setText(null)
            } else {
                moveToTop!!.setText(R.string.move_to_top_of_q)
            }
        }
        else if (session.isAuthenticated) {
            moveToTop!!.setText(R.string.add_to_top_of_q)
        }
        else {
            moveToTop!!.setText(null)
        }
        moveToTop.goneIfEmpty()
    }

    private fun updateCartState() {
        // Branch order sets priority: a product that is both in the cart and keepable shows
        // in_cart. A product that is neither keepable-and-out nor for sale gets no text and is
        // hidden.
        when {
            CartManager.isInCart(product!!.id) -> addToCart!!.setText(R.string.in_cart)
            product!!.isKeepable && QManager.isOutNow(product!!.id) -> addToCart!!.setText(R.string.keep)
            product!!.isForSale -> addToCart!!.setText(R.string.add_to_cart)
            else -> addToCart!!.text = null
        }
        addToCart.goneIfEmpty()
    }

    private fun updateView() {
        // The text is set only when a formatted date exists; goneIfEmpty then hides the row when
        // nothing was set.
        product!!.formattedReleaseDate?.let { releaseDate!!.text = getString(R.string.release_date_x_f, it) }
        releaseDate!!.goneIfEmpty()

        // overlay
        inQueueOverlay!!.setVisible(QManager.isInQ(product!!.id))

        // ratings
        val prod = product!! as? Product
        // Both rating labels are filled or cleared together when either rating flag is true; a
        // plain ProductBasic makes prod null and hides both.
        val hasRatings = prod?.hasUserRatings == true || prod?.hasCriticRatings == true
        gfRating!!.text = if (hasRatings) prod?.userRating else null
        gfRating.goneIfEmpty()
        metacriticRating!!.text = if (hasRatings) prod?.criticRating else null
        metacriticRating.goneIfEmpty()

        // price
        val priceLabel = product!!.priceLabelUsed
        // The disc-only icon sits on the right edge. It is dropped with a 0 resource when there
        // are no disc-only offers.
        price!!.text = if (product!!.isForSale) priceLabel else null
        price!!.setCompoundDrawablesWithIntrinsicBounds(0, 0,
            if (product!!.hasDiscOnlyOffers) R.drawable.ic_disc_only else 0, 0)
        price.goneIfEmpty()
        // The was-price text is set only when a used offer reports an earlier price; otherwise
        // goneIfEmpty hides the view when no text was set.
        val usedOffer = product!!.findUsedOffer()
        if (usedOffer != null) {
            val droppedFrom = usedOffer.priceDroppedFrom
            if (droppedFrom != null) {
                wasPrice!!.setText(getString(R.string.was_f, droppedFrom.amountWithCurrency))
            }
        }
        wasPrice!!.goneIfEmpty()
    }

    /**
     * Three outcomes: an already queued product opens MainActivity with initialView 5. A renter
     * who cannot reactivate adds through BaseActivity with auto follow, at position 0 when top is
     * true and null otherwise. Everyone else is sent to AttractActivity.
     */
    private fun addToQ(product: ProductBasic, top: Boolean) {
        val inQ = QManager.isInQ(product.id)

        when {
            inQ -> {
                activity?.let { activity ->
                    val intent = Intent(activity, MainActivity::class.java).apply {
                        putExtra("initialView", 5)
                    }
                    activity.startActivity(intent)
                }
            }
            session.isRenter && !session.canReactivate -> (activity as? BaseActivity)?.addToQWithAutoFollow(product.id, product.platformId, if (top) 0 else null)
            else -> {
                activity?.let { activity ->
                    activity.startActivity(Intent(activity, AttractActivity::class.java))
                }
            }
        }
    }

    /**
     * A product already in the cart opens MainActivity with initialView 6 instead of adding it
     * again.
     */
    private fun addToCart(product: ProductBasic) {
        if (CartManager.isInCart(product.id)) {
            activity?.let { activity ->
                val intent = Intent(activity, MainActivity::class.java).apply {
                    putExtra("initialView", 6)
                }
                activity.startActivity(intent)
            }
        } else {
            // A keepable product that QManager reports as out now takes the Keep offer; all others
            // take the UsedPurchase offer.
            val offer = if (product.isKeepable && QManager.isOutNow(product.id)) product.findOffer("Keep") else product.findOffer("UsedPurchase")
            // When findOffer returns null, nothing is added or tracked, so the click only
            // dismisses the sheet.
            offer?.let {
                CartManager += it
                TrackerUtil.trackGaAddToCart(product, it.offerActionType!!)
            }
        }
    }

    /**
     * A response whose product is null leaves the current product in place but still counts as
     * fetched.
     */
    private class GetProductResponse(val product: Product? = null)

    /**
     * Asks the server for the full product by id with user reviews included. On success the result
     * replaces the current product and sets productFetched. Errors are ignored, so the flag stays
     * false and the next onCreateView tries again.
     */
    private fun fetchProduct() {
        RequestManager += newRequest<GetProductResponse>(session.token, "api/product/get",
            { response ->
                response!!.product?.let { product = it }
                productFetched = true
                // A reply that arrives after the sheet has left its activity updates the stored
                // product without touching the views.
                if (activity != null) updateView()
            },
            {
                // ignore
            }).apply {
            addQueryArg("id", product!!.id)
            addQueryArg("excludeUserReviews", false)
        }
    }

    companion object {
        /**
         * The same key is used in the arguments and in saved state, which lets onCreate read
         * either source.
         */
        const val ARG_PRODUCT = "product"
    }
}
