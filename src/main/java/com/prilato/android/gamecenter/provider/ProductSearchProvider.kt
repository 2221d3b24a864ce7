/*
 * Supplies search suggestions by querying the retail product-search endpoint and blocking until
 * its reply arrives. onCreate builds the Volley queue, and fillSuggestions relies on it having run
 * first. fillSuggestions sends one request per keyword and waits up to five seconds on a
 * RequestFuture. It then appends one suggestion row per returned product to the caller's cursor.
 */
package com.prilato.android.gamecenter.provider

import android.database.MatrixCursor
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.response.productquery.FindPage
import com.prilato.android.gamecenter.io.RetailRequest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ProductSearchProvider : NetworkedProvider(ProductSearchProvider::class.java.name) {

    /**
     * Null until onCreate succeeds; fillSuggestions dereferences it with !!, so a call before that
     * throws.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(): Boolean {
        if (!super.onCreate()) {
            return false
        }

        requestQueue = Volley.newRequestQueue(context!!)

        return true
    }

    override fun fillSuggestions(keyword: String, cursor: MatrixCursor) {
        // The future is both the success and the error listener, so get() returns the parsed
        // FindPage or throws ExecutionException carrying the Volley error.
        val future = RequestFuture.newFuture<FindPage?>()

        val request = RetailRequest<Void, FindPage?>(
            null,
            "api/productquery/findpage",
            0,
            FindPage::class.java,
            future,
            future
        )
        request.addQueryArg("search.keywords", keyword)
        request.addQueryArg("pageIndex", 1)
        request.addQueryArg("pageSize", RESULTS_PER_FETCH)
        request.addQueryArg("search.titleonly", true)
        request.addQueryArg("sort.field", "MostPopular")
        request.addQueryArg("sort.direction", "desc")

        requestQueue!!.add(request)

        try {
            // Blocks the calling thread for at most five seconds; a null body returns with no rows
            // added.
            val findPage = future.get(5, TimeUnit.SECONDS) ?: return

            // A missing products object or item list adds no rows, and an unknown platformId
            // yields an empty platform name.
            findPage.products?.items?.forEach { prod ->
                val platform = Platform.getPlatform(prod.platformId)

                // Values follow the suggestion cursor's column order
                cursor.newRow()
                    .add(0)
                    .add(null)
                    .add(prod.title)
                    .add(platform?.name ?: "")
                    .add(keyword)
                    .add(prod.id)
                    .add(prod.id)
            }
        } catch (ex: InterruptedException) {
            // Each failure is logged and rethrown unchecked, so the lookup fails instead of
            // yielding an empty cursor.
            Log.e(LOG_TAG, "Fatal error (InterruptedException)")
            throw RuntimeException(ex)
        } catch (ex: ExecutionException) {
            Log.e(LOG_TAG, "Fatal error (ExecutionException)")
            throw RuntimeException(ex)
        } catch (ex: TimeoutException) {
            Log.e(LOG_TAG, "Fatal error (TimeoutException)")
            throw RuntimeException(ex)
        }
    }

    companion object {
        private val LOG_TAG = ProductSearchProvider::class.java.simpleName
        private var RESULTS_PER_FETCH = 10
    }
}
