/*
 * Shows a paged grid of products of one type, narrowed to the platforms given in the arguments and
 * to one category, genre or tech-spec group picked from a side drawer. onCreate reads the
 * arguments, sets up productAdapter and hands it fetchRequestListener and productClickListener.
 * The adapter asks fetchRequestListener for each page; that listener builds a FindPage request
 * from the current filter ids and appends the results. Each selection callback clears the other
 * two ids, updates the title and restarts the adapter. The three ids are saved through Icepick and
 * the adapter's items under the "items" key, and both are restored in onCreate.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Category
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.response.productquery.FindPage
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.widget.FilterAdapter
import com.prilato.android.gamecenter.widget.GenericProductAdapter
import com.prilato.android.gamecenter.widget.OnDrawerOpenListener
import com.google.android.gms.analytics.HitBuilders

import icepick.Icepick
import icepick.State
import com.prilato.android.gamecenter.kext.notifyItemsChanged
import com.prilato.android.gamecenter.kext.visibleItemRange
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

class ProductListFragment : BaseFragment(), FilterAdapter.OnFilterSelectedListener, OnDrawerOpenListener {
    companion object {
        /**
         * Sort arguments sent only when no category is selected; each string goes through
         * addQueryArgs just like a category's own args.
         */
        private val DEFAULT_ARGS = arrayOf(
            "sort.direction=desc",
            "sort.field=mostpopular"
        )

        const val ARG_CATEGORY_ID = "categoryId"
        const val ARG_GENRE_ID = "genreId"
        const val ARG_PLATFORM_IDS = "platformIds"
        const val ARG_TECHSPEC_ID = "techSpecId"
        const val ARG_TYPE = "productType"
    }

    /**
     * Arguments for the used bestsellers list that the empty cart offers: console games in the
     * startup's most popular category that is not a rental one, so the rows offer buying.
     */
    object BestsellersArgsInit {
        fun save(): Bundle = bundle {
            put(ARG_TYPE, "ConsoleGame")
            // Takes the first ConsoleGame category whose args contain "sort.field=MostPopular"
            // (compared ignoring case) and that is not a rental category. If none matches, no
            // category id is put, so onCreate reads 0 and the request falls back to DEFAULT_ARGS.
            Config.startup.getCategories("ConsoleGame").firstOrNull { category ->
                category.args.any { it.equals("sort.field=MostPopular", true) } && !Category.isRentCategory(category.id)
            }?.let { category -> put(ARG_CATEGORY_ID, category.id) }
        }
    }

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var productList: RecyclerView
    private lateinit var filterList: RecyclerView

    private var emptyText: View? = null

    private var filterTitle: String? = null

    /**
     * Filter ids, where 0 means none is selected. The selection callbacks leave at most one of
     * them non-zero, but onCreate copies all three straight from the arguments.
     */
    @State @JvmField var selectedCategoryId: Int = 0
    @State @JvmField var selectedGenreId: Int = 0
    @State @JvmField var selectedTechSpecId: Int = 0

    /**
     * The listener is registered at construction, so drawer picks arrive at onCategorySelected,
     * onGenreSelected and onTechSpecSelected.
     */
    private val filterAdapter = FilterAdapter().apply {
        setFilterSelectedListener(this@ProductListFragment)
    }

    private val productAdapter = GenericProductAdapter()

    /**
     * A null or empty list means all platforms. One entry names that platform in the title and
     * analytics path, and more than one is shown as "my systems".
     */
    internal var platforms: List<Int>? = null
    internal var productType = ""

    /**
     * Builds the tracked path prefix/platform/selection/page with spaces removed. For example,
     * with productType "ConsoleGame", one platform whose shortName is "Ab C", a genre named "Role
     * Play" and page 2, it gives "/Games/AbC/RolePlay/2".
     */
    private fun getAnalyticsPath(pageNumber: Int): String {
        val sb = StringBuilder()
        sb.append("/$analyticsPrefix")

        val platforms = this.platforms
        // A null list counts as size 0.
        when (platforms?.size ?: 0) {
            0 -> sb.append("/All")
            1 -> sb.append("/${Config.startup.getPlatform(platforms!![0])?.shortName?.replace(" ", "")}")
            else -> sb.append("/MySystems")
        }

        sb.append("/${selectionDescription()?.replace(" ", "")}")
        sb.append("/$pageNumber")
        return sb.toString()
    }

    /**
     * Any product type other than the two listed gives an empty prefix.
     */
    private val analyticsPrefix: String
        get() {
            return when (productType) {
                "ConsoleGame" -> "Games"
                "Movie" -> "Movies"
                else -> ""
            }
        }

    /**
     * Shows the empty-text view whenever the adapter holds no items, re-checking after every
     * change, insertion or removal.
     */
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

        // emptyText is null until onCreateView runs, so before then this does nothing.
        fun toggleMessage() {
            emptyText?.let { v ->
                v.setVisible(productAdapter.itemCount == 0)
            }
        }
    }

    @StringRes
    private fun getGenericErrorMessage(): Int {
        return when (productType) {
            "ConsoleGame" -> R.string.error_loading_games
            "Movie" -> R.string.error_loading_movies
            else -> 0
        }
    }

    @StringRes
    private fun getTitleResId(): Int {
        return when (productType) {
            "ConsoleGame" -> R.string.games
            "Movie" -> R.string.movies
            else -> 0
        }
    }

    /**
     * Called by the adapter with a page index. Query args are added in this order: type, page
     * index, page size 25, one "platforms" entry per id, then either the category's args or
     * DEFAULT_ARGS, then either the genre name or the tech-spec group's args. On error the adapter
     * is ended and the server message is shown, falling back to the generic message for the
     * product type.
     */
    private val fetchRequestListener: (Int) -> Unit = { pageNumber ->
        val request = newRequest<FindPage>(
            session.token,
            "api/ProductQuery/FindPage",
            listener = { response ->
                with(productAdapter) {
                    val page = response!!
                    // A page of exactly 25 items asks for the next page, so page 0 with 25 items
                    // passes 1. A page of 24 items passes RecyclerView.NO_POSITION instead.
                    val items = page.products.items
                    // A full page means another page may follow
                    appendProducts(items, if (items.size == 25) pageNumber + 1 else RecyclerView.NO_POSITION)
                }
            },
            errorListener = { error ->
                productAdapter.end()
                showErrorMessage(error?.message ?: activity?.getString(getGenericErrorMessage()))
            }
        ).apply {
            addQueryArg("productType", productType)
            addQueryArg("pageIndex", pageNumber)
            addQueryArg("pageSize", 25)
            platforms?.forEach { id ->
                addQueryArg("platforms", id)
            }

            when {
                // A non-zero category id that Config.startup does not know adds neither category
                // args nor DEFAULT_ARGS.
                selectedCategoryId == 0 -> {
                    for (argString in DEFAULT_ARGS) {
                        addQueryArgs(argString)
                    }
                }
                else -> Config.startup.getCategory(selectedCategoryId)?.let { category ->
                    for (argString in category.args) {
                        addQueryArgs(argString)
                    }
                }
            }

            // Genre wins over tech spec. Both can be non-zero only when both come from the
            // arguments, and then the tech-spec args are skipped.
            if (selectedGenreId != 0) {
                Config.startup.getGenre(selectedGenreId)?.let { genre ->
                    addQueryArg("genreName", genre.name)
                }
            } else if (selectedTechSpecId != 0) {
                Config.startup.getSpecGroup(selectedTechSpecId)?.let { techSpecGroup ->
                    techSpecGroup.args?.let { args ->
                        for (argString in args) {
                            addQueryArgs(argString)
                        }
                    }
                }
            }
        }
        RequestManager.addRequest(request)
        trackView(getAnalyticsPath(pageNumber))
    }

    /**
     * Opens the detail screen for the tapped product and passes the whole list and a description
     * along. With no selection, the description falls back to filterTitle, the title last set by
     * updateTitle.
     */
    private val productClickListener: (ProductBasic, List<ProductBasic>) -> Unit = { product, products ->
        activity?.let { activity ->
            activity.startActivity(Intent(this.activity!!, ProductDetailActivity::class.java).apply {
                putExtra("productId", product.id)
                putExtra("other.type", 1)
                putExtra("other.desc", selectionDescription() ?: filterTitle)
                // Copied into an ArrayList so the whole list can travel as a Parcelable list extra.
                putParcelableArrayListExtra("other.items", ArrayList(products))
            })
        }
    }

    /**
     * Invalidating the options menu on open and close makes onPrepareOptionsMenu swap between the
     * show-filters and hide-filters groups.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerClosed(drawerView: View) {
            activity?.invalidateOptionsMenu()
        }

        // The activity is told only if it implements OnDrawerOpenListener.
        override fun onDrawerOpened(drawerView: View) {
            (activity as? OnDrawerOpenListener)?.onDrawerOpen()
            activity?.invalidateOptionsMenu()
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        }

        override fun onDrawerStateChanged(newState: Int) {
        }
    }

    /**
     * Errors without a message are passed to super but not shown.
     */
    override fun onCartError(error: APIError?, extras: Bundle) {
        super.onCartError(error, extras)

        if (null != error?.message) {
            showErrorMessage(error.message!!)
        }
    }

    /**
     * Rebinds only the rows currently on screen. The cast holds because the GridLayoutManager set
     * in onCreateView is a LinearLayoutManager subclass.
     */
    override fun onCartEvent(eventType: Int, extras: Bundle) {
        super.onCartEvent(eventType, extras)
        (productList.layoutManager as LinearLayoutManager).let { layoutManager ->
            productAdapter.notifyItemsChanged(layoutManager.visibleItemRange())
        }
    }

    /**
     * displayContext becomes 1 when no category is picked or the category is a rental one, and 0
     * otherwise. Restarting the adapter resets its paging for the new filter.
     */
    override fun onCategorySelected(categoryId: Int) {
        selectedCategoryId = categoryId
        selectedGenreId = 0
        selectedTechSpecId = 0
        updateTitle()
        productAdapter.displayContext = (
            if (categoryId == 0 || Category.isRentCategory(categoryId)) {
                1
            } else {
                0
            }
        )
        productAdapter.restart()
        drawerLayout.closeDrawer(filterList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Missing int arguments read as 0, so any filter that is not given means "none".
        arguments?.let { args ->
            platforms = args.getIntegerArrayList(ARG_PLATFORM_IDS)
            selectedCategoryId = args.getInt(ARG_CATEGORY_ID)
            selectedGenreId = args.getInt(ARG_GENRE_ID)
            selectedTechSpecId = args.getInt(ARG_TECHSPEC_ID)
        }

        // With no type argument, the list defaults to console games.
        productType = arguments?.getString(ARG_TYPE) ?: "ConsoleGame"

        productAdapter.apply {
            displayContext = (
                if (selectedCategoryId == 0 || Category.isRentCategory(selectedCategoryId)) {
                    1
                } else {
                    0
                }
            )
            restart()
            registerAdapterDataObserver(adapterDataObserver)
            fetchRequestListener = this@ProductListFragment.fetchRequestListener
            productClickListener = this@ProductListFragment.productClickListener
        }

        // Restoring runs after restart(), so the saved filter ids and items replace the fresh
        // adapter state. updateTitle then runs with the restored ids.
        if (savedInstanceState != null) {
            Icepick.restoreInstanceState(this, savedInstanceState)
            productAdapter.restoreState("items", savedInstanceState)
        }

        updateTitle()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_product_list, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container, no view is built and the lateinit views stay unset.
        if (null == container) return null

        val view = inflater.inflate(R.layout.fragment_product_list, container, false)

        drawerLayout = view.findViewById(R.id.drawer_layout)
        emptyText = view.findViewById(R.id.empty_text)
        filterList = view.findViewById(R.id.filter_list)
        productList = view.findViewById(R.id.recycler_view)

        with(filterAdapter) {
            // Navigation is reset with the current type and platforms each time the view is
            // created.
            resetNavigation(productType, platforms?.toIntArray())
            filterList.adapter = this
        }
        with(filterList) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }

        drawerLayout.apply {
            addDrawerListener(drawerListener)
            // Locked closed, the drawer cannot be swiped open. It opens only through the
            // show-filters menu item calling openDrawer.
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // Product cells (view type 0) take one span and every other view type fills the whole row.
        // For example, with 3 per row, three products sit side by side and other rows span all
        // three columns.
        val productsPerRow = resources.getInteger(R.integer.product_list_products_per_row)

        productList.apply {
            adapter = productAdapter
            layoutManager = GridLayoutManager(context, productsPerRow).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (productAdapter.getItemViewType(position)) {
                            0 -> 1
                            else -> productsPerRow
                        }
                    }
                }
            }
            setHasFixedSize(true)
        }

        // The observer fires only on changes, so the empty text is set once here for items that
        // already exist, such as restored ones.
        adapterDataObserver.toggleMessage()

        return view
    }

    /**
     * Pairs with the registration in onCreate. The drawer listener is tied to the view and is
     * removed in onDestroyView instead.
     */
    override fun onDestroy() {
        super.onDestroy()
        productAdapter.unregisterAdapterDataObserver(adapterDataObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        drawerLayout.removeDrawerListener(drawerListener)
    }

    /**
     * Closes the filter drawer when notified through OnDrawerOpenListener.
     */
    override fun onDrawerOpen() {
        drawerLayout.closeDrawer(filterList)
    }

    /**
     * Genre and tech-spec selections always use displayContext 1.
     */
    override fun onGenreSelected(genreId: Int) {
        selectedCategoryId = 0
        selectedGenreId = genreId
        selectedTechSpecId = 0
        updateTitle()
        productAdapter.displayContext = 1
        productAdapter.restart()
        drawerLayout.closeDrawer(filterList)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_hide_filters -> {
                drawerLayout.closeDrawer(filterList)
                return true
            }
            R.id.menu_show_filters -> {
                drawerLayout.openDrawer(filterList)
                return true
            }
            else -> return false
        }
    }

    /**
     * Sends the time spent on the list, measured as uptime minus startTime, as a timing hit under
     * "games" or "movies".
     */
    override fun onPause() {
        super.onPause()

        App.instance.tracker.send(HitBuilders.TimingBuilder()
            .setCategory(when (productType) {
                "ConsoleGame" -> "games"
                "Movie" -> "movies"
                else -> "???"
            })
            .setValue(SystemClock.uptimeMillis() - startTime)
            .setLabel("list")
            .setVariable("timeSpent")
            .build())
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // The menu can be prepared before onCreateView assigns drawerLayout, so the isInitialized
        // check keeps that case from throwing and treats the drawer as closed.
        val isOpened = ::drawerLayout.isInitialized && drawerLayout.isDrawerOpen(filterList)
        menu.setGroupVisible(R.id.menu_group_closed_drawer, !isOpened)
        menu.setGroupVisible(R.id.menu_group_opened_drawer, isOpened)
    }

    /**
     * As with cart errors, only errors that carry a message are shown.
     */
    override fun onQueueError(error: APIError?, extras: Bundle) {
        super.onQueueError(error, extras)

        if (null != error?.message) {
            showErrorMessage(error.message!!)
        }
    }

    /**
     * Queue events, like cart events, rebind only the visible rows.
     */
    override fun onQueueEvent(eventType: Int, extras: Bundle) {
        super.onQueueEvent(eventType, extras)
        (productList.layoutManager as LinearLayoutManager).let { layoutManager ->
            productAdapter.notifyItemsChanged(layoutManager.visibleItemRange())
        }
    }

    /**
     * The "items" key must match the one used by restoreState in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Icepick.saveInstanceState(this, outState)
        productAdapter.saveState("items", outState)
    }

    override fun onTechSpecSelected(id: Int) {
        selectedCategoryId = 0
        selectedGenreId = 0
        selectedTechSpecId = id
        updateTitle()
        productAdapter.displayContext = 1
        productAdapter.restart()
        drawerLayout.closeDrawer(filterList)
    }

    /**
     * Tech spec takes precedence over genre, and genre over category. An id unknown to
     * Config.startup yields null, just like no selection.
     */
    private fun selectionDescription(): String? {
        return when {
            selectedTechSpecId != 0 -> Config.startup.getSpecGroup(selectedTechSpecId)?.name
            selectedGenreId != 0 -> Config.startup.getGenre(selectedGenreId)?.name
            selectedCategoryId != 0 -> Config.startup.getCategory(selectedCategoryId)?.name
            else -> null
        }
    }

    /**
     * Title and subtitle depend on platform count. With no platforms, the selection (or the type's
     * title) is the title and there is no subtitle. With one platform, the platform name is the
     * title and the selection the subtitle. With several, "my systems" is the title and the
     * selection the subtitle.
     */
    private fun updateTitle() {
        val title: String?
        var subtitle: String?

        when {
            platforms == null || platforms!!.isEmpty() -> {
                title = selectionDescription() ?: getString(getTitleResId())
                subtitle = null
            }
            platforms!!.size == 1 -> {
                title = Config.startup.getPlatform(platforms!!.first())?.name
                subtitle = selectionDescription()
            }
            else -> {
                title = getString(R.string.my_systems)
                subtitle = selectionDescription()
            }
        }

        // Stored so productClickListener can describe the list when nothing is selected.
        filterTitle = title

        setTitle(title)
        setSubtitle(subtitle)
    }
}
