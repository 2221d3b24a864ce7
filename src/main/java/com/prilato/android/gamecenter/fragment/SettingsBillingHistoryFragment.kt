/*
 * Shows a paged billing history in a RecyclerView with a sticky header. The inner adapter holds
 * one flat list of header, entry and spinner items. Binding the trailing spinner calls fetchPage,
 * and the response is appended as entries plus a new spinner, or ends paging by setting page to
 * -1. An adapter observer shows the empty view when insertions or removals leave no rows. Adapter
 * state is saved and restored in the instance Bundle under the "items" prefix, so onCreateView
 * resets to a single spinner only when nothing was loaded.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.BillingHistoryInfo
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.utility.ListItem
import com.prilato.android.gamecenter.widget.StickyHeaderDecoration

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible

import java.text.DateFormat

class SettingsBillingHistoryFragment : BaseFragment() {
    @BindView(layoutId = R.id.list_empty)
    private var emptyView: View? = null

    /**
     * Set while a request is in flight, so rebinding the spinner during that time does not start a
     * second request for the same page.
     */
    private var loading = false

    private val adapter = ItemAdapter()
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateVisibility()
        }

        // emptyView is bound in onCreateView before this observer is registered. If a failed first
        // fetch removes the only spinner, the count drops to 0 and the empty view appears.
        private fun updateVisibility() {
            emptyView!!.setVisible(adapter.itemCount == 0)
        }
    }

    private val stickyListener = object : StickyHeaderDecoration.HeaderListener {
        override fun getHeaderPositionForItem(position: Int): Int {
            // Walks backwards to the nearest header. append only adds a header at index 0, so
            // position 5 checks 5, 4 and so on down to 0, and returns 0.
            return (position downTo 0).firstOrNull { isHeader(it) } ?: RecyclerView.NO_POSITION
        }

        override fun inflateHeaderLayout(parent: ViewGroup, position: Int): View? {
            return parent.inflate(R.layout.template_billing_history_header)
        }

        override fun isHeader(position: Int): Boolean {
            return adapter.items[position].type == TYPE_HEADER
        }
    }

    override val analyticsPath: String?
        get() = "/Settings/BillingHistory"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.billing_history)

        // Refills the adapter before any view exists, so onCreateView sees itemsLoaded from the
        // saved state and does not reset.
        savedInstanceState?.let {
            adapter.restore("items", savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        container ?: return null

        val view = inflater.inflate(R.layout.fragment_settings_billing_history, container, false)
        bindViews(view, this)

        view.findViewById<RecyclerView>(R.id.recycler_view).run {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(container.context, RecyclerView.VERTICAL, false)
            adapter = this@SettingsBillingHistoryFragment.adapter
            addItemDecoration(StickyHeaderDecoration(stickyListener))
        }

        // Paired with the unregister in onDestroyView. The adapter outlives the view, and
        // registering the same observer twice would throw IllegalStateException.
        adapter.registerAdapterDataObserver(adapterDataObserver)
        // reset leaves a single spinner, and binding it triggers fetchPage(1).
        if (!adapter.itemsLoaded) {
            adapter.reset()
        }

        return view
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
        // -1 is the page value append sets once no pages remain.
        if (page == -1 || loading) {
            return
        }

        loading = true
        RequestManager += newRequest<GetBillingHistoryResponse>(session.token, "api/accountActivity/getBillingHistory",
                PageInfo(page, PAGE_SIZE),
                { response: GetBillingHistoryResponse? ->
                    adapter.append(response?.items, response != null && !response.isLastPage)
                    loading = false
                },
                { error: APIError? ->
                    adapter.append(null, false)
                    loading = false
                    showErrorMessage(error?.message ?: activity?.getString(R.string.error_loading_billing_history))
                }
        )
    }

    private class GetBillingHistoryResponse(
            val items: List<BillingHistoryInfo>? = null,
            val isLastPage: Boolean = false
    )

    private class HeaderHolder(v: View) : RecyclerView.ViewHolder(v)

    private class ObjectHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(layoutId = R.id.order_date)
        var orderDate: TextView? = null
            private set
        @BindView(layoutId = R.id.payment_method)
        var paymentMethod: TextView? = null
            private set
        @BindView(layoutId = R.id.description)
        var description: TextView? = null
            private set
        @BindView(layoutId = R.id.subtotal_label)
        var subtotalLabel: TextView? = null
            private set
        @BindView(layoutId = R.id.subtotal)
        var subtotal: TextView? = null
            private set
        @BindView(layoutId = R.id.total_label)
        var totalLabel: TextView? = null
            private set
        @BindView(layoutId = R.id.total)
        var total: TextView? = null
            private set

        val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(itemView.context)!!

        init {
            bindViews(v, this)
        }

        fun bind(obj: BillingHistoryInfo) {
            // When the layout has no subtotal label, empty amounts stay INVISIBLE and keep their
            // space. Otherwise they collapse to GONE.
            val verticalSpace = if (subtotalLabel == null) View.INVISIBLE else View.GONE

            orderDate!!.text = obj.dateEntered?.toString(dateFormat) ?: ""
            paymentMethod!!.text = obj.chargeDescription
            description!!.text = obj.transactionDescription

            subtotal!!.text = obj.subtotalCharge
            subtotal!!.visibility = if (!obj.subtotalCharge.isNullOrEmpty()) View.VISIBLE else verticalSpace
            // The label copies the amount's visibility, so a label is never shown without its
            // value.
            subtotalLabel?.visibility = subtotal!!.visibility

            total!!.text = obj.transactionCharge
            total!!.visibility = if (!obj.transactionCharge.isNullOrEmpty()) View.VISIBLE else verticalSpace
            totalLabel?.visibility = total!!.visibility
        }
    }

    private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Flat row list. Ids -1 and -2 mark the header and spinner, and entries carry ids from
         * their insert position.
         */
        val items = ArrayList<ListItem<BillingHistoryInfo>>()
        var page = 1
        var itemsLoaded = false

        init {
            setHasStableIds(true)
        }

        fun append(moreItems: List<BillingHistoryInfo>?, moreLeft: Boolean) {
            // remove spinner
            val lastIndex = items.lastIndex
            // The trailing spinner is dropped first, so new entries take its place at the end.
            if (lastIndex >= 0 && items[lastIndex].type == TYPE_SPINNER)
            {
                items.removeAt(lastIndex)
                notifyItemRemoved(lastIndex)
            }

            // add items
            if (moreItems != null && !moreItems.isEmpty())
            {
                val size = items.size
                var insertCount = moreItems.size

                // A header is added only to an empty list. Example: empty list, 25 entries,
                // moreLeft true gives header + 25 + spinner, so 27 rows are inserted at position
                // 0.
                if (items.isEmpty()) {
                    items += ListItem(-1, TYPE_HEADER)
                    insertCount++
                }

                // Ids start at the current size, after the spinner was removed. The first page
                // gets 1..25 and the second 26..50, so stable ids stay unique and never hit -1 or
                // -2.
                var index = items.size.toLong()
                moreItems.forEach {
                    items += ListItem(index++, TYPE_OBJECT, it)
                }

                if (moreLeft) {
                    items += ListItem(-2, TYPE_SPINNER)
                    insertCount++
                }

                notifyItemRangeInserted(size, insertCount)
            }

            itemsLoaded = true
            // A failed or final fetch sets page to -1, which fetchPage treats as done.
            page = if (moreLeft) page + 1 else -1
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return items[position].id
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ObjectHolder) {
                val obj = items[position].obj!!
                holder.bind(obj)
            }
            else if (holder is SpinnerHolder)
            {
                // Binding the spinner is the scroll trigger: the next page loads when the spinner
                // comes into view.
                fetchPage(page)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType){
                TYPE_SPINNER -> SpinnerHolder(parent.inflate(R.layout.template_loading))
                TYPE_HEADER -> HeaderHolder(parent.inflate(R.layout.template_billing_history_header))
                TYPE_OBJECT -> ObjectHolder(parent.inflate(R.layout.template_billing_history_item))
                else -> throw RuntimeException("Unrecognized view type: " + viewType)
            }
        }

        /**
         * notifyDataSetChanged reaches the observer's onChanged, which is not overridden, so the
         * empty view is not updated here.
         */
        fun reset() {
            page = 1
            itemsLoaded = false
            items.clear()
            items += ListItem(-2, TYPE_SPINNER)
            notifyDataSetChanged()
        }

        /**
         * Keys match those written by save with the same prefix. The list is appended, which
         * assumes items is still empty as in onCreate.
         */
        fun restore(prefix: String, savedInstanceState: Bundle) {
            itemsLoaded = savedInstanceState.getBoolean(prefix + "-itemsLoaded")
            page = savedInstanceState.getInt(prefix + "-page")
            val list = savedInstanceState.getParcelableArrayList<ListItem<BillingHistoryInfo>>(prefix + "-objects")!!
            items += list
        }

        fun save(prefix: String, outState: Bundle) {
            outState.putBoolean(prefix + "-itemsLoaded", itemsLoaded)
            outState.putInt(prefix + "-page", page)
            outState.putParcelableArrayList(prefix + "-objects", items)
        }
    }

    companion object {
        /**
         * Sent as the page size in PageInfo. The server's isLastPage flag, not this size, decides
         * whether another spinner is added.
         */
        private const val PAGE_SIZE = 25
        private const val TYPE_SPINNER = 1
        private const val TYPE_HEADER = 2
        private const val TYPE_OBJECT = 3
    }
}
