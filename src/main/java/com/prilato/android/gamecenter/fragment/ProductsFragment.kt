/*
 * Shows one product kind's catalog in a paged list, asking the retail API for one page at a time.
 * The adapter drives paging: restart() clears the list, and the adapter then calls
 * fetchRequestListener with a page number; the answer is appended with the next page number, or
 * with PAGE_NONE once a page comes back short. onPlatformSelected changes the platform filter and
 * restarts, so the next fetch carries the new platforms. displayMode and platformIds survive
 * recreation through the saved state; productType is always read from the arguments.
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
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.response.productquery.FindPage
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.widget.GenericProductAdapter

/**
 * The catalog of one kind ("ConsoleGame" or "Movie"), most popular first, page by page; limited
 * to the platforms MainActivity passes (none: every platform). A product opens its page.
 */
class ProductsFragment : BaseFragment(), MainActivity.OnPlatformSelectedListener {
    companion object {
        const val ARG_PLATFORM_TYPE = "platformType"
        const val ARG_DISPLAY_MODE = "displayMode"
        const val ARG_PLATFORM_IDS = "platformIds"
    }

    /**
     * Created with the fragment, not its view, so loaded pages survive a view being rebuilt.
     */
    private val productAdapter = GenericProductAdapter()
    private var productType = "ConsoleGame"
    private var displayMode = MainActivity.OPTION_ALL_SYSTEMS
    /**
     * Null sends no platforms argument, which the catalog treats as every platform.
     */
    private var platformIds: IntArray? = null
    private var emptyText: View? = null

    /**
     * Called by the adapter with the page to load. A page of exactly PAGE_SIZE items asks for
     * pageNumber + 1 next; a shorter or empty page ends paging.
     */
    private val fetchRequestListener: (Int) -> Unit = { pageNumber ->
        val request = newRequest<FindPage>(session.token, "api/ProductQuery/FindPage",
                listener = { response ->
                    val items = response?.products?.items.orEmpty()
                    // A full page means another page may follow
                    productAdapter.appendProducts(items,
                            if (items.size == GenericProductAdapter.PAGE_SIZE) pageNumber + 1 else GenericProductAdapter.PAGE_NONE)
                    emptyText?.visibility = if (productAdapter.itemCount == 0) View.VISIBLE else View.GONE
                },
                errorListener = { error ->
                    productAdapter.end()
                    showErrorMessage(error?.message ?: getString(R.string.error_unexpected))
                }
        ).apply {
            addQueryArg("productType", productType)
            addQueryArg("pageIndex", pageNumber)
            addQueryArg("pageSize", GenericProductAdapter.PAGE_SIZE)
            addQueryArg("sort.field", "mostpopular")
            addQueryArg("sort.direction", "desc")
            // Adds one platforms argument per id, so an array of 3 and 7 sends two of them.
            platformIds?.forEach { addQueryArg("platforms", it) }
        }
        RequestManager.addRequest(request)
    }

    /**
     * The list the adapter passes with the product is not needed here.
     */
    private val productClickListener: (ProductBasic, List<ProductBasic>) -> Unit = { product, _ ->
        startActivity(Intent(requireContext(), ProductDetailActivity::class.java).putExtra("productId", product.id))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = savedInstanceState ?: arguments
        // productType is not written to the saved state, so it comes only from the arguments.
        productType = arguments?.getString(ARG_PLATFORM_TYPE) ?: "ConsoleGame"
        // Falls back to the field's current value when neither bundle holds a display mode.
        displayMode = args?.getInt(ARG_DISPLAY_MODE, displayMode) ?: displayMode
        platformIds = args?.getIntArray(ARG_PLATFORM_IDS)
        productAdapter.displayContext = GenericProductAdapter.CONTEXT_RENT
        productAdapter.fetchRequestListener = fetchRequestListener
        productAdapter.productClickListener = productClickListener
        // Runs after the listeners are set, so the first fetch already has the filter read above.
        productAdapter.restart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_products, container, false)
        emptyText = view.findViewById(R.id.empty_text)
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = productAdapter
        }
        // Any type other than "Movie" is titled as games.
        setTitle(if (productType == "Movie") R.string.movies else R.string.games)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_DISPLAY_MODE, displayMode)
        outState.putIntArray(ARG_PLATFORM_IDS, platformIds)
    }

    override fun onPlatformSelected(displayMode: Int, platformIds: IntArray?) {
        this.displayMode = displayMode
        this.platformIds = platformIds
        // Hides the empty text so it does not stay on screen for the old filter while the new
        // first page loads.
        emptyText?.visibility = View.GONE
        // The spinner row asks for the first page again once it is bound.
        productAdapter.restart()
    }
}
