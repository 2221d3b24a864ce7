/*
 * Hosts a product search screen in a collapsing activity. createFragment builds a
 * ProductSearchFragment from the launch intent's mode flags and query. Later search intents reset
 * that fragment's term, and view intents carrying a product URI are forwarded to
 * ProductDetailActivity. Item selections reaching the activity are passed on to the fragment in
 * R.id.content when it listens for them.
 */
package com.prilato.android.gamecenter.activity

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.ItemSelectionFragment
import com.prilato.android.gamecenter.fragment.ProductSearchFragment

class ProductSearchActivity : CollapsingAppCompatActivity(), ItemSelectionFragment.OnItemSelectedListener {
    companion object {
        const val EXTRA_SEARCH_MODE = "searchMode"

        /**
         * Bit flags combined with or: FLAG_SEARCH_ALL is 1 or 2, which is 3, and it is the default
         * mode when the intent carries none.
         */
        const val FLAG_SEARCH_GAMES = 1 shl 0
        const val FLAG_SEARCH_MOVIES = 1 shl 1
        const val FLAG_SEARCH_ALL = FLAG_SEARCH_GAMES or FLAG_SEARCH_MOVIES

        const val EXTRA_QUERY = SearchManager.QUERY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A view intent only redirects. The product id comes from the URI's last path segment, so
        // a path ending in /42 gives 42, or 0 when data or segment is absent. The activity then
        // finishes right after starting the detail screen.
        if (intent?.action == Intent.ACTION_VIEW) {
            val detailIntent = Intent(this, ProductDetailActivity::class.java)

            val productId = intent?.data?.lastPathSegment?.toLong() ?: 0L
            detailIntent.putExtra("productId", productId)
            startActivity(detailIntent)
            finish()
        }
    }


    override fun onItemSelected(fragment: ItemSelectionFragment, item: ItemSelectionFragment.Item, index: Int) {
        // Relays the selection to the content fragment, and does nothing when that fragment is
        // absent or is not a listener.
        val listener = supportFragmentManager.findFragmentById(R.id.content) as? ItemSelectionFragment.OnItemSelectedListener

        listener?.onItemSelected(fragment, item, index)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            when (intent.action) {
                Intent.ACTION_SEARCH -> {
                    val query = intent.getStringExtra(SearchManager.QUERY)

                    val fragment = supportFragmentManager.findFragmentById(R.id.content) as? ProductSearchFragment
                    fragment?.resetTerm(query)
                }
                // Unlike onCreate, the activity is not finished here, so the search screen stays
                // beneath the detail screen.
                Intent.ACTION_VIEW -> {
                    val detailIntent = Intent(this, ProductDetailActivity::class.java)

                    val productId = intent.data?.lastPathSegment?.toLong() ?: 0L
                    detailIntent.putExtra("productId", productId)
                    startActivity(detailIntent)
                }
            }
        }

        // Storing the new intent makes later reads of intent, such as in createFragment, see it
        // rather than the launch intent.
        setIntent(intent)
    }

    override fun createFragment(): ProductSearchFragment {
        val fragment = ProductSearchFragment()
        fragment.arguments = Bundle().apply {
            // Falls back to FLAG_SEARCH_ALL when the extra is missing; the query may be null.
            putInt("searchMode", intent?.getIntExtra(EXTRA_SEARCH_MODE, FLAG_SEARCH_ALL) ?: FLAG_SEARCH_ALL)
            putString("query", intent?.getStringExtra(EXTRA_QUERY))
        }
        return fragment
    }
}
