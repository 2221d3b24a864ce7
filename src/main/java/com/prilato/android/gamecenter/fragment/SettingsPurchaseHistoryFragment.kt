/*
 * Shows the user's purchase history as a paged list with two tabs, one for store orders and one
 * for gift certificates, loaded page by page from the retail API. ItemAdapter holds a flat list of
 * ListItem rows: a header, then data rows, then a trailing spinner row. Binding the spinner calls
 * fetchPage, and the response is passed to append, which swaps the spinner for the new rows and
 * adds a fresh spinner if more pages remain. Selecting a tab sets displayMode and resets the
 * adapter to a lone spinner, which starts again from page 1. Rows, the page counter and the tab
 * index are saved to the Bundle, so a recreated fragment shows them again without refetching.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.PrintGiftCertActivity
import com.prilato.android.gamecenter.activity.SettingsActivity
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertHistoryItem
import com.prilato.android.gamecenter.api.retail.`object`.OrderInfo
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.selectedTab
import com.prilato.android.gamecenter.kext.getString
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.widget.StickyHeaderDecoration
import com.google.android.material.tabs.TabLayout

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setVisible

import java.text.DateFormat

class SettingsPurchaseHistoryFragment : BaseFragment() {
    companion object {
        /**
         * Sent as the page size in the PageInfo of every history request.
         */
        private const val PAGE_SIZE = 25

        /**
         * Stored as tab tags and read back into displayMode, which picks both the endpoint in
         * fetchPage and the header type and layout.
         */
        private const val MODE_ITEMS = 0
        private const val MODE_GCS = 1

        /**
         * These also serve as ListItem.type, and getItemViewType returns them unchanged, so every
         * value needs a branch in onCreateViewHolder.
         */
        private const val TYPE_SPINNER = 1
        private const val TYPE_GC_HEADER = 2
        private const val TYPE_GC_ITEM = 3
        private const val TYPE_STORE_HEADER = 4
        private const val TYPE_STORE_ITEM = 5
    }

    private val itemAdapter = ItemAdapter()
    /**
     * GCHolder shows the print button only when this is true and the certificate's canPrint is
     * set.
     */
    private val isPrintAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    @BindView(R.id.list_empty) private val emptyView: TextView? = null
    @BindView(R.id.tab_layout) private val tabLayout: TabLayout? = null

    /**
     * Must match the selected tab before a reset, since fetchPage and append read it when the
     * spinner is bound and when results arrive.
     */
    private var displayMode = MODE_ITEMS
    /**
     * Blocks a second request while one is pending; both the success and error callbacks clear it.
     */
    private var loading = false

    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        // A missing or non-Int tag falls back to MODE_ITEMS; reset leaves one spinner row, and
        // binding it fetches page 1 for the new mode.
        override fun onTabSelected(tab: TabLayout.Tab?) {
            displayMode = tab?.tag as? Int ?: MODE_ITEMS
            itemAdapter.reset()
        }
    }

    /**
     * Reacts only to inserted and removed ranges, which are what append and the spinner removal
     * report.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        // The empty view appears only when not even the spinner remains, e.g. a first page that
        // returns no items: append removes the spinner, the count drops to 0 and the removal event
        // shows the view.
        fun updateVisibility() {
            emptyView!!.setVisible(itemAdapter.itemCount == 0)
        }

    }

    private val stickyListener = object : StickyHeaderDecoration.HeaderListener {
        override fun isHeader(position: Int) = itemAdapter.items[position].type.let {
            it == TYPE_GC_HEADER || it == TYPE_STORE_HEADER
        }

        // Walks back from position toward 0 to the nearest header; with the header at 0, position
        // 7 gives 0; with no header it gives NO_POSITION.
        override fun getHeaderPositionForItem(position: Int)
            = (position downTo 0).firstOrNull { isHeader(it) } ?: RecyclerView.NO_POSITION

        // The layout follows the current mode so it matches the header type that append inserted
        // for that mode.
        override fun inflateHeaderLayout(parent: ViewGroup, position: Int): View? {
            val layoutId = when (displayMode) {
                MODE_ITEMS -> R.layout.template_purchase_history_header
                MODE_GCS -> R.layout.template_gc_purchase_header
                else -> throw RuntimeException("Unrecognized mode: $displayMode")
            }

            return parent.inflate(layoutId)
        }
    }

    override val analyticsPath: String?
        get() = "/Settings/PurchaseHistory"

    /**
     * Only works when hosted by SettingsActivity; otherwise the click does nothing.
     */
    private fun showDetails(orderId: Long) {
        (activity as? SettingsActivity)?.showFragment(SettingsOrderDetailsFragment::class.java, bundle {
            put("orderId", orderId)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.purchase_history)
        // Restoring here fills the rows before onCreateView, where a true itemsLoaded then skips
        // the reset and the refetch.
        if (savedInstanceState != null) itemAdapter.restore("items", savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null

        val view = inflater.inflate(R.layout.fragment_settings_purchase_history, container, false)
        bindViews(view, this)

        val recyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(container.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = itemAdapter
        recyclerView.addItemDecoration(StickyHeaderDecoration(stickyListener))

        with(tabLayout!!) {
            addTab(newTab().setText(R.string.store_purchases).setTag(MODE_ITEMS))
            addTab(newTab().setText(R.string.gift_certificates).setTag(MODE_GCS))

            // The saved tab is selected before the listener is added, so this selection does not
            // trigger onTabSelected and wipe the restored rows.
            if (savedInstanceState != null) {
                val tabIndex = savedInstanceState.getInt("tabIndex", 0)
                getTabAt(tabIndex)!!.select()
            }
            addOnTabSelectedListener(tabSelectedListener)
        }

        itemAdapter.registerAdapterDataObserver(adapterDataObserver)
        // Called once by hand because the observer only hears changes made after registration.
        adapterDataObserver.updateVisibility()

        // Read from the tab rather than left at its default, because a restored selection may be
        // the gift certificate tab.
        displayMode = tabLayout.selectedTab?.tag as? Int ?: MODE_ITEMS
        // On first creation this puts in the spinner whose binding loads page 1.
        if (!itemAdapter.itemsLoaded) itemAdapter.reset()

        return view
    }

    override fun onDestroyView() {
        // The adapter is a fragment field and outlives the view, so the observer, which touches
        // the old view's emptyView, must be detached here.
        itemAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        itemAdapter.save("items", outState)
        // Read back in onCreateView to reselect the same tab.
        outState.putInt("tabIndex", tabLayout!!.selectedTabPosition)
    }

    /**
     * One list row; type decides which payload is set: gcItem for gift certificate rows, storeItem
     * for order rows, and neither for headers and the spinner.
     */
    private class ListItem(
            val type: Int,
            val gcItem: GiftCertHistoryItem? = null,
            val storeItem: OrderInfo? = null
    ) : Parcelable {
        /**
         * Reads fields in the same order writeToParcel writes them: type, gcItem, storeItem.
         */
        private constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readParcelable(GiftCertHistoryItem::class.java.classLoader),
                parcel.readParcelable(OrderInfo::class.java.classLoader))

        /**
         * Serves as the adapter's stable id; header and spinner rows all return 0.
         */
        val id get() = when (type) {
            TYPE_GC_ITEM -> gcItem!!.id
            TYPE_STORE_ITEM -> storeItem!!.id
            else -> 0L
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(type)
            parcel.writeParcelable(gcItem, flags)
            parcel.writeParcelable(storeItem, flags)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<ListItem> {
            override fun createFromParcel(parcel: Parcel) = ListItem(parcel)

            override fun newArray(size: Int) = arrayOfNulls<ListItem>(size)
        }
    }

    private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)

    private class HeaderHolder(v: View) : RecyclerView.ViewHolder(v)

    private class GCHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(R.id.column_1) val column1: TextView? = null
        @BindView(R.id.column_2) val column2: TextView? = null
        @BindView(R.id.column_3) val column3: TextView? = null
        @BindView(R.id.print_button) val printButton: Button? = null

        init {
            bindViews(v, this)
        }

        fun bind(obj: GiftCertHistoryItem, printAvailable: Boolean) {
            column1!!.text = getString(R.string.x_months_gc_f, obj.numberOfMonths)
            column2!!.text = obj.price?.amountWithCurrency
            column3!!.text = obj.statusText
            printButton!!.setVisible(obj.canPrint && printAvailable)
        }
    }

    private class StoreItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(R.id.icon) val icon: ImageView? = null
        @BindView(R.id.order_date) val orderDate: TextView? = null
        @BindView(R.id.order_number) val orderNumber: TextView? = null
        @BindView(R.id.order_total) val orderTotal: TextView? = null
        @BindView(R.id.title) val title: TextView? = null

        /**
         * Follows the device's locale and date settings; used to format dateOrdered.
         */
        val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(itemView.context)!!
        /**
         * Passed to formatBoxArt with the product id to build the box art URL.
         */
        val iconWidthInPixels = v.context.resources.getDimensionPixelSize(R.dimen.settings_list_boxart_width)

        init {
            bindViews(v, this)
        }

        fun bind(obj: OrderInfo) {
            with(itemView.context) {
                // Only the first product supplies the name, platform and icon for the whole order.
                val product = obj.orderedProducts.firstOrNull()

                // The title plus " (shortName)" when the platform is known; null when the order
                // has no products.
                val productName = run {
                    product?.let { product ->
                        buildString {
                            append(product.title)
                            Config.startup.getPlatform(product.platformId)?.shortName?.let { shortName ->
                                append(" ($shortName)")
                            }
                        }
                    }
                }

                // With 3 products the plural gets quantity 2 and the first product's name plus 2;
                // with none the text is empty and goneIfEmpty hides it.
                title!!.text = when (obj.orderedProducts.size) {
                    0 -> ""
                    1 -> productName
                    else -> resources.getQuantityString(R.plurals.plus_more_items_f, obj.orderedProducts.size - 1,
                            productName, obj.orderedProducts.size - 1)
                }
                title.goneIfEmpty()

                if (product == null) {
                    icon!!.visibility = View.GONE
                } else {
                    // Set back to visible because recycled holders may have been hidden for an
                    // empty order.
                    icon!!.visibility = View.VISIBLE
                    icon.setImageUrl(Config.startup.formatBoxArt(iconWidthInPixels, product.id),
                            Platform.boxArtPlaceholder(product.platformId))
                }

                orderNumber!!.text = obj.id.toString()
                orderDate!!.text = getString(R.string.order_submitted_f, obj.dateOrdered.toString(dateFormat))
                orderTotal!!.text = getString(R.string.order_total_f, obj.total.amountWithCurrency)
            }
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = mutableListOf<ListItem>()
        var itemsLoaded = false
        /**
         * Next page to request: 1 after a reset, -1 once the last page has arrived.
         */
        var page = 1

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = items[position].id

        override fun getItemViewType(position: Int) = items[position].type

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding the spinner is what loads more, so scrolling it into view fetches the next
            // page; the loading flag and page -1 in fetchPage stop duplicate or extra requests.
            when (holder) {
                is StoreItemHolder -> holder.bind(items[position].storeItem!!)
                is GCHolder -> holder.bind(items[position].gcItem!!, isPrintAvailable)
                is SpinnerHolder -> fetchPage(page)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
            TYPE_SPINNER ->
                SpinnerHolder(parent.inflate(R.layout.template_loading))
            TYPE_GC_HEADER ->
                HeaderHolder(parent.inflate(R.layout.template_gc_purchase_header))
            TYPE_GC_ITEM -> {
                val holder = GCHolder(parent.inflate(R.layout.template_gc_purchase_item))
                // The position is read at click time because rows move as pages are inserted above
                // the spinner.
                holder.printButton!!.setOnClickListener {
                    print(items[holder.getAdapterPosition()].gcItem!!)
                }
                holder
            }
            TYPE_STORE_HEADER ->
                HeaderHolder(parent.inflate(R.layout.template_purchase_history_header))
            TYPE_STORE_ITEM -> {
                val holder = StoreItemHolder(parent.inflate(R.layout.template_purchase_history_item))
                holder.itemView.setOnClickListener {
                    showDetails(itemAdapter.items[holder.getAdapterPosition()].storeItem!!.id)
                }
                holder
            }
            else -> throw RuntimeException("Unrecognized view type: $viewType")
        }

        /**
         * Example: [spinner] with 25 items and more left gives spinnerIndex 0, spinner removed,
         * header added (26), spinner added (27), insert(0, 27); next page: spinnerIndex 26, 25
         * items plus spinner inserted at 26.
         */
        fun append(moreItems: List<ListItem>?, moreLeft: Boolean) {
            // Remove spinner
            val spinnerIndex = items.lastIndex
            if (items.lastOrNull()?.type == TYPE_SPINNER) {
                items.removeAt(spinnerIndex)
                notifyItemRemoved(spinnerIndex)
            }

            // Add items
            if (moreItems != null && moreItems.isNotEmpty()) {
                var length = moreItems.size

                // The list is empty only before the first page lands, so the header is added once
                // per reset.
                if (items.isEmpty()) {
                    items += ListItem(when (displayMode) {
                        MODE_GCS -> TYPE_GC_HEADER
                        else -> TYPE_STORE_HEADER
                    })
                    length++
                }

                items += moreItems

                if (moreLeft) {
                    items += ListItem(TYPE_SPINNER, null)
                    length++
                }

                notifyItemRangeInserted(spinnerIndex, length)
            }
            // Set even after a failure or an empty page, so a recreated view shows what is there
            // and does not refetch.
            itemsLoaded = true

            // -1 means there are no more pages to fetch
            page = if (moreLeft) page + 1 else -1
        }

        /**
         * Does nothing while the fragment is detached from an activity.
         */
        fun print(obj: GiftCertHistoryItem) {
            activity?.let {
                it.startActivity(Intent(activity!!, PrintGiftCertActivity::class.java).apply {
                    putExtra("giftCertId", obj.id)
                })
            }
        }

        fun reset() {
            page = 1
            itemsLoaded = false

            items.clear()
            items += ListItem(TYPE_SPINNER)

            // The whole list was replaced, so no range notification fits.
            notifyDataSetChanged()
        }

        /**
         * mapTo adds the saved rows to the existing list, which is still empty when onCreate calls
         * this; missing keys give false and 0.
         */
        fun restore(prefix: String, inState: Bundle) {
            itemsLoaded = inState.getBoolean(prefix + "-itemsLoaded")
            page = inState.getInt(prefix + "-page")

            inState.getParcelableArray(prefix + "-items")?.mapTo(items) { it as ListItem }
        }

        fun save(prefix: String, outState: Bundle) {
            outState.putBoolean(prefix + "-itemsLoaded", itemsLoaded)
            outState.putInt(prefix + "-page", page)

            // Rows are stored through ListItem's Parcelable implementation.
            outState.putParcelableArray(prefix + "-items", items.toTypedArray())
        }
    }

    private fun fetchPage(page: Int) {
        // -1 means the last page has already been appended.
        if (page == -1 || loading) return
        loading = true

        if (displayMode == MODE_GCS) {
            // On success, mapped rows are appended; more pages are expected only for a non-null
            // response that is not marked as the last page.
            RequestManager.addRequest(newRequest<GetPurchasedGiftCertHistoryResponse>(session.token,
                    "api/accountActivity/getPurchasedGiftCertificateHistory", PageInfo(page, PAGE_SIZE), { r ->
                itemAdapter.append(r?.items?.map { ListItem(TYPE_GC_ITEM, gcItem = it) }, r != null && !r.isLastPage)
                loading = false
            }, { e ->
                itemAdapter.append(null, false)
                // A failure removes the spinner and sets page to -1, so nothing more loads until
                // the next reset, i.e. a tab switch.
                loading = false

                // Falls back to the generic message when the error carries none.
                showErrorMessage(e?.message ?: activity?.getString(R.string.error_loading_purchase_history))
            }))
        } else {
            RequestManager.addRequest(newRequest<GetStorePurchasedHistoryResponse>(session.token,
                    "api/accountActivity/getStorePurchasedHistory", PageInfo(page, PAGE_SIZE), { r ->
                itemAdapter.append(r?.items?.map { ListItem(TYPE_STORE_ITEM, storeItem = it) }, r != null && !r.isLastPage)
                loading = false
            }, { e ->
                itemAdapter.append(null, false)
                loading = false

                showErrorMessage(e?.message ?: activity?.getString(R.string.error_loading_purchase_history))
            }))
        }
    }

    /**
     * Both fields are optional; a response without isLastPage counts as having more pages.
     */
    private class GetStorePurchasedHistoryResponse(val items: List<OrderInfo>? = null, val isLastPage: Boolean = false)
    private class GetPurchasedGiftCertHistoryResponse(val items: List<GiftCertHistoryItem>? = null, val isLastPage: Boolean = false)
}
