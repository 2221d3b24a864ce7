/*
 * Searches the retail API for games and movies as the user types, and shows the results in a grid.
 * Each keystroke restarts a one-second timer, and only when it expires is the adapter restarted.
 * The adapter invokes fetchRequestListener with a page index, and responses are appended only if
 * they still match the current term under searchLock. When the term is empty, the list shows up to
 * ten recent queries from the suggestions provider, under a header. The platform and ordering
 * dialogs update the filter state and restart the search, and the term, filters and adapter
 * contents survive recreation through the saved-state bundle.
 */
package com.prilato.android.gamecenter.fragment

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.provider.SearchRecentSuggestions
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.response.productquery.FindPage
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.provider.RecentProductsProvider
import com.prilato.android.gamecenter.widget.GenericProductAdapter
import com.prilato.android.gamecenter.widget.GenericProductAdapter.GenericItem
import com.prilato.android.gamecenter.widget.GenericProductAdapter.GenericViewHolder
import com.google.android.gms.analytics.HitBuilders

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.notifyItemsChanged
import com.prilato.android.gamecenter.kext.visibleItemRange

/**
 * Acts as the SearchView's text listener and as the listener for both selection dialogs, which it
 * tells apart by dialog tag.
 */
class ProductSearchFragment : BaseFragment(), SearchView.OnQueryTextListener, ItemSelectionFragment.OnItemSelectedListener {
    companion object {
        const val ARG_QUERY = "query"
        const val ARG_SEARCH_MODE = "searchMode"

        private val DIALOG_TAG_ORDERING = "ordering"
        private val DIALOG_TAG_PLATFORMS = "platforms"
        /**
         * Products use view type 0 (see the span lookup), so these two values mark the extra
         * recent-search rows.
         */
        private val ITEM_TYPE_RECENT_HEADER = 3
        private val ITEM_TYPE_RECENT_ITEM = 2
        private val LOG_TAG = ProductSearchFragment::class.java.simpleName
        /**
         * Caps recent rows, so the list holds at most ten items plus one header.
         */
        private val MAX_RECENT_ITEMS = 10
        private val PLATFORM_ALL = "all"
        private val PLATFORM_MINE = "mine"
        /**
         * Queried with a single null selection argument, so the provider returns its stored
         * queries without a filter term.
         */
        private val RECENT_ITEMS_URI = Uri.parse("content://${RecentProductsProvider.AUTHORITY}/search_suggest_query")
        /**
         * These three arrays are parallel and indexed by selectedOrder; for example, index 3 sends
         * sort.field Title with direction asc, so they must keep equal lengths.
         */
        private val ORDERING_OPTIONS = intArrayOf(R.string.popularity, R.string.release_date, R.string.user_rating, R.string.alphabetical)
        private val ORDERING_PARAMETERS = arrayOf("MostPopular", "ReleaseDate", "UserRating", "Title")
        private val ORDERING_DIRECTION = arrayOf("desc", "desc", "desc", "asc")
    }

    /**
     * Carries no data, so createFromParcel reads nothing and just builds a fresh header.
     */
    class RecentHeader : GenericItem(ITEM_TYPE_RECENT_HEADER) {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RecentHeader> {
                override fun newArray(size: Int): Array<RecentHeader?> = arrayOfNulls<RecentHeader>(size)
                override fun createFromParcel(source: Parcel): RecentHeader = RecentHeader()
            }
        }
    }

    class RecentHeaderViewHolder(itemView: View) : GenericViewHolder(itemView) {
        @BindView(layoutId = R.id.icon)
        var closeIcon: View? = null
            private set

        init {
            bindViews(itemView, this)
        }
    }

    /**
     * Only the query text is parcelled; the parcel constructor asserts non-null, so a null string
     * read back throws.
     */
    class RecentItem : GenericItem {
        val text: String

        constructor(text: String) : super(ITEM_TYPE_RECENT_ITEM) {
            this.text = text
        }

        private constructor(parcel: Parcel) : this(parcel.readString()!!)

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(text)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RecentItem> {
                override fun newArray(size: Int): Array<RecentItem?> = arrayOfNulls<RecentItem>(size)
                override fun createFromParcel(source: Parcel): RecentItem = RecentItem(source)
            }
        }
    }

    class RecentViewHolder(itemView: View) : GenericViewHolder(itemView) {
        @BindView(layoutId = R.id.text)
        var text: TextView? = null
            private set

        init {
            bindViews(itemView, this)
        }

        /**
         * Requires that bindViews found R.id.text in the inflated layout.
         */
        fun bind(item: RecentItem) {
            text!!.text = item.text
        }
    }

    /**
     * Adds the two recent-search row types and leaves every other view type to
     * GenericProductAdapter.
     */
    private inner class SearchAdapter : GenericProductAdapter() {
        override fun onBindViewHolder(holder: GenericViewHolder, position: Int) {
            when(holder) {
                is RecentViewHolder -> holder.bind(getItem(position) as RecentItem)
                else -> super.onBindViewHolder(holder, position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericViewHolder = when (viewType) {
            ITEM_TYPE_RECENT_HEADER -> {
                val holder = RecentHeaderViewHolder(parent.inflate(R.layout.template_recent_header))
                // Tapping the close icon wipes the stored history and removes all recent rows from
                // the list.
                holder.closeIcon!!.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        clearRecentItems()
                    }
                })
                holder
            }
            ITEM_TYPE_RECENT_ITEM -> {
                val holder = RecentViewHolder(parent.inflate(R.layout.template_recent_item))
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The position is read at click time, so it reflects the row's current
                        // place; the safe cast passes null to quickSearch when that row is not a
                        // RecentItem.
                        quickSearch((getItem(holder.adapterPosition) as? RecentItem)?.text)
                    }
                })
                holder
            }
            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    @BindView(layoutId = R.id.recycler_view)
    private var recyclerView: RecyclerView? = null

    @BindView(layoutId = R.id.list_empty)
    private var empty: TextView? = null

    private var searchTerm: String? = null
    private var searchView: SearchView? = null
    private val productAdapter = SearchAdapter()
    /**
     * Guards searchTerm comparisons between the timer callback and the response callback.
     */
    private val searchLock = Any()
    // Bit 1 selects games, bit 2 selects movies
    private var searchMode = 3
    /**
     * Holds PLATFORM_ALL, PLATFORM_MINE or a platform name from Config.startup.
     */
    private var selectedPlatform: String? = PLATFORM_ALL
    /**
     * Index into the ORDERING arrays; 0 is popularity.
     */
    private var selectedOrder = 0

    // Keep an eye on changes and update empty message appropriately

    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            toggleMessage()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            toggleMessage()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            toggleMessage()
        }

        // Counts recent rows too, so the empty text stays hidden while recent searches are listed.
        fun toggleMessage() {
            empty?.setVisible(productAdapter.itemCount == 0)
        }
    }

    // Use a timer to avoid spamming the server while typing into the search

    private val timer = object : CountDownTimer(1000, 1000) {
        override fun onFinish() {
            synchronized(searchLock) {
                // The term may have been cleared during the wait, in which case recent searches
                // are shown instead of results.
                if (!enoughToSearch(searchTerm)) {
                    initRecentTerms()
                } else {
                    productAdapter.restart()
                }
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // ignore
        }
    }

    // Show search results when the adapter requests them

    private val fetchRequestListener = { page: Int ->
        if (enoughToSearch(searchTerm)) {
            // Captured so the callback can tell whether its response still belongs to the current
            // term.
            val term = searchTerm
            val request = newRequest<FindPage>(session.token, "api/ProductQuery/FindPage", { response ->
                synchronized(searchLock) {
                    // Drops stale pages; a response for "zel" arriving after the user typed "zeld"
                    // is logged and ignored.
                    if (term != searchTerm) {
                        Log.w(LOG_TAG, "Ignoring incoming page '$term'; no longer valid (now: '$searchTerm')")
                    } else {
                        val items = response!!.products.items
                        // A full page of 25 means more may follow, so the next index is page + 1;
                        // page 1 returning 12 items passes -1 instead.
                        productAdapter.appendProducts(items, if (items.size == 25) (page + 1) else -1)
                        if (enoughToSearch(term)) {
                            // Set only after a matching response, so the "didn't match" text
                            // appears only if the list ends up empty.
                            empty!!.setText(R.string.search_didnt_match)
                        }
                    }
                }
            }, { error ->
                productAdapter.end()
                showErrorMessage(error?.message ?: getString(R.string.error_searching))
            })
            request.addQueryArg("search.keywords", term)
            request.addQueryArg("pageIndex", page)
            request.addQueryArg("pageSize", 25)
            request.addQueryArg("search.titleonly", false)
            // An out-of-range selectedOrder simply sends no sort arguments.
            if (ORDERING_PARAMETERS.size > selectedOrder && selectedOrder >= 0) {
                request.addQueryArg("sort.field", ORDERING_PARAMETERS[selectedOrder])
                request.addQueryArg("sort.direction", ORDERING_DIRECTION[selectedOrder])
            }
            // With all platforms, a product type is added only when exactly one mode bit is set:
            // mode 1 gives ConsoleGame, mode 2 gives Movie, and mode 3 sends no type.
            if (PLATFORM_ALL == selectedPlatform) {
                if (searchMode and 3 != 3) {
                    if (searchMode and 1 == 1) {
                        request.addQueryArg("productType", "ConsoleGame")
                    }
                    if (searchMode and 2 != 0) {
                        request.addQueryArg("productType", "Movie")
                    }
                }
            } else if (PLATFORM_MINE == selectedPlatform) {
                // "Mine" adds a productType argument for each enabled bit, plus only those session
                // platforms whose kind matches an enabled bit; unauthenticated sessions get no
                // filter at all.
                if (session.isAuthenticated) {
                    if (searchMode and 1 != 0) {
                        request.addQueryArg("productType", "ConsoleGame")
                    }
                    if (searchMode and 2 != 0) {
                        request.addQueryArg("productType", "Movie")
                    }
                    for (myPlatformId in session.platforms.filter {
                        // Session platform ids are strings; an id unknown to Platform yields null
                        // and is filtered out.
                        val platform = Platform.getPlatform(it.toInt())
                        if ((platform?.isGame == true) && (searchMode and 1 != 0)) {
                            true
                        } else if ((platform?.isMovie == true) && (searchMode and 2 != 0)) {
                            true
                        } else {
                            false
                        }
                    }) {
                        request.addQueryArg("platforms", myPlatformId.toInt())
                    }
                }
            } else if (selectedPlatform != null) {
                // Looks the name up in the game list first, then in the movie list; an unknown
                // name adds no filter.
                val platform = Config.startup.games.platforms.firstOrNull { it.name == selectedPlatform }
                        ?: Config.startup.movies.platforms.firstOrNull { it.name == selectedPlatform }
                if (platform != null) {
                    request.addQueryArg("productType", if (platform.isMovie) "Movie" else "ConsoleGame")
                    request.addQueryArg("platforms", platform.id)
                }
            }
            RequestManager.addRequest(request)
            // Tracks the current searchTerm, which is the same as term at this point because both
            // are read in the same call.
            trackView("/Search/$searchTerm")
        }
    }

    // Handle event from the adapter that the user wants to see a product's details

    private val productClickListener = { product: ProductBasic, otherProducts: List<ProductBasic> ->
        searchView?.clearFocus()
        with (suggestions) {
            this?.saveRecentQuery(product.title, null)
        }
        with (activity) {
            if (this != null) {
                startActivity(Intent(this, ProductDetailActivity::class.java).apply {
                    putExtra("productId", product.id)
                    putExtra("other.type", 0)
                    putExtra("other.desc", searchTerm)
                    putParcelableArrayListExtra("other.items", ArrayList(otherProducts))
                })
            }
        }
        Unit
    }

    private fun clearRecentItems() {
        with (suggestions) {
            this?.clearHistory()
        }
        productAdapter.removeItemsOfType(setOf(ITEM_TYPE_RECENT_HEADER, ITEM_TYPE_RECENT_ITEM))
    }

    /**
     * Null counts as length 0, so any term of one or more characters is searchable.
     */
    private fun enoughToSearch(s: String?) = (s?.length ?: 0) >= 1

    /**
     * Builds a new SearchRecentSuggestions on each access and yields null while the fragment has
     * no activity.
     */
    private val suggestions: SearchRecentSuggestions?
        get() = with (activity) {
            if (this != null) SearchRecentSuggestions(this, RecentProductsProvider.AUTHORITY, RecentProductsProvider.MODE) else null
        }

    /**
     * Clears the adapter, then reads stored queries in provider order, stopping at ten. With 15
     * stored queries this yields 10 items plus the header, or 11 rows; with none, nothing is
     * appended.
     */
    private fun initRecentTerms() {
        productAdapter.restart(false)
        val items = ArrayList<GenericItem>(MAX_RECENT_ITEMS + 1)
        with (activity) {
            if (this != null) {
                val contentResolver = contentResolver
                if (contentResolver != null) {
                    val cursor = contentResolver.query(RECENT_ITEMS_URI, null, null, arrayOf<String?>(null), null)
                    cursor?.use {
                        while (it.moveToNext()) {
                            items.add(RecentItem(it.getString(SearchRecentSuggestions.QUERIES_PROJECTION_DISPLAY1_INDEX)))
                            if (items.size >= MAX_RECENT_ITEMS) {
                                break
                            }
                        }
                    }
                }
            }
        }
        if (!items.isEmpty()) {
            // The header is inserted at index 0 only when at least one query exists, and -1 tells
            // the adapter there is no further page.
            items.add(0, RecentHeader())
            productAdapter.append(items, -1)
        }
    }

    /**
     * searchTerm is set before setQuery, so the resulting onQueryTextChange sees no change and
     * does not restart the timer. The search then restarts immediately.
     */
    private fun quickSearch(term: String?) {
        searchTerm = term
        searchView?.isIconified = false
        searchView?.setQuery(term, false)
        productAdapter.restart()
    }

    private fun showOrderingSelectionDialog() {
        val items = ArrayList<ItemSelectionFragment.Item>(ORDERING_OPTIONS.size)
        var i = 0
        for (description in ORDERING_OPTIONS) {
            // Each item's value is its index, so the dialog's returned index maps straight to
            // selectedOrder.
            items.add(ItemSelectionFragment.Item(getString(description), i++))
        }
        ItemSelectionFragment().apply {
            arguments = bundle {
                put("ARG_TITLE", this@ProductSearchFragment.getString(R.string.ordering))
                put("ARG_TAG", DIALOG_TAG_ORDERING)
                put("ARG_ITEMS", ArrayList(items))
                put("ARG_SELECTED_INDEX", selectedOrder)
            }
        }.show(fragmentManager!!, "orderPicker")
    }

    /**
     * Lists "all" first, then "mine" only for signed-in users who have platforms, then the
     * selectable platforms for each enabled mode; a null selectable counts as selectable.
     */
    private fun showPlatformSelectionDialog() {
        val items = ArrayList<ItemSelectionFragment.Item>()
        items.add(ItemSelectionFragment.Item(getString(R.string.all_systems), stringValue = PLATFORM_ALL))
        if (session.isAuthenticated && !session.platforms.isEmpty()) {
            items.add(ItemSelectionFragment.Item(getString(R.string.my_systems), stringValue = PLATFORM_MINE))
        }
        if (searchMode and 1 != 0) {
            for (gamePlatform in Config.startup.games.platforms.filter { it.selectable != false }) {
                items.add(ItemSelectionFragment.Item(gamePlatform.name, stringValue = gamePlatform.name))
            }
        }
        if (searchMode and 2 != 0) {
            for (moviePlatform in Config.startup.movies.platforms.filter { it.selectable != false }) {
                items.add(ItemSelectionFragment.Item(moviePlatform.name, stringValue = moviePlatform.name))
            }
        }
        // This is -1 when selectedPlatform is not in the list, for example "mine" after the user's
        // platforms disappear.
        val currentIndex = items.indexOfFirst { it.stringValue == selectedPlatform }
        ItemSelectionFragment().apply {
            arguments = bundle {
                put("ARG_TITLE", this@ProductSearchFragment.getString(R.string.select_platform))
                put("ARG_TAG", DIALOG_TAG_PLATFORMS)
                put("ARG_ITEMS", ArrayList(items))
                put("ARG_SELECTED_INDEX", currentIndex)
            }
        }.show(fragmentManager!!, "platformPicker")
    }

    override fun onCartEvent(eventType: Int, extras: Bundle) {
        super.onCartEvent(eventType, extras)
        // The cast holds because GridLayoutManager extends LinearLayoutManager; only the visible
        // rows are refreshed.
        val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        productAdapter.notifyItemsChanged(layoutManager.visibleItemRange())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            searchTerm = arguments.getString(ARG_QUERY)
            searchMode = arguments.getInt(ARG_SEARCH_MODE, 3)
        }
        // When no argument supplies a term, the term of a search intent is used and also saved as
        // a recent query.
        if (searchTerm == null) {
            val intent = activity?.intent
            if (intent != null) {
                when (intent.action) {
                    Intent.ACTION_SEARCH -> {
                        searchTerm = intent.getStringExtra(SearchManager.QUERY)
                        with(suggestions) {
                            this?.saveRecentQuery(searchTerm, null)
                        }
                    }
                }
            }
        }
        productAdapter.displayContext = 1
        productAdapter.fetchRequestListener = fetchRequestListener
        productAdapter.productClickListener = productClickListener
        productAdapter.registerAdapterDataObserver(adapterDataObserver)
        // With no usable term, recent searches fill the list right away.
        if (!enoughToSearch(searchTerm)) {
            initRecentTerms()
        }
        setHasOptionsMenu(true)
        // Saved state is applied last, so it overrides the arguments and the intent.
        if (savedInstanceState != null) {
            searchTerm = savedInstanceState.getString("searchTerm")
            productAdapter.restoreState("games", savedInstanceState)
            selectedOrder = savedInstanceState.getInt("selectedOrder")
            selectedPlatform = savedInstanceState.getString("selectedPlatform")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_product_search, menu)
        val actionItem = menu.findItem(R.id.menu_search_widget)
        // setQuery runs before the listener is attached, so restoring the text does not trigger
        // onQueryTextChange.
        searchView = actionItem.actionView as SearchView
        if (searchView != null) {
            (searchView as SearchView).setIconifiedByDefault(false)
            (searchView as SearchView).setQuery(searchTerm, false)
            (searchView as SearchView).setOnQueryTextListener(this)
            (searchView as SearchView).requestFocus()
            (searchView as SearchView).setQueryHint(getString(R.string.search_for_games_or_movies))
        }
        // Asks for the keyboard to be shown, since the search field takes focus.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is created and the bound views stay null.
        if (container == null) {
            return null
        }
        val view = container.inflate(R.layout.fragment_product_search)
        bindViews(view, this)
        val numberOfColumns = resources.getInteger(R.integer.product_list_products_per_row)
        val rv = recyclerView!!
        rv.adapter = productAdapter
        rv.layoutManager = GridLayoutManager(rv.context, numberOfColumns).apply {
            this.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position : Int) : Int {
                    // Products share a row; every other item takes the full width
                    return if (productAdapter.getItemViewType(position) == 0) 1 else numberOfColumns
                }
            }
        }
        rv.setHasFixedSize(true)
        // The observer reacts only to later changes, so the initial visibility is set here.
        adapterDataObserver.toggleMessage()
        // On a fresh start with a term, the search runs at once by calling onFinish directly; on
        // recreation the restored adapter state is used instead.
        if (savedInstanceState == null && (searchTerm?.length ?: 0) > 0) {
            timer.onFinish()
        }
        return view
    }

    override fun onDestroy() {
        // Matches the registration made in onCreate.
        productAdapter.unregisterAdapterDataObserver(adapterDataObserver)
        super.onDestroy()
    }

    override fun onItemSelected(fragment: ItemSelectionFragment, item: ItemSelectionFragment.Item, index: Int) {
        when (fragment.dialogTag) {
            DIALOG_TAG_ORDERING -> selectedOrder = index
            DIALOG_TAG_PLATFORMS -> selectedPlatform = item.stringValue
        }
        // Without a term there is nothing to re-search, and the recent list stays as it is.
        if (!(searchTerm.isNullOrEmpty())) {
            productAdapter.restart()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_select_platform -> {
                showPlatformSelectionDialog()
                true
            }
            R.id.menu_sort_by -> {
                showOrderingSelectionDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Sends the time spent in search. Mode 3 has bit 2 set, so it reports "movies".
        App.instance.tracker.send(HitBuilders.TimingBuilder()
            .setCategory(if (searchMode and 2 != 0) "movies" else if (searchMode and 1 != 0) "games" else "???")
            .setValue(SystemClock.uptimeMillis() - startTime)
            .setLabel("search")
            .setVariable("timeSpent")
            .build())
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Repeated calls with the same text, such as the echo from quickSearch, are ignored.
        if (searchTerm != newText) {
            searchTerm = newText
            if (!enoughToSearch(newText)) {
                // Too short to search: shows the prompt and the recent queries without waiting for
                // the timer.
                empty!!.setText(R.string.enter_term_to_search)
                initRecentTerms()
            } else {
                // Restarting the timer delays the search until the user has paused typing for a
                // full second.
                timer.cancel()
                timer.start()
                productAdapter.toggleSpinner(false)
                empty!!.text = null
            }
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        with (suggestions) {
            this?.saveRecentQuery(query, null)
        }
        with (activity) {
            if (this != null) {
                hideSoftKeyboard()
            }
        }
        // Returning false lets SearchView carry on with its default submit handling after the
        // query is saved and the keyboard hidden.
        return false
    }

    override fun onQueueEvent(eventType: Int, extras: Bundle) {
        super.onQueueEvent(eventType, extras)
        val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        // Queue changes refresh the visible rows, the same way cart changes do.
        productAdapter.notifyItemsChanged(layoutManager.visibleItemRange())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The "games" key must match the one used by restoreState in onCreate.
        productAdapter.saveState("games", outState)
        outState.put("searchTerm", searchTerm)
        outState.put("selectedOrder", selectedOrder)
        outState.put("selectedPlatform", selectedPlatform)
    }

    fun resetTerm(newSearchTerm: String) {
        // Recent rows are removed even when the term is unchanged.
        productAdapter.removeItemsOfType(setOf(ITEM_TYPE_RECENT_HEADER, ITEM_TYPE_RECENT_ITEM))
        if (searchTerm != newSearchTerm) {
            val view = searchView
            if (view != null) {
                // Submitting through the view routes the new text through onQueryTextChange and
                // onQueryTextSubmit; without a search view, nothing else changes.
                view.setQuery(newSearchTerm, true)
                with (suggestions) {
                    this?.saveRecentQuery(searchTerm, null)
                }
            }
        }
    }
}
