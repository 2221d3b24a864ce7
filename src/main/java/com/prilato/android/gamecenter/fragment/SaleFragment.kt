/*
 * Lists the products of one sale, named by the "saleType" argument, from the merchandising
 * displays endpoint. The adapter's first fetch sends the sale code; the answer's groups are
 * flattened into one list of products, which is appended with PAGE_NONE, so no further page is
 * asked for. The first group's name becomes the screen title, and the empty text shows when
 * nothing was appended. A product click opens its detail page.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.activity.SaleActivity
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.response.merchandising.GetDisplays
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.widget.GenericProductAdapter

/**
 * The products of the sale that the "saleType" argument names: the retail API's merchandising
 * displays for that code, group by group. A product opens its page.
 */
class SaleFragment : BaseFragment() {

    private val productAdapter = GenericProductAdapter()
    private var emptyText: View? = null

    /**
     * Read from the arguments on each use; null when the argument is missing.
     */
    private val saleType: String? get() = arguments?.getString(SaleActivity.EXTRA_SALE_TYPE)

    // The displays come in one answer, so only the first page is asked for.
    private val fetchRequestListener: (Int) -> Unit = {
        RequestManager.addRequest(newRequest<GetDisplays>(session.token, "api/merchandising/getDisplays",
                listener = { response ->
                    val displays = response!!
                    // An item names its product by variant id; the answer carries each product once, by id.
                    val products = displays.groups.flatMap { it.items }
                            .mapNotNull { item -> item.product?.let { displays.products[it.productVariantId.toInt()] } }
                            .distinct()
                    displays.groups.firstOrNull()?.name?.let { setTitle(it) }
                    productAdapter.appendProducts(products, GenericProductAdapter.PAGE_NONE)
                    emptyText.setVisible(productAdapter.itemCount == 0)
                },
                errorListener = { error ->
                    productAdapter.end()
                    showErrorMessage(error?.message ?: getString(R.string.error_unexpected))
                }
        ).addQueryArg("code", saleType))
    }

    private val productClickListener: (ProductBasic, List<ProductBasic>) -> Unit = { product, _ ->
        startActivity(Intent(requireContext(), ProductDetailActivity::class.java).putExtra("productId", product.id))
    }

    /**
     * Wiring the listeners before restart() lets the first fetch reach fetchRequestListener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        productAdapter.fetchRequestListener = fetchRequestListener
        productAdapter.productClickListener = productClickListener
        productAdapter.restart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_products, container, false)
        emptyText = view.findViewById(R.id.empty_text)
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = productAdapter
        }
        return view
    }
}
