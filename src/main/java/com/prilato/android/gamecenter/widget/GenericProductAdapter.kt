/*
 * Shows a paged list of product rows followed by a loading spinner. Binding the spinner asks the
 * listener for the next page, and the caller hands results back through append or appendProducts
 * together with the next page number; PAGE_NONE or end() stops paging. The page number and list
 * state are shared by restart, append, toggleSpinner and fetchPage. Each row's buy button reads a
 * ProductTag that bind stores on the row, so the click handler follows the same cart, queue and
 * session checks as the label. Items are Parcelable so the tail of the list can be saved into a
 * Bundle and restored.
 */
package com.prilato.android.gamecenter.widget

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.activity.BaseActivity
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.api.retail.`object`.OfferAction
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.clearThenAdd
import com.prilato.android.gamecenter.kext.context
import com.prilato.android.gamecenter.kext.getString
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.leftDrawable
import com.prilato.android.gamecenter.kext.vector

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible

import kotlin.math.min

open class GenericProductAdapter : RecyclerView.Adapter<GenericProductAdapter.GenericViewHolder>() {

    /**
     * Page numbers start at PAGE_FIRST, and PAGE_NONE marks that no further page exists. Any view
     * type from ITEM_TYPE_USER_START upward is neither a product nor a spinner, and the base
     * onCreateViewHolder throws for it.
     */
    companion object {
        private const val MAX_TO_SAVE = 200
        const val PAGE_NONE: Int = -1
        const val PAGE_FIRST: Int = 1

        const val PAGE_SIZE: Int = 25

        const val ITEM_TYPE_PRODUCT: Int = 0
        const val ITEM_TYPE_SPINNER: Int = 1
        const val ITEM_TYPE_USER_START: Int = 2

        const val CONTEXT_BUY = 0
        const val CONTEXT_RENT = 1
    }

    /**
     * Read each time a row is bound and again when its buy button is clicked, so it selects both
     * the label and the action; either CONTEXT_BUY or CONTEXT_RENT.
     */
    var displayContext: Int = CONTEXT_BUY

    /**
     * Receives the clicked product and up to five products that follow it.
     */
    var productClickListener: ((product: ProductBasic, other: List<ProductBasic>) -> Unit)? = null

    // Reports the clicked product along with the products directly following it (up to five)
    private fun callOnClicked(position: Int) {
        // getOrNull returns null for RecyclerView.NO_POSITION, which is -1, and for a spinner row,
        // so such clicks report nothing.
        val clickedItem = items.getOrNull(position) as? ProductItem ?: return
        val maxPeek = items.lastIndex

        val product = clickedItem.product
        // The range is capped at lastIndex. For example, position 3 with lastIndex 6 gives slice
        // 4..6, which is three items. takeWhile stops at the first non-product item, such as the
        // trailing spinner. On the last row the range is empty.
        val nextFew = items.slice((position + 1)..min(maxPeek, position + 5)).takeWhile {
            it is ProductItem
        }.map {
            (it as ProductItem).product
        }

        productClickListener?.invoke(product, nextFew)
    }

    /**
     * Invoked with the page number the caller should load; the caller answers with append or
     * appendProducts.
     */
    var fetchRequestListener: ((page: Int) -> Unit)? = null

    /**
     * page is the next page to request; lastFetched is the highest page already requested, and -1
     * means none yet.
     */
    private var page: Int = PAGE_FIRST; private var lastFetched = -1

    /**
     * The spinner can be bound many times while a page is loading, so a page is requested only
     * once. For example, with page 2 and lastFetched 1 the listener fires and lastFetched becomes
     * 2. Any later bind with page still 2 does nothing until append moves page forward.
     */
    private fun fetchPage(page: Int) {
        if (page > lastFetched) {
            lastFetched = page
            fetchRequestListener?.invoke(page)
        }
    }

    private val items = ArrayList<GenericItem>()

    fun getItem(position: Int): GenericItem? {
        return items.getOrNull(position)
    }

    override fun getItemCount() = items.size

    /**
     * The type comes from the GenericItem subclass and decides which holder onCreateViewHolder
     * builds.
     */
    override fun getItemViewType(position: Int) = items[position].type

    /**
     * Walking from the end means a removal never shifts items not yet visited. Each removal is
     * notified separately at its own index.
     */
    fun removeItemsOfType(types: Set<Int>) {
        for (i in (items.lastIndex downTo 0)) {
            if (items[i].type in types) {
                items.removeAt(i)
                notifyItemRemoved(i)
            }
        }
    }

    /**
     * Resetting lastFetched to -1 lets the first page be requested again. The new spinner triggers
     * that request once it is bound.
     */
    fun restart(enableSpinner : Boolean = true) {
        page = PAGE_FIRST
        lastFetched = -1

        val oldSize = items.size
        items.clear()
        notifyItemRangeRemoved(0, oldSize)

        if (enableSpinner) {
            toggleSpinner(true)
        }
    }

    fun appendProducts(products: List<ProductBasic>, nextPage: Int) {
        append(products.map {
            ProductItem(it)
        }, nextPage)
    }

    /**
     * The spinner is removed first so new items follow the real content. It is added back at the
     * tail only while nextPage is not PAGE_NONE, which keeps the spinner the last item.
     */
    fun append(list: List<GenericItem>, nextPage: Int) {
        toggleSpinner(false)

        val oldSize = items.size
        items.addAll(list)
        notifyItemRangeInserted(oldSize, list.size)

        this.page = nextPage
        if (this.page != PAGE_NONE) {
            toggleSpinner(true)
        }
    }

    /**
     * Only the last item is treated as a spinner. On an empty list lastIndex is -1, so the insert
     * is notified at position 0. Repeated calls with the same flag do nothing.
     */
    fun toggleSpinner(enable: Boolean) {
        val spinnerPosition = items.lastIndex
        val spinnerPresent = items.lastOrNull() is SpinnerItem

        if (enable && !spinnerPresent) {
            items.add(SpinnerItem())
            notifyItemInserted(spinnerPosition + 1)
        } else if (!enable && spinnerPresent) {
            items.removeAt(spinnerPosition)
            notifyItemRemoved(spinnerPosition)
        }
    }

    /**
     * With both set to PAGE_NONE, no page number can pass fetchPage's greater-than check.
     */
    fun end() {
        page = PAGE_NONE; lastFetched = PAGE_NONE
        toggleSpinner(false)
    }

    /**
     * Keys are built from the same prefix as saveState. The !! throws if no item list was saved
     * under that prefix.
     */
    fun restoreState(prefix: String, savedInstanceState: Bundle) {
        page = savedInstanceState.getInt("$prefix-page")
        items.clearThenAdd(savedInstanceState.getParcelableArrayList<GenericItem>("$prefix-items")!!)
    }

    // Only the last MAX_TO_SAVE items are kept in the saved state
    fun saveState(prefix: String, outState: Bundle) {
        outState.putInt("$prefix-page", page)
        val preserve = minOf(MAX_TO_SAVE, items.size)
        val toSave = items.subList(items.size - preserve, items.size)
        outState.putParcelableArrayList("$prefix-items", ArrayList(toSave))
    }

    /**
     * Binding the spinner, which happens as the list is scrolled to its end, is what requests the
     * next page.
     */
    override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
        if (holder is SpinnerViewHolder) {
            fetchPage(page)
        } else if (holder is ProductViewHolder) {
            val item = items[position] as ProductItem
            holder.bind(item.product, displayContext)
        }
    }

    /**
     * Listeners are attached once per holder and look up adapterPosition at click time, so they
     * follow the row as holders are recycled.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder = when (viewType) {
        ITEM_TYPE_PRODUCT -> ProductViewHolder(parent.inflate(R.layout.template_search_product)).apply {
            itemView.setOnClickListener {
                callOnClicked(adapterPosition)
            }

            itemView.setOnLongClickListener {
                // Returning false on a spinner row or on no position leaves the long click
                // unhandled.
                val clickedItem = items.getOrNull(adapterPosition) as? ProductItem ?: return@setOnLongClickListener false
                val clickedProduct = clickedItem.product
                (itemView.context as? BaseActivity)?.showProductOptions(clickedProduct)
                true
            }

            buyButton!!.setOnClickListener {
                // The tag is set only in bind, so a click before the first bind does nothing.
                val tag = this.itemView.tag as? ProductTag ?: run {
                    return@setOnClickListener
                }

                val inCart = CartManager.isInCart(tag.productId)
                // The checks run in the same order as the label chosen in bind, so the action
                // matches the text shown.
                when (displayContext) {
                    CONTEXT_BUY -> {
                        // In the buy context an item already in the cart opens the cart screen;
                        // any other item adds the tag's used offer to the cart.
                        if (inCart) {
                            val c = this.context
                            val i = Intent(c, MainActivity::class.java)
                            i.putExtra(MainActivity.EXTRA_VIEW, MainActivity.SCREEN_CART)
                            c.startActivity(i)
                        } else {
                            CartManager += tag.offer!!
                        }
                    }

                    CONTEXT_RENT -> {
                        val isRenter = SessionManager.primary.isRenter

                        val inQ = QManager.isInQ(tag.productId)
                        val outNow = QManager.isOutNow(tag.productId)

                        // Only a renter who cannot reactivate gets queue and cart actions.
                        // Everyone else is sent to AttractActivity with the justReg extra.
                        if (isRenter && !SessionManager.primary.canReactivate) {
                            // In the rent context bind has replaced the tag's offer with the Keep
                            // offer, so this adds the Keep offer to the cart.
                            if (outNow && tag.isKeepable && !inCart) {
                                CartManager += tag.offer!!
                            } else if (outNow && inCart) {
                                context.let {
                                    val i = Intent(it, MainActivity::class.java)
                                    i.putExtra(MainActivity.EXTRA_VIEW, MainActivity.SCREEN_CART)
                                    it.startActivity(i)
                                }
                            } else if (outNow) {
                                context.let {
                                    val i = Intent(it, MainActivity::class.java)
                                    i.putExtra(MainActivity.EXTRA_VIEW, MainActivity.SCREEN_Q)
                                    it.startActivity(i)
                                }
                            } else if (inQ) {
                                context.let {
                                    val i = Intent(it, MainActivity::class.java)
                                    i.putExtra(MainActivity.EXTRA_VIEW, MainActivity.SCREEN_Q)
                                    it.startActivity(i)
                                }
                            } else if (SessionManager.primary.isRenter) {
                                QManager.add(tag.productId, tag.platformId)
                            }
                        } else {
                            context.let {
                                val i = Intent(it, AttractActivity::class.java)
                                i.putExtra("justReg", true)
                                it.startActivity(i)
                            }
                        }
                    }
                }
            }
        }
        ITEM_TYPE_SPINNER -> SpinnerViewHolder(parent.inflate(R.layout.template_loading))
        else -> throw RuntimeException("Unrecognized view type: $viewType")
    }

    /**
     * The type is fixed by each subclass's constructor and is not written to the parcel. The base
     * writes nothing, and subclasses append their own fields after calling super.
     */
    abstract class GenericItem(val type: Int) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    /**
     * Holds one product row and parcels only the product.
     */
    private class ProductItem(val product: ProductBasic) : GenericItem(ITEM_TYPE_PRODUCT) {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeParcelable(product, flags)
        }

        companion object CREATOR : Parcelable.Creator<ProductItem> {
            override fun createFromParcel(source: Parcel): ProductItem {
                return ProductItem(source)
            }

            override fun newArray(size: Int): Array<ProductItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads the product back with ProductBasic's class loader, in the same order writeToParcel
         * wrote it.
         */
        private constructor(parcel: Parcel) : this(parcel.readParcelable<ProductBasic>(ProductBasic::class.java.classLoader)!!)
    }

    /**
     * Carries no data, so each unparcelled spinner is a new empty instance.
     */
    private class SpinnerItem : GenericItem(ITEM_TYPE_SPINNER) {
        companion object CREATOR : Parcelable.Creator<SpinnerItem> {
            override fun createFromParcel(source: Parcel): SpinnerItem {
                return SpinnerItem()
            }

            override fun newArray(size: Int): Array<SpinnerItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    abstract class GenericViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // State of a bound product row, read back by the buy button's click handler
    private class ProductTag {
        var offer: OfferAction? = null
        var productId: Long = 0
        var platformId: Int = 0
        var isKeepable: Boolean = false
    }

    private class ProductViewHolder(itemView: View) : GenericViewHolder(itemView) {
        /**
         * Filled in by bindViews in init, which is why the fields are nullable and read with !!.
         */
        @BindView(layoutId = R.id.icon) private val thumbnail: ImageView? = null
        @BindView(layoutId = R.id.title) private val title: TextView? = null

        @BindView(layoutId = R.id.release_date) private val releaseDate: TextView? = null

        @BindView(layoutId = R.id.was_price) private val wasPrice: TextView? = null
        @BindView(layoutId = R.id.buy_button) val buyButton: Button? = null
        @BindView(layoutId = R.id.in_q_overlay) private val inQueueOverlay: View? = null
        @BindView(layoutId = R.id.disc_only_icon) private val discOnlyIcon: ImageView? = null

        @BindView(layoutId = R.id.gf_rating) private val gfRating: TextView? = null
        @BindView(layoutId = R.id.metacritic_rating) private val metacriticRating: TextView? = null

        init {
            // Binds the annotated view fields from the item layout
            bindViews(itemView, this)

            // The strike-through flag stays on the view across rebinds, so it is set once per
            // holder.
            wasPrice!!.paintFlags = wasPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        fun bind(product: ProductBasic, displayContext: Int) {
            // This used offer drives the disc-only icon and the buy label, and it is stored in the
            // tag for the click handler.
            val lowest = product.findUsedOffer()

            // The box art URL is built from the list icon width in pixels and the product id.
            val toLoadUrl = Config.startup.formatBoxArt(thumbnail!!.context.resources.getDimensionPixelSize(R.dimen.product_list_icon_width), product.id)

            thumbnail.setImageUrl(
                toLoadUrl,
                product.placeholderResource
            )

            title!!.text = product.title
            // Holders are recycled, so each optional view is hidden first and shown again only
            // when this product has data for it.
            releaseDate!!.visibility = GONE

            product.formattedReleaseDate?.let {
                releaseDate.text = getString(R.string.release_date_x_f, it)
                releaseDate.visibility = VISIBLE
            }

            inQueueOverlay!!.setVisible(QManager.isInQ(product.id))
            // The disc-only icon needs both a used offer and disc-only offers.
            discOnlyIcon!!.setVisible(lowest != null && product.hasDiscOnlyOffers)

            wasPrice!!.visibility = GONE
            buyButton!!.visibility = GONE
            gfRating!!.visibility = GONE
            metacriticRating!!.visibility = GONE

            // The first bind of a holder creates the tag; later binds reuse it.
            val userTag = (itemView.tag as? ProductTag) ?: kotlin.run {
                val x = ProductTag()
                itemView.tag = x
                x
            }

            userTag.offer = lowest
            userTag.productId = product.id
            userTag.platformId = product.platformId
            userTag.isKeepable = product.isKeepable

            // Only a full Product gets ratings and a button. For a plain ProductBasic the button
            // stays hidden from the earlier reset.
            if (product is Product) {
                val ctx = itemView.context

                if (product.hasUserRatings) {
                    gfRating.visibility = VISIBLE
                    gfRating.text = product.userRating
                }

                if (product.hasCriticRatings) {
                    metacriticRating.visibility = VISIBLE
                    metacriticRating.text = product.criticRating
                }

                // The drawable and activated state are cleared before the display context sets
                // them again for this product.
                buyButton.leftDrawable = null
                buyButton.isActivated = false

                val inCart = CartManager.isInCart(product.id)
                when (displayContext) {
                    CONTEXT_BUY -> {
                        // The label is In cart when the product is in the cart, and otherwise the
                        // buy price of the used offer. It is null when no offer or no purchase
                        // price exists, and goneIfEmpty then hides the button.
                        val buttonLabel = if (inCart) {
                            getString(R.string.in_cart)
                        } else if (lowest != null) {
                            val formattedPrice = lowest.purchasePrice?.amountWithCurrency

                            if (formattedPrice != null) {
                                getString(R.string.buy_f, formattedPrice)
                            } else {
                                null
                            }
                        } else {
                            null
                        }

                        buyButton.text = buttonLabel
                        buyButton.isActivated = inCart

                        val wasPrice = lowest?.priceDroppedFrom
                        // The drop is not shown for an item already in the cart, even when the
                        // offer has a priceDroppedFrom.
                        if (wasPrice != null && !inCart) {
                            buyButton.leftDrawable = ctx.vector(R.drawable.ic_icon_price_drop)
                            this.wasPrice.text = ctx.getString(R.string.was_f, wasPrice.amountWithCurrency)
                            this.wasPrice.visibility = VISIBLE
                        }
                    }

                    CONTEXT_RENT -> {
                        val inQ = QManager.isInQ(product.id)
                        val outNow = QManager.isOutNow(product.id)

                        val isRenter = SessionManager.primary.isRenter

                        // The first matching case wins. For example, a renter whose product is out
                        // now, keepable and not in the cart sees the keep price even when it is
                        // also queued. The last else branch is reached only when isRenter is
                        // false, and the second branch has already handled that case.
                        val buttonSt = if (!product.isForRent) {
                            null
                        } else if (!isRenter) {
                            getString(R.string.start_free_trial)
                        } else if (outNow && product.isKeepable && !inCart) {
                            getString(R.string.keep_price_f, product.priceLabelKeep)
                        } else if (outNow && inCart) {
                            getString(R.string.in_cart)
                        } else if (outNow) {
                            getString(R.string.at_home)
                        } else if (inQ) {
                            getString(R.string.in_q)
                        } else if (isRenter) {
                            getString(R.string.rent)
                        } else {
                            null
                        }

                        buyButton.text = buttonSt
                        buyButton.isActivated = inQ

                        // The Keep offer replaces the used offer in the tag so the rent click
                        // handler adds it to the cart. This happens even when no Keep offer is
                        // found.
                        userTag.offer = product.findOffer("Keep")
                    }
                }

                // Runs for both contexts, so any null label hides the button.
                buyButton.goneIfEmpty()
            }
        }
    }

    private class SpinnerViewHolder(itemView: View) : GenericViewHolder(itemView)
}
