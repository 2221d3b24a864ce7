/*
 * Shows one order from the purchase history, taking the order id from the arguments. A saved
 * OrderInfo from the last instance state is shown at once. Otherwise findOrder pages through the
 * store purchase history until an item's id matches. The found order is cached in `order`, which
 * both onCreateView and onSaveInstanceState read, so recreation skips the network search.
 * bindViews must run before showOrder, because showOrder dereferences the bound views with `!!`.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.OrderInfo
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate

/**
 * One store order of the purchase history ("orderId"): its number, date, total and the products
 * ordered. The order is looked up in the account's store purchase history, page by page.
 */
class SettingsOrderDetailsFragment : BaseFragment() {

    @BindView(layoutId = R.id.order_number)
    private var orderNumber: TextView? = null

    @BindView(layoutId = R.id.order_date)
    private var orderDate: TextView? = null

    @BindView(layoutId = R.id.order_total)
    private var orderTotal: TextView? = null

    @BindView(layoutId = R.id.items)
    private var items: LinearLayout? = null

    /**
     * Null until the order is found or restored; it is kept even when the response arrives without
     * a view, so the next onCreateView can show it.
     */
    private var order: OrderInfo? = null

    /**
     * Missing arguments or key give 0, so the search matches nothing unless an order has id 0 and
     * ends with "order not found".
     */
    private val orderId by lazy { arguments?.getLong("orderId") ?: 0L }

    override val analyticsPath: String?
        get() = "/Settings/PurchaseHistory/Order"

    /**
     * Call only while the views are bound, since every view access uses `!!`.
     */
    private fun showOrder(o: OrderInfo) {
        val dateFormat = android.text.format.DateFormat.getDateFormat(requireContext())
        orderNumber!!.text = getString(R.string.order_number_f, o.id.toString())
        orderDate!!.text = o.dateOrdered.toString(dateFormat)
        orderTotal!!.text = getString(R.string.order_total_f, o.total.amountWithCurrency)
        // Clearing first means showing the order again doesn't duplicate its product rows.
        items!!.removeAllViews()
        o.orderedProducts.forEach { p ->
            items!!.addView(TextView(requireContext()).apply { text = p.title })
        }
    }

    /**
     * Each call fetches one page of PAGE_SIZE orders and calls itself for the next page if the
     * order is not there. For example, an order on page 3 costs three requests: pages 1, 2 and 3.
     */
    private fun findOrder(page: Int) {
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<GetStorePurchasedHistoryResponse>(session.token,
                "api/accountActivity/getStorePurchasedHistory", PageInfo(page, PAGE_SIZE), { r ->
            val found = r?.items?.firstOrNull { it.id == orderId }
            when {
                found != null -> {
                    toggleProgressIndicator(false)
                    order = found
                    // The response can arrive after the view is gone; the order is still cached
                    // above.
                    if (view != null) showOrder(found)
                }
                // Paging stops at the last page and also on an empty page, so a server that never
                // sets isLastPage cannot cause endless requests.
                r != null && !r.isLastPage && !r.items.isNullOrEmpty() -> findOrder(page + 1)
                else -> {
                    // Reached on a null response or once the pages run out without a match.
                    toggleProgressIndicator(false)
                    showErrorMessage(R.string.order_not_found)
                }
            }
        }, { e: APIError? ->
            toggleProgressIndicator(false)
            // The server's message wins; otherwise the generic text comes through the activity,
            // which is null when detached.
            showErrorMessage(e?.message ?: activity?.getString(R.string.error_loading_purchase_history))
        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.order_details)
        order = savedInstanceState?.getParcelable("order")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val view = container.inflate(R.layout.fragment_settings_order_details)
        bindViews(view, this)
        // The network search runs only when there is no cached order.
        order?.let { showOrder(it) } ?: findOrder(1)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        order?.let { outState.putParcelable("order", it) }
    }

    /**
     * Both fields have defaults, so a body without them reads as an empty last page.
     */
    private class GetStorePurchasedHistoryResponse(val items: List<OrderInfo>? = null, val isLastPage: Boolean = false)

    companion object {
        private const val PAGE_SIZE = 25
    }
}
