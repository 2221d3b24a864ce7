/*
 * Shows the shopping cart as one RecyclerView list built from two CartManager groups: group 0 is
 * items to buy now and group 1 is items saved for later. CartAdapter.resetContents flattens both
 * groups into header, product and placeholder rows and then calls notifyDataSetChanged. That call
 * fires adapterDataObserver, which toggles the empty-cart section and refreshes the subtotal bar.
 * Row buttons, the quantity picker and swipe-to-delete all call CartManager. onCartEvent and
 * onCartError then hide the progress view, and onCartEvent rebuilds the list. The observer is
 * registered in onCreate and removed in onDestroy, and the @BindView fields are filled in
 * onCreateView before anything dereferences them.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.activity.CheckoutActivity
import com.prilato.android.gamecenter.activity.CollapsingAppCompatActivity
import com.prilato.android.gamecenter.activity.RegBuyerActivity
import com.prilato.android.gamecenter.activity.SignInActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.CartLineItem
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.kext.canPurchase
import com.prilato.android.gamecenter.kext.getString
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.StickyHeaderDecoration
import com.google.android.gms.analytics.HitBuilders
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.resolveColor
import com.prilato.android.gamecenter.kext.setVisible

class CartFragment : BaseFragment(), NumberPickerFragment.OnNumberPickedListener {
    override val analyticsPath get() = "/Cart"

    /**
     * Every row exposes a stable id for setHasStableIds and a view type that picks its view
     * holder.
     */
    private interface CartItem {
        val id: Long
        val type: Int
    }

    private class CartProductItem(override val type: Int, val lineItem: CartLineItem) : CartItem {
        /**
         * Offsets keep a line item's id distinct per group: line item 42 becomes 10000000042 in
         * the cart and 20000000042 when saved, while fixed rows use negative ids.
         */
        override val id: Long get() = lineItem.id + when (type) {
            TYPE_ITEM_SAVED -> ID_START_ITEM_SAVED
            TYPE_ITEM_PURCHASE -> ID_START_ITEM_IN_CART
            else -> 0L
        }
    }

    /**
     * Header row carrying the string resource for its title and the group size shown beside it.
     */
    private class CartHeaderItem(override val id: Long, val headerResId: Int, val quantity: Int) : CartItem {
        override val type: Int get() = TYPE_ITEM_HEADER
    }

    /**
     * Placeholder row, used when nothing is to be bought now but saved items exist; it also serves
     * as a harmless fallback item.
     */
    private class CartEmptyItem() : CartItem {
        override val id: Long get() = ID_ITEM_CART_EMPTY
        override val type: Int get() = TYPE_EMPTY_CART
    }

    private val adapter = CartAdapter()
    /**
     * Read in onCreate and passed to the box-art URL builder so icons are requested at their
     * display width.
     */
    private var iconWidthInPixels: Int = 0

    @field:BindView(layoutId = R.id.cart_subtotal)
    private var cartSubtotal: TextView? = null
    @field:BindView(layoutId = R.id.checkout)
    private var checkoutButton: Button? = null
    /**
     * Checks run in order: a signed-out user goes to sign-in with regMode 1. A signed-in user with
     * neither BuyProducts nor canPurchase sees an error. One with canPurchase but no BuyProducts
     * goes to buyer registration, and only a user holding BuyProducts reaches checkout.
     */
    private val checkoutHandler = object : View.OnClickListener {
        override fun onClick(v: View) {
            // Make sure they are signed in and have some kind of buy product permission
            val hasBuyProductPermission = session.hasPermissions("BuyProducts")
            if (!session.isAuthenticated) {
                activity?.let {
                    val signInIntent = Intent(it, SignInActivity::class.java)
                    signInIntent.putExtra("regMode", 1)
                    it.startActivity(signInIntent)
                }
            } else if (!hasBuyProductPermission && !session.canPurchase()) {
                showErrorMessage(R.string.issue_with_account_contact_prilato)
            } else if (!hasBuyProductPermission) {
                activity?.let {
                    it.startActivity(Intent(it, RegBuyerActivity::class.java))
                }
            } else {
                activity?.let {
                    it.startActivity(Intent(it, CheckoutActivity::class.java))
                }
            }
        }
    }
    @field:BindView(layoutId = R.id.cart_empty)
    private var emptyCartSection: View? = null
    @field:BindView(layoutId = R.id.item_count)
    private var itemsToBuyNow: TextView? = null
    @field:BindView(layoutId = R.id.progress_view)
    private var progress: View? = null
    @field:BindView(layoutId = R.id.used_bestsellers)
    private var usedBestsellersButton: Button? = null
    /**
     * Only onChanged is overridden, so this runs for notifyDataSetChanged from resetContents but
     * not for notifyItemRemoved after a swipe; the empty section and summary catch up on the next
     * resetContents.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            // itemCount reaches 0 only when both groups are empty, because resetContents then adds
            // no header at all.
            emptyCartSection!!.visibility = if (adapter.itemCount < 1) View.VISIBLE else View.GONE
            refreshCartSummary()
        }
    }
    private val itemTouchHelper = ItemTouchHelper(ItemTouchHelperCallback())
    private val stickyListener = object : StickyHeaderDecoration.HeaderListener {
        // Walks back from itemPos to the nearest header: for rows [header, p, p, header, s], item
        // 4 maps to 3 and item 2 maps to 0. Row 0 is always a header when the list is non-empty,
        // so -1 comes only from an empty list.
        override fun getHeaderPositionForItem(itemPos: Int): Int = (itemPos downTo 0).firstOrNull { isHeader(it) } ?: -1

        // Inflates a separate header view for the decoration and binds it by list position rather
        // than through a holder's adapterPosition.
        override fun inflateHeaderLayout(parent: ViewGroup, headerPos: Int): View {
            val layout = parent.inflate(R.layout.template_cart_header)
            CartHeaderViewHolder(layout).bind(headerPos)
            return layout
        }

        override fun isHeader(itemPos: Int): Boolean = adapter.items[itemPos].type == TYPE_ITEM_HEADER
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iconWidthInPixels = resources.getDimensionPixelSize(R.dimen.cart_item_icon_width)
        // Registered once per fragment instance; the matching unregister is in onDestroy.
        adapter.registerAdapterDataObserver(adapterDataObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a parent container no view is created.
        val fragLayout = container ?: return null
        val layout = inflater.inflate(R.layout.fragment_cart, fragLayout, false)
        // Must run before the !! accesses below, since it fills every @BindView field from this
        // layout.
        bindViews(layout, this)
        (layout.findViewById<View>(R.id.recycler_view) as RecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            adapter = this@CartFragment.adapter
            itemTouchHelper.attachToRecyclerView(this)
            addItemDecoration(StickyHeaderDecoration(stickyListener))
        }
        progress!!.visibility = View.GONE
        usedBestsellersButton!!.setOnClickListener { launchBestsellers() }
        checkoutButton!!.setOnClickListener(checkoutHandler)
        // Shows the summary from CartManager's current state before the list is first rebuilt in
        // onResume.
        refreshCartSummary()
        return layout
    }

    override fun onDestroy() {
        adapter.unregisterAdapterDataObserver(adapterDataObserver)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Reports how long the cart screen was up, measured on the uptime clock from startTime, as
        // a "cart/manage" timing hit.
        val timeSpent = SystemClock.uptimeMillis() - startTime
        App.instance.tracker.send(
            HitBuilders.TimingBuilder()
                .setCategory("cart")
                .setValue(timeSpent).setLabel("manage")
                .setVariable("timeSpent").build()
        )
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds from CartManager's current contents right away; any later cart event rebuilds
        // again through onCartEvent.
        adapter.resetContents()
        CartManager.refresh()
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        // A new session may own a different cart, so the rows are rebuilt.
        adapter.resetContents()
    }

    private abstract inner class CartViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Resolves the row at click time from adapterPosition; a stale or -1 position yields a
         * CartEmptyItem, so the click handlers' CartProductItem casts fail and they do nothing.
         */
        protected val item: CartItem get() = adapter.items.getOrNull(adapterPosition) ?: CartEmptyItem()

        /**
         * Fills the view from the adapter item at [pos].
         */
        abstract fun bind(pos: Int)
    }

    private inner class CartHeaderViewHolder(itemView: View) : CartViewHolder(itemView) {
        protected val count get() = itemView.findViewById<TextView>(R.id.count)
        protected val title get() = itemView.findViewById<TextView>(R.id.title)

        init {
            // letterSpacing exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                title.letterSpacing = 0.1f
            }
        }

        override fun bind(pos: Int) {
            // Binds by list position and ignores any row that is not a header.
            val item = adapter.items[pos] as? CartHeaderItem ?: return
            title.setText(item.headerResId)
            count.text = item.quantity.toString()
        }
    }

    private inner class CartEmptyViewHolder(itemView: View) : CartViewHolder(itemView) {
        /**
         * The empty-cart row has its own bestsellers button, separate from the fragment's bound
         * one; bind has nothing to fill.
         */
        private val usedBestsellersButton = itemView.findViewById<View>(R.id.used_bestsellers)

        init {
            usedBestsellersButton.setOnClickListener { launchBestsellers() }
        }

        override fun bind(pos: Int) = Unit
    }

    private abstract inner class CartProductViewHolder(itemView: View) : CartViewHolder(itemView) {
        protected val discount get() = itemView.findViewById<TextView>(R.id.discount)
        protected val icon get() = itemView.findViewById<ImageView>(R.id.icon)
        protected val platform get() = itemView.findViewById<TextView>(R.id.platform)
        protected val price get() = itemView.findViewById<TextView>(R.id.price)
        protected val title get() = itemView.findViewById<TextView>(R.id.title)

        init {
            // One listener per holder, attached once; it reads the product from itemView.tag,
            // which bind sets.
            itemView.setOnClickListener(ProductItemClickListener(this, itemView))
        }

        override fun bind(pos: Int) {
            val item = adapter.items[pos] as? CartProductItem ?: return
            val lineItem = item.lineItem
            // Requires every line item in the cart to carry its product.
            val product = lineItem.product!!
            // ProductItemClickListener opens the product page for the row's tag.
            itemView.tag = product
            val platform = Platform.getPlatform(product.platformId)
            title.setText(product.title)
            this.platform.setText(platform?.name ?: "")
            icon.setImageUrl(
                Config.startup.formatBoxArt(iconWidthInPixels, product.id),
                product.placeholderResource
            )
            // The disc-only marker appears only when packaging is excluded and the product is a
            // console game or a movie.
            val isDiscOnly = lineItem.excludesPackaging
                    && (product.productType == "ConsoleGame" || product.productType == "Movie")
            this.platform.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (isDiscOnly)
                R.drawable.ic_disc_only else 0, 0)
            // A quantity limit below 1 means out of stock, and that label is always shown.
            // Otherwise the price is shown only when totalPrice exists.
            if (lineItem.quantityLimit < 1) {
                price.setText(R.string.out_of_stock)
                price.visibility = View.VISIBLE
            } else {
                price.text = lineItem.totalPrice?.amountWithCurrency
                price.setVisible(lineItem.totalPrice != null)
            }
            // The percentage is truncated to an integer, so 12.7 displays as 12, and the label is
            // hidden unless the discount is positive.
            discount.text = this.getString(R.string.cart_item_discount_percentage_f, lineItem.percentDiscounted.toInt())
            discount.setVisible(lineItem.percentDiscounted > 0)
        }
    }

    private inner class CartPurchaseViewHolder(itemView: View) : CartProductViewHolder(itemView) {
        protected val quantityButton get() = itemView.findViewById<TextView>(R.id.quantity)
        protected val removeButton get() = itemView.findViewById<View>(R.id.remove)
        protected val saveForLaterButton get() = itemView.findViewById<View>(R.id.save_for_later)

        init {
            // Each handler looks up the row when clicked, not when built, because holders are
            // recycled across positions.
            saveForLaterButton.setOnClickListener {
                (item as? CartProductItem)?.let { moveToGroup(it.lineItem, 1) }
            }
            removeButton.setOnClickListener {
                (item as? CartProductItem)?.let { removeFromCart(it.lineItem) }
            }
            quantityButton.setOnClickListener {
                (item as? CartProductItem)?.let { editQuantity(it.lineItem) }
            }
        }

        override fun bind(pos: Int) {
            super.bind(pos)
            val item = adapter.items[pos] as? CartProductItem ?: return
            val lineItem = item.lineItem
            val quantityLimit = lineItem.quantityLimit
            // With a limit of 1 the only valid quantity is 1, so the picker button is disabled.
            quantityButton.isEnabled = quantityLimit > 1
            quantityButton.isClickable = quantityButton.isEnabled
            quantityButton.text = lineItem.quantity.toString()
        }
    }

    private inner class CartSavedViewHolder(itemView: View) : CartProductViewHolder(itemView) {
        protected val moveToCartButton get() = itemView.findViewById<TextView>(R.id.move_to_cart)
        protected val removeButton get() = itemView.findViewById<View>(R.id.remove)

        init {
            moveToCartButton.setOnClickListener {
                (item as? CartProductItem)?.let { moveToGroup(it.lineItem, 0) }
            }
            removeButton.setOnClickListener {
                (item as? CartProductItem)?.let { removeFromCart(it.lineItem) }
            }
        }

        override fun bind(pos: Int) {
            super.bind(pos)
            val item = adapter.items[pos] as? CartProductItem ?: return
            val lineItem = item.lineItem
            // A saved item can move back to the cart only while its quantity limit is positive;
            // otherwise the button reads out of stock.
            moveToCartButton.isEnabled = lineItem.quantityLimit > 0
            moveToCartButton.setText(if (lineItem.quantityLimit > 0) R.string.move_to_cart else R.string.out_of_stock)
        }
    }

    /**
     * Opens the quantity picker, replacing any picker already shown under the same tag within the
     * same transaction. For line item 42 with limit 5 and quantity 2, the picker runs 1 to 5
     * starting at 2, and requestCode 42 comes back to onNumberPicked.
     */
    fun editQuantity(item: CartLineItem) {
        val activity = requireActivity()
        val fragMan = activity.supportFragmentManager
        fragMan.beginTransaction().let {
            val prev = fragMan.findFragmentByTag(FRAG_TAG_NUMBER_PICKER)
            if (prev != null) {
                it.remove(prev)
            }
            it.addToBackStack(null)
            NumberPickerFragment().apply {
                arguments = bundle {
                    put("requestCode", item.id.toInt())
                    put("title", this@CartFragment.getString(R.string.select_quantity))
                    put("min", 1)
                    put("max", item.quantityLimit)
                    put("value", item.quantity)
                }
            }.show(it, FRAG_TAG_NUMBER_PICKER)
        }
    }

    override fun onNumberPicked(requestCode: Int, value: Int) {
        // The line item is looked up again because it may have been removed while the dialog was
        // open; a missing item or an unchanged value sends nothing.
        val item = CartManager.findLineItem(requestCode.toLong())
        if (item != null && item.quantity != value) {
            CartManager.changeQuantity(item.id, value)
        }
    }

    /**
     * Takes the "message" of the first entry in the error's "changeErrors" list, or null when the
     * list or message is absent.
     */
    private fun getChangeErrorMessage(error: APIError): String? =
        ((error.content?.get("changeErrors") as? List<*>)?.firstOrNull() as Map<*, *>?)
            ?.get("message") as? String

    override fun onCartError(error: APIError?, extras: Bundle) {
        super.onCartError(error, extras)
        // Code 606 prefers the specific change error and falls back to the general message; a null
        // error or message ends at the generic string.
        val err = when (error?.code) {
            606 -> getChangeErrorMessage(error) ?: error.message
            else -> error?.message
        } ?: getString(R.string.error_updating_cart)
        toggleProgressIndicator(false)
        showErrorMessage(err)
    }

    override fun onCartEvent(eventType: Int, extras: Bundle) {
        super.onCartEvent(eventType, extras)
        // Every cart event ends any pending progress and redraws the list from CartManager.
        toggleProgressIndicator(false)
        adapter.resetContents()
    }

    fun launchBestsellers() {
        activity?.let {
            // Launch the parent activity with an object that will appropriately initialize the bestsellers list
            val intent = Intent(it, CollapsingAppCompatActivity::class.java)
            // The host activity builds the fragment named here from the saved bestsellers
            // arguments.
            intent.putExtra("fragmentClass", ProductListFragment::class.java.name)
            intent.putExtra("args", ProductListFragment.BestsellersArgsInit.save())
            it.startActivity(intent)
        }
        TrackerUtil.sendEvent("enticements", "emptyCartEnticement", "openUsedBestsellers")
    }

    fun moveToGroup(item: CartLineItem, destGroupType: Int) {
        // Group 1 is saved for later and group 0 is the cart; only moves into the saved group are
        // tracked.
        if (destGroupType == 1) {
            TrackerUtil.sendEvent("cart", "save", item.id.toString())
        }
        CartManager.moveToGroup(item.id, destGroupType)
    }

    private fun refreshCartSummary() {
        val itemsToBuy = CartManager.itemCountInGroup(0)
        // The plural form and its %d both use the count of group 0, for example 3 gives the
        // "other" form with 3; the result is parsed as HTML.
        itemsToBuyNow!!.text = resources.getQuantityString(R.plurals.subtotal_x_items, itemsToBuy, itemsToBuy).fromHtml()
        val subtotal = CartManager.orderPrice?.subtotal?.amountWithCurrency ?: getString(R.string.zero_dollars)
        cartSubtotal!!.text = subtotal
        // Checkout is allowed only when something is in group 0; saved items do not count.
        checkoutButton!!.isEnabled = itemsToBuy > 0
    }

    fun removeFromCart(item: CartLineItem) {
        // Removal is sent to CartManager first and tracked afterwards.
        CartManager.remove(item.id)
        TrackerUtil.sendEvent("cart", "delete", item.id.toString())
    }

    override fun toggleProgressIndicator(show: Boolean) {
        super.toggleProgressIndicator(show)
        // Safe-call because cart callbacks may arrive when no view is bound.
        progress?.setVisible(show)
    }

    private inner class CartAdapter : RecyclerView.Adapter<CartViewHolder>() {
        /**
         * For 2 cart items and 1 saved item the rows become [header, p, p, header, s]. For 0 and 1
         * they become [header (0), empty placeholder, header, s]. For 0 and 0 the list stays
         * empty. The in-cart header is always present when either group has items, while the saved
         * header appears only if that group is non-empty.
         */
        fun resetContents() {
            items.clear()
            val inCartList = CartManager.itemsInGroup(0) ?: listOf()
            val savedList = CartManager.itemsInGroup(1) ?: listOf()
            if (inCartList.size + savedList.size > 0) {
                items.add(CartHeaderItem(ID_ITEM_HEADER_IN_CART, R.string.in_cart, inCartList.size))
                if (!inCartList.isEmpty()) {
                    for (p in inCartList) {
                        items.add(CartProductItem(TYPE_ITEM_PURCHASE, p))
                    }
                } else {
                    items.add(CartEmptyItem())
                }
                if (!savedList.isEmpty()) {
                    items.add(CartHeaderItem(ID_ITEM_HEADER_SAVED, R.string.saved_for_later, savedList.size))
                }
                for (p in savedList) {
                    items.add(CartProductItem(TYPE_ITEM_SAVED, p))
                }
            }
            // A full reset is needed because the list is rebuilt from scratch; this is also what
            // fires adapterDataObserver.
            notifyDataSetChanged()
        }

        val items = ArrayList<CartItem>()

        init {
            // Stable ids come from CartItem.id, which the group offsets and negative fixed ids
            // keep unique across rows.
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int): Long = items[position].id

        override fun getItemViewType(position: Int): Int = items[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CartViewHolder {
            return when (viewType) {
                TYPE_ITEM_HEADER ->
                    CartHeaderViewHolder(parent.inflate(R.layout.template_cart_header))
                TYPE_ITEM_PURCHASE ->
                    CartPurchaseViewHolder(parent.inflate(R.layout.template_cart_purchase_item))
                TYPE_ITEM_SAVED ->
                    CartSavedViewHolder(parent.inflate(R.layout.template_cart_saved_item))
                TYPE_EMPTY_CART -> CartEmptyViewHolder(parent.inflate(R.layout.template_cart_empty))
                else -> throw RuntimeException("Unrecognized item type")
            }
        }

        override fun onBindViewHolder(holder: CartViewHolder, position: Int) = holder.bind(position)
    }

    /**
     * Handles swipe-left deletion, painting a growing delete background and trash icon behind the
     * row while it moves.
     */
    private inner class ItemTouchHelperCallback : ItemTouchHelper.Callback() {
        val bgPaint = Paint()
        var trashIcon: Drawable? = null
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // Undoes the opaque background set in onSelectedChanged once the gesture ends.
            viewHolder.itemView.setBackgroundColor(0)
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Only product rows can be swiped; headers and the placeholder return no movement
            // flags.
            return if (adapter.items.getOrNull(viewHolder.adapterPosition) is CartProductItem)
                ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT)
            else 0
        }

        override fun interpolateOutOfBoundsScroll(
            recyclerView: RecyclerView, viewSize: Int, viewSizeOutOfBounds: Int,
            totalSize: Int, msSinceStartScroll: Long
        ): Int {
            return super.interpolateOutOfBoundsScroll(
                recyclerView, viewSize, viewSizeOutOfBounds,
                totalSize, msSinceStartScroll
            ) * 20
        }

        override fun isItemViewSwipeEnabled(): Boolean = true

        override fun isLongPressDragEnabled(): Boolean = false

        override fun onChildDraw(
            canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        ) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            // Painting happens only during a swipe; other states keep the default drawing.
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                return
            }
            val ctx = recyclerView.context
            val iv = viewHolder.itemView
            // For a row 1000px wide swiped by dX -250, swipePercent is 0.25, the background alpha
            // becomes 63, and the row fades to 0.75.
            val swipePercent = Math.abs(dX) / iv.width
            bgPaint.color = ContextCompat.getColor(ctx, R.color.q_delete_bg)
            bgPaint.alpha = (255 * swipePercent).toInt()
            // Fills the strip the row has vacated, from its shifted right edge back to the
            // original right edge.
            canvas.drawRect(iv.right + dX, iv.top.toFloat(), iv.right.toFloat(), iv.bottom.toFloat(), bgPaint)
            // The drawable is loaded once and cached for later frames.
            val icon = trashIcon ?: ContextCompat.getDrawable(ctx, R.drawable.ic_cart_delete).also { trashIcon = it }
            icon?.let {
                // The icon trails the row's right edge until it sits one icon width from the edge:
                // with right 1000 and width 48, dX -50 gives 998, while dX -300 stops at 904.
                val l = Math.max(iv.right + dX.toInt() + it.intrinsicWidth, iv.right - 2 * it.intrinsicWidth)
                // Centers the icon vertically in the row.
                val t = iv.top + (iv.height / 2) - (it.intrinsicHeight / 2)
                it.setBounds(l, t, l + it.intrinsicWidth, t + it.intrinsicHeight)
                it.draw(canvas)
            }
            iv.alpha = (1.0f - swipePercent)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = false

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // A non-idle state always comes with a selected holder. The row gets an opaque window
            // background so the painted strip does not show through it.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                val iv = viewHolder!!.itemView
                iv.setBackgroundColor(activity?.resolveColor(android.R.attr.windowBackground) ?: 0)
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The row is removed locally first so its exit animates at once; the cart removal is
            // then requested, and the rebuild comes with the next resetContents.
            val pos = viewHolder.adapterPosition
            (adapter.items[pos] as? CartProductItem)?.let {
                adapter.items.removeAt(pos)
                adapter.notifyItemRemoved(pos)
                removeFromCart(it.lineItem)
            }
        }
    }

    companion object {
        /**
         * The TYPE_ values are both CartItem.type and the adapter view types. Negative ids belong
         * to fixed rows, and the two large offsets split product ids by group.
         */
        private const val FRAG_TAG_NUMBER_PICKER = "numPickerDialog"
        private const val TYPE_ITEM_HEADER = 0
        private const val TYPE_ITEM_PURCHASE = 1
        private const val TYPE_ITEM_SAVED = 2
        private const val TYPE_EMPTY_CART = 3
        private const val ID_ITEM_HEADER_IN_CART = -1L
        private const val ID_ITEM_HEADER_SAVED = -2L
        private const val ID_ITEM_CART_EMPTY = -3L
        private const val ID_START_ITEM_IN_CART = 10000000000L
        private const val ID_START_ITEM_SAVED = 20000000000L
    }
}
