/*
 * Shows the account's streaming subscription billing history as a paged list that loads more as it
 * is scrolled. ItemAdapter keeps the fetched entries with a null placeholder at the end. Binding
 * that placeholder's spinner row calls fetchPage, and its response comes back through append,
 * which drops the placeholder, adds the page and adds a new placeholder only when a full page came
 * back. The loading flag and the page value -1 stop repeat or further requests. The entries, page
 * and itemsLoaded are kept in the saved-state bundle, and a fresh view with nothing loaded calls
 * reset, whose lone placeholder makes page 1 load.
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

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible

import java.text.DateFormat

class SettingsSubscriptionHistoryFragment : BaseFragment() {
    companion object {
        /**
         * View types returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val ITEM_OBJECT = 1
        private const val ITEM_SPINNER = 2

        /**
         * Number of entries asked for per request; a response with at least this many entries is
         * taken to mean another page may follow.
         */
        private const val PAGE_SIZE = 25
    }

    @BindView(layoutId = R.id.list_empty)
    private var emptyView: View? = null

    /**
     * True while a request is out, so rebinding the spinner row does not start a second one; it is
     * not saved, so it starts false after recreation.
     */
    private var loading = false

    private val adapter = ItemAdapter()

    /**
     * Skips when paging has ended (page -1) or a request is running. For example, a response of 25
     * entries appends them with a new spinner and moves to the next page, while 10 entries, an
     * empty list or a null response end paging with no spinner. On failure the spinner is removed,
     * paging ends and the API message, or a fallback string, is shown.
     */
    private fun fetchPage(page: Int) {
        if ((page == -1) || loading) return
        loading = true
        RequestManager.addRequest(RequestManager.createRequest(session.token
                , "api/accountActivity/getStreamingSubscriptionBillingHistory"
                , GetStreamingSubscriptionBillingHistoryResponse::class.java
                , PageInfo(page, PAGE_SIZE), { response: GetStreamingSubscriptionBillingHistoryResponse? ->
            adapter.append(response?.items, (response?.items?.size ?: -1) >= PAGE_SIZE)
            loading = false
        }) { apiError: APIError? ->
            adapter.append(null, false)
            loading = false
            showErrorMessage(apiError?.message ?: getString(R.string.error_loading_subscription_history))
        })
    }

    override val analyticsPath: String?
        get() = "/Settings/SubscriptionHistory"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.subscription_history)
        // Restoring here fills the adapter before any view exists, so no change notice is needed.
        if (savedInstanceState != null) {
            adapter.restore("items", savedInstanceState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val view = inflater.inflate(R.layout.fragment_settings_subscription_history, container, false)
        bindViews(view, this)

        val recyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(container.context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // The adapter is a fragment field that outlives the view, so this registration is undone
        // in onDestroyView; registering the same observer twice would throw.
        adapter.registerAdapterDataObserver(adapterDataObserver)


        // Only when no page has arrived yet: reset leaves a lone spinner row, and binding it
        // fetches page 1.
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

    private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)

    private class ObjectHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(layoutId = R.id.charge_amount)
        val chargeAmount: TextView? = null
        @BindView(layoutId = R.id.order_date)
        val orderDate: TextView? = null
        @BindView(layoutId = R.id.description)
        val description: TextView? = null
        @BindView(layoutId = R.id.payment_method)
        val paymentMethod: TextView? = null

        /**
         * The date format follows the device's locale and date settings.
         */
        val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(itemView.context)!!

        init {
            bindViews(v, this)
        }

        /**
         * A missing date shows as empty text, and a missing charge description is passed as an
         * empty string to the paid-with format.
         */
        fun bind(obj: BillingHistoryInfo) {
            orderDate!!.text = obj.dateEntered?.toString(dateFormat) ?: ""
            description!!.text = obj.transactionDescription
            chargeAmount!!.text = obj.transactionCharge
            paymentMethod!!.text = itemView.context.getString(R.string.paid_with_f, obj.chargeDescription
                    ?: "")
        }
    }

    /**
     * Only insertion notices update the empty view, so it is checked after append adds a page, and
     * not after reset or a failed fetch.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            emptyView!!.setVisible(adapter.itemCount == 0)
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // A null entry stands for the loading spinner at the end of the list
        val items = ArrayList<BillingHistoryInfo?>()
        // -1 once there are no more pages to fetch
        var page: Int = 1
        var itemsLoaded: Boolean = false

        init {
            setHasStableIds(true)
        }

        /**
         * Always marks items as loaded and, unless more items are expected, sets page to -1 so
         * fetchPage does nothing more; a null list only removes the spinner.
         */
        fun append(list: List<BillingHistoryInfo>?, moreItems: Boolean) {
            // If the last entry is the spinner at index spinnerIndex, removing it leaves the list
            // spinnerIndex entries long, so the new items start at spinnerIndex. For example,
            // 25 items plus the spinner puts it at 25, and the next page is inserted from 25.
            val spinnerIndex = items.lastIndex
            if (spinnerIndex >= 0 && items[spinnerIndex] == null) {
                items.removeAt(spinnerIndex)
                notifyItemRemoved(spinnerIndex)
            }
            if (list != null) {
                items.addAll(list)
                notifyItemRangeInserted(spinnerIndex, list.size)
                if (moreItems) {
                    items.add(null)
                    notifyItemInserted(items.lastIndex)
                }
            }
            itemsLoaded = true
            page = when {
                moreItems -> page + 1
                else -> -1
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Ids are positions, which stay stable because entries are only appended after the last
         * one or all cleared; the spinner row gets -1.
         */
        override fun getItemId(position: Int): Long {
            if (items[position] == null) return -1
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                items[position] == null -> ITEM_SPINNER
                else -> ITEM_OBJECT
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ObjectHolder) {
                with(items[position]!!) {
                    holder.bind(this)
                }
            } else if (holder is SpinnerHolder) {
                // Showing the spinner is what requests the next page; fetchPage ignores repeat
                // binds while loading.
                fetchPage(page)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                ITEM_OBJECT -> {
                    ObjectHolder(parent.inflate(R.layout.template_subscription_history_item, false))
                }
                ITEM_SPINNER -> {
                    SpinnerHolder(parent.inflate(R.layout.template_loading, false))
                }
                else -> {
                    // Only the two view types from getItemViewType are expected here.
                    throw RuntimeException("Unrecognized view type: $viewType")
                }
            }
        }

        fun reset() {
            page = 1
            itemsLoaded = false
            items.clear()
            items.add(null)
            notifyDataSetChanged()
        }

        /**
         * Keys must match those written by save; the saved list can include the spinner
         * placeholder.
         */
        fun restore(prefix: String, savedInstanceState: Bundle) {
            items.addAll(savedInstanceState.getParcelableArrayList(prefix + "-objects")!!)
            itemsLoaded = savedInstanceState.getBoolean(prefix + "-itemsLoaded")
            page = savedInstanceState.getInt(prefix + "-page")
        }

        fun save(prefix: String, outState: Bundle) {
            outState.putBoolean(prefix + "-itemsLoaded", itemsLoaded)
            outState.putInt(prefix + "-page", page)
            outState.putParcelableArrayList(prefix + "-objects", items)
        }
    }

    /**
     * Shape of the response body; items defaults to an empty list.
     */
    private class GetStreamingSubscriptionBillingHistoryResponse(val items: List<BillingHistoryInfo> = emptyList())
}
