/*
 * Shows the account's shipped rental history as a paged RecyclerView list that loads more rows as
 * the user scrolls. The adapter ends its rows with a spinner row, and binding that row calls
 * fetchPage with the adapter's next page number. The response callback swaps the spinner for the
 * new items and adds a fresh spinner only if the page came back full. The loading flag and a page
 * of -1 stop duplicate or further requests. Rows, page and loaded state go into the saved Bundle,
 * so a recreated fragment keeps the rows already shown.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.`object`.RentalHistoryItem
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible

class SettingsRentalHistoryFragment : BaseFragment() {

    companion object {
        /**
         * A response holding exactly this many items counts as "more may remain": 25 items add a
         * new spinner, while 24 end paging.
         */
        private const val PAGE_SIZE = 25
        /**
         * These view-type codes are also written into the saved state as plain integers.
         */
        private const val ITEM_OBJECT = 1
        private const val ITEM_SPINNER = 2
    }

    @BindView(layoutId = R.id.list_empty)
    private var emptyView: View? = null

    private val dateFormat = DateFormat.getLongDateFormat(App.instance)

    private var iconWidthInPixels: Int = 0
    /**
     * Set before a request and cleared in both callbacks, so a spinner that rebinds while a
     * request is in flight does not start a second one.
     */
    private var loading = false

    private val adapter = ItemAdapter()

    // Shows the empty view whenever the list has no rows
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        // The spinner counts toward itemCount, so the empty view shows only once an append leaves
        // no rows at all, e.g. a first page that returns nothing or fails.
        fun updateVisibility() {
            emptyView?.let { it.setVisible(adapter.itemCount == 0) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.rental_history)

        // Restoring runs before the itemsLoaded check so a saved list is not wiped. Otherwise
        // reset seeds one spinner row, and binding it loads page 1.
        savedInstanceState?.let { adapter.restore("items", it) }
        // Box art is requested at this pixel width so the image matches the row's icon slot.
        iconWidthInPixels = resources.getDimensionPixelSize(R.dimen.settings_list_boxart_width)

        if (!adapter.itemsLoaded) adapter.reset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        return inflater
                .inflate(R.layout.fragment_settings_rental_history, container, false)
                .also { bindViews(it, this) }
                .apply {
                    val recyclerView = findViewById<View>(R.id.recycler_view) as RecyclerView
                    recyclerView.setHasFixedSize(true)
                    recyclerView.layoutManager = LinearLayoutManager(container.context)
                    recyclerView.adapter = adapter
                    // The adapter is a fragment field that outlives the view, so the observer is
                    // added here and removed in onDestroyView.
                    adapter.registerAdapterDataObserver(adapterDataObserver)
                }
    }

    override fun onDestroyView() {
        adapter.unregisterAdapterDataObserver(adapterDataObserver)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter.save("items", outState)
    }

    private fun fetchPage(page: Int) {
        // A page of -1 means append has already seen the last page.
        if (page == -1 || loading) return

        loading = true

        val token = session.token
        val info = PageInfo(page, PAGE_SIZE)

        val onSuccess: (GetRentalHistoryResponse?) -> Unit = { response ->
            val items = response?.items
            val hasMore = ((response?.items?.size ?: 0) == PAGE_SIZE)
            adapter.append(items, hasMore)
            loading = false
        }

        // A failure removes the spinner and sets page to -1, so the list stops rather than
        // retrying on every rebind.
        val onError: (APIError?) -> Unit = { e ->
            adapter.append(null, false)
            loading = false

            val msg = e?.message ?: activity?.getString(R.string.error_unexpected)
            showErrorMessage(msg)
        }

        val uri = "api/AccountActivity/GetShippedRentalHistory"
        val request = newRequest<GetRentalHistoryResponse>(token, uri, info, onSuccess, onError)

        RequestManager.addRequest(request)
    }

    override val analyticsPath: String?
        get() = "/Settings/RentalHistory"

    /**
     * obj is null for spinner rows and non-null for object rows, which onBindViewHolder relies on.
     */
    private class ListItem(val type: Int, val obj: RentalHistoryItem?)

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val items = ArrayList<ListItem>()
        var itemsLoaded = false
        /**
         * Next page to request, starting at 1; -1 once no more pages remain.
         */
        var page = 1

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].type

        fun reset() {
            page = 1
            itemsLoaded = false
            items.clear()
            items.add(ListItem(ITEM_SPINNER, null))
            notifyDataSetChanged()
        }

        fun append(moreItems: List<RentalHistoryItem>?, moreLeft: Boolean) {
            val last = items.lastIndex
            // Only a trailing spinner is removed; restored state may end without one.
            if (last >= 0 && items[last].type == ITEM_SPINNER) {
                items.removeAt(last)
                notifyItemRemoved(last)
            }

            moreItems?.forEach { items.add(ListItem(ITEM_OBJECT, it)) }
            if (moreItems != null) {
                // New rows start where the spinner was: with one spinner (last = 0) and 25 items,
                // rows 0..24 are inserted, then a spinner lands at 25.
                notifyItemRangeInserted(last, moreItems.size)
                if (moreLeft) {
                    items.add(ListItem(ITEM_SPINNER, null))
                    notifyItemInserted(items.lastIndex)
                }
            }

            itemsLoaded = true
            // itemsLoaded becomes true even after an error, so onCreate will not reset a list that
            // has stopped paging.
            page = if (moreLeft) (page + 1) else -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            ITEM_OBJECT -> ObjectHolder(parent.inflate(R.layout.template_rental_history_item)).apply {
                itemView.setOnClickListener {
                    // The position is read when the click happens, since the holder is reused for
                    // other rows.
                    val obj = items[adapterPosition].obj
                    val p = obj?.product
                    if (p != null) {
                        activity?.let {
                            val intent = Intent(it, ProductDetailActivity::class.java)
                            intent.putExtra("productId", p.id)
                            it.startActivity(intent)
                        }
                    }
                }
            }
            ITEM_SPINNER -> SpinnerHolder(parent.inflate(R.layout.template_loading))
            else -> throw RuntimeException("Unrecognized view type: $viewType")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ObjectHolder -> holder.bind(items[position].obj!!)
                is SpinnerHolder -> fetchPage(page)
            }
        }

        fun restore(prefix: String, savedInstanceState: Bundle) {
            val types = savedInstanceState.getIntArray("$prefix-types")
            val objects = savedInstanceState.getParcelableArray("$prefix-objects")
            if (types == null || objects == null) return

            // types and objects are parallel arrays indexed by row, with null objects for spinner
            // rows.
            if (types.size != objects.size) throw RuntimeException("Size inconsistent")

            items.clear()
            for (i in types.indices) {
                items.add(ListItem(types[i], objects[i] as RentalHistoryItem?))
            }

            itemsLoaded = savedInstanceState.getBoolean("$prefix-itemsLoaded")
            page = savedInstanceState.getInt("$prefix-page")
        }

        /**
         * Each row's type and object are written under keys built from prefix; restore reads the
         * same keys back.
         */
        fun save(prefix: String, outState: Bundle) {
            val types = IntArray(items.size)
            val objects = arrayOfNulls<Parcelable>(items.size)

            for ((i, item) in items.withIndex()) {
                types[i] = item.type
                objects[i] = item.obj
            }

            outState.putBoolean("$prefix-itemsLoaded", itemsLoaded)
            outState.putInt("$prefix-page", page)
            outState.putIntArray("$prefix-types", types)
            outState.putParcelableArray("$prefix-objects", objects)
        }
    }

    /**
     * Holds only the inflated loading layout; it needs no fields because binding it starts the
     * next fetch.
     */
    private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)

    private inner class ObjectHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(layoutId = R.id.icon)
        var icon: ImageView? = null
            private set

        @BindView(layoutId = R.id.title)
        var title: TextView? = null
            private set

        @BindView(layoutId = R.id.status)
        var status: TextView? = null
            private set

        @BindView(layoutId = R.id.sent)
        var sent: TextView? = null
            private set

        @BindView(layoutId = R.id.returned)
        var returned: TextView? = null
            private set

        @BindView(layoutId = R.id.ship_center)
        var shippingCenter: TextView? = null
            private set

        /**
         * Fills the annotated view fields from the row layout; bind dereferences them with !!.
         */
        init {
            bindViews(v, this)
        }

        fun bind(obj: RentalHistoryItem) {
            val product = obj.product
            // A missing product falls back to id 0 and platform 0 for the art URL and placeholder.
            val url = Config.startup.formatBoxArt(iconWidthInPixels, product?.id ?: 0L)
            val placeholder = Platform.boxArtPlaceholder(product?.platformId ?: 0)
            icon!!.setImageUrl(url, placeholder)
            title!!.text = product?.title

            status!!.text = obj.status
            // The status line is hidden when the status is exactly "Returned" and shown for every
            // other value.
            status.setVisible(obj.status != "Returned")

            // Each date line is formatted with the long date format of the app's locale and hidden
            // when that date is null.
            sent!!.text = obj.dateSent?.let { getString(R.string.sent_f, it.toString(dateFormat)) }
            sent.setVisible(obj.dateSent != null)

            returned!!.text = obj.dateReturned?.let { getString(R.string.returned_f, it.toString(dateFormat)) }
            returned.setVisible(obj.dateReturned != null)

            // The text is formatted even when the shipping center is null, but the row is then
            // hidden.
            shippingCenter!!.text = getString(R.string.shipped_from_f, obj.shippingCenter)
            shippingCenter.setVisible(obj.shippingCenter != null)
        }
    }

    /**
     * The shape the request parses the rental history response into; items may be absent.
     */
    private class GetRentalHistoryResponse(
            val items: List<RentalHistoryItem>? = null
    )
}
