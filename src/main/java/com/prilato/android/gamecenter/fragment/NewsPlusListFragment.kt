/*
 * Shows a paged, vertically scrolling feed of news articles, videos and screenshots, with the
 * filter set by the display-mode argument and by stored fetch flags. fetchPage requests one page.
 * Its response fills productMap with related products and passes the content items to
 * VerticalAdapter.append, which groups nearby screenshots of one product into horizontally
 * swipeable stacks and ends the list with a spinner row; binding that spinner requests the next
 * page. Media holders read productMap, FollowManager and QManager to draw each product bar, follow
 * button, queue button and share intent. Scroll events play the most visible video when autoplay
 * is enabled. The adapter rows, productMap and mute flag are saved to the instance-state bundle
 * and restored from it.
 */
package com.prilato.android.gamecenter.fragment

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.activity.ImageViewerActivity
import com.prilato.android.gamecenter.activity.NewsDetailActivity
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.activity.SignInActivity
import com.prilato.android.gamecenter.activity.VideoPlayerActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.MediaSource
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.api.retail.`object`.ProductContentMediaItem
import com.prilato.android.gamecenter.api.retail.`object`.ProductLite
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.isOnWifi
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.loadAnimation
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.VideoPlayerView
import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.snackbar.Snackbar
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

class NewsPlusListFragment : BaseFragment() {
    //region Constants
    companion object {
        private val LOG_TAG = NewsPlusListFragment::class.java.simpleName

        //region Arguments
        const val ARG_DISPLAY_MODE = "displayMode"
        //endregion
        //region Display Modes
        const val DISPLAY_MODE_ALL = 0

        /**
         * Following mode sets onlyFollowedProducts on the request and reads fetch-flag bits 8, 16
         * and 32 instead of 1, 2 and 4. It also hides follow buttons and limits the product popup
         * to followed products.
         */
        const val DISPLAY_MODE_FOLLOWING = 1
        //endregion
        //region Item Types
        private const val ITEM_HEADER = 0

        /**
         * View types returned by getItemViewType. onCreateViewHolder maps each one to a single
         * holder class and throws on any other value. The spinner row sits at the end of the list,
         * and binding it calls fetchPage.
         */
        private const val ITEM_SPINNER = 1

        /**
         * A screenshot row that was not grouped; append uses it only when fewer than SLIDESHOW_MIN
         * screenshots were collected for a group.
         */
        private const val ITEM_IMAGE = 2

        /**
         * A ScreenshotStack row, shown by ImageStackHolder as a horizontal pager backed by its own
         * StackAdapter.
         */
        private const val ITEM_STACK = 3

        private const val ITEM_VIDEO = 4

        private const val ITEM_ARTICLE = 5
        //endregion
        //region Image Allowances
        private const val SLIDESHOW_MIN = 1

        /**
         * append closes the current group when it already holds this many screenshots, so a
         * 30-screenshot burst of one product becomes a 25-item stack followed by a 5-item stack.
         */
        private const val SLIDESHOW_MAX = 25
        //endregion
        //region etc
        private const val VIDEO_CACHE_SIZE = 3

        /**
         * Sent as the pageSize query argument on every feed request.
         */
        private const val PAGE_SIZE = 25

        /**
         * In onScrolled, autoplay is re-evaluated only when the vertical step is under 50 px, so
         * fast flings skip the work. The idle-state callback still runs autoplay once scrolling
         * stops.
         */
        private const val SMOOTH_SCROLL_THRESHOLD = 50

        /**
         * Start offset for the title and duration fade-outs after a video reports ready, so both
         * stay readable for three seconds before they hide.
         */
        private const val OVERLAY_FADE_DELAY_MS = 3000L
        //endregion
    }
    //endregion
    //region Fields
    private var boxArtWidthInPixels = 0

    /**
     * Built in onCreate from a pattern string resource and the default locale; it must not be used
     * before onCreate runs.
     */
    private lateinit var dateFormatter: DateFormat

    /**
     * Shown by the data observer when only the header row remains; also used as the anchor view
     * for the queue Snackbar.
     */
    private var emptyView: View? = null

    /**
     * Set to the full display width in onCreateView and passed to each getSourceUrlFromDefinition
     * call to pick an image resolution.
     */
    private var featureImageWidthInPixels = 0

    /**
     * Uptime of the latest reload (or of the first fetch). Responses whose request time is earlier
     * than this value are ignored.
     */
    private var lastReload: Long = 0

    /**
     * Blocks a second non-reload fetch while one is in flight. It is cleared on error, and on
     * success only when the response is accepted.
     */
    private var loading = false

    private var recyclerView: RecyclerView? = null

    private var refreshSwiper: SwipeRefreshLayout? = null
    //endregion
    //region Initialized Fields
    private val displayMode by lazy { arguments?.getInt(ARG_DISPLAY_MODE, DISPLAY_MODE_ALL) ?: DISPLAY_MODE_ALL }

    /**
     * Prefix of the view path sent by fetchPage, for example "/NewsPlus/All/2" when page 2 of the
     * all-games feed is requested.
     */
    private val analyticsPrefix by lazy {
        when (displayMode) {
            DISPLAY_MODE_ALL -> "/NewsPlus/All"

            DISPLAY_MODE_FOLLOWING -> "/NewsPlus/Following"

            else -> "/NewsPlus/?"
        }
    }

    /**
     * One flag shared by every video holder. Any mute button toggles it, it is saved in instance
     * state, and it starts true so playback begins silent.
     */
    var isVideoMuted: Boolean = true

    /**
     * A single manager shared by every VideoPlayerView this fragment creates; it is released in
     * onDestroyView.
     */
    private val mediaManager = VideoPlayerView.createManager(VIDEO_CACHE_SIZE)

    /**
     * Cache of product id to ProductLite, filled from each page's relatedProducts. Holders read
     * titles, box art, release dates and queue state from it. It is saved as parallel key and
     * value arrays in onSaveInstanceState.
     */
    private val productMap = HashMap<Long, ProductLite>()

    /**
     * The adapter belongs to the fragment rather than the view, so its rows survive view
     * recreation and are reattached in onCreateView.
     */
    private val adapter = VerticalAdapter()

    /**
     * Scratch rectangles reused by autoplay on every scroll callback, so no Rect is allocated per
     * event.
     */
    private val rvRect = Rect()

    private val itemRect = Rect()

    /**
     * Evaluated once, on first use, from the activity's Wi-Fi state; later network changes do not
     * affect it. With no activity it is false.
     */
    private val isAutoplayEnabled: Boolean by lazy { activity?.isOnWifi ?: false }
    //endregion
    //region Event Listeners
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        // Only insertions and removals update the empty view; change notifications and
        // notifyDataSetChanged do not reach these two callbacks.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateVisibility()

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateVisibility()

        // Only the header is left when the feed is empty
        fun updateVisibility() {
            // init always puts the header at index 0, so a count below 2 means no content rows and
            // no spinner. emptyView is assigned before this observer is registered in
            // onCreateView, and the observer is unregistered in onDestroyView.
            emptyView!!.isVisible = adapter.itemCount < 2
        }
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it fires only while views
     * exist.
     */
    private val prefChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        Log.v(LOG_TAG, "Preference change: $key")
        // A change to the fetch flags reloads from page 1 and shows the refresh indicator until
        // the response or an error clears it.
        if (key == "session.newsPlusFetchFlags") {
            refreshSwiper!!.isRefreshing = true
            fetchPage(true)
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving follow events
     * while the view is torn down and recreated.
     */
    private val followManagerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing event type defaults to -1, which matches no branch, so such broadcasts are
            // ignored.
            when (intent.getIntExtra("com.prilato.krieger.follow.eventType", -1)) {
                1 -> adapter.notifyDataSetChanged()

                // Redraws only the rows whose related products include the id; a missing id extra
                // becomes 0.
                2, 3 -> adapter.updateBadges(intent.getLongExtra("com.prilato.krieger.follow.productId", 0L))

                // The error message comes from the parcelled APIError or from a fallback string;
                // all rows are then redrawn so follow badges are shown again from FollowManager.
                4 -> {
                    val error: APIError? = intent.getParcelableExtra("com.prilato.krieger.follow.error")
                    showErrorMessage(error?.message ?: activity?.getString(R.string.error_updating_follow_status))
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Drives autoplay from list scrolling; it is added in onCreateView and removed in
     * onDestroyView.
     */
    private val rvScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Re-evaluates once scrolling settles, which covers flings that onScrolled skipped.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                autoplay()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (abs(dy) < SMOOTH_SCROLL_THRESHOLD)
                autoplay()
        }
    }
    //endregion
    //region Extensions
    private val ProductContentMediaItem.ContentMediaItem.selectedProductId: Long?
        get() = relatedProductIds.getOrNull(selectedProductIndex) ?: relatedProductIds.lastOrNull()

    /**
     * bindMedia checks this only after the out-now test, so a future release date with a year
     * above 3000 shows the coming-soon text instead of a formatted date.
     */
    private fun DateTime.isComingSoon() = year > 3000

    // Screenshots of the same product posted within 15 minutes of each other are stacked
    private fun ProductContentMediaItem.ScreenshotItem.stacksWith(other: ProductContentMediaItem.ScreenshotItem): Boolean {
        // Two screenshots whose selected product ids are both null count as the same product here.
        if (other.selectedProductId == selectedProductId) {
            // A missing posted date counts as 0 ms, so a dated screenshot and an undated one never
            // stack unless the dated one is within 15 minutes of the epoch.
            val timeDiff = abs((other.postedDate?.millis ?: 0L) - (postedDate?.millis ?: 0L))
            // Example: 899,999 ms apart stacks, while exactly 900,000 ms apart does not.
            if (timeDiff < 900000L)
                return true
        }

        return false
    }

    private fun DateTime.timeElapsedSince(timeMillis: Long = System.currentTimeMillis()): String? {
        // A posted time in the future gives a negative value, which falls into the first range and
        // shows just-now.
        val elapsed = timeMillis - millis
        // Ranges are half-open. Example: 7,200,000 ms falls in the hour range and becomes 2 hours.
        // 45 days falls in the 30-to-364-day range and is shown as 45 / 7 = 6 weeks. From 364 days
        // on, the absolute date is formatted. Each localized branch returns null when the fragment
        // has no activity.
        return when (elapsed) {
            in Long.MIN_VALUE until 60000L -> activity?.getString(R.string.just_now)

            in 60000L until 3600000L -> activity?.resources?.let {
                // Integer division truncates, so 119 seconds gives 1 minute.
                val minutes = elapsed / 60000L
                it.getQuantityString(R.plurals.x_minutes_ago_f, minutes.toInt(), minutes)
            }

            in 3600000L until 86400000L -> activity?.resources?.let {
                val hours = elapsed / 3600000L
                it.getQuantityString(R.plurals.x_hours_ago_f, hours.toInt(), hours)
            }

            in 86400000L until 2592000000L -> activity?.resources?.let {
                val days = elapsed / 86400000L
                it.getQuantityString(R.plurals.x_days_ago_f, days.toInt(), days)
            }

            in 2592000000L until 31449600000L -> activity?.resources?.let {
                val weeks = elapsed / 604800000L
                it.getQuantityString(R.plurals.x_weeks_ago_f, weeks.toInt(), weeks)
            }

            else -> dateFormatter.format(millis)
        }
    }
    //endregion
    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dateFormatter = SimpleDateFormat(getString(R.string.newsplus_release_date_sdf), Locale.getDefault())
        if (savedInstanceState != null) {
            // Restoring here sets loaded and page from the bundle, so the init call below is
            // skipped and the saved rows are kept.
            adapter.restore("items", savedInstanceState)
            isVideoMuted = savedInstanceState.getBoolean("isVideoMuted")
            // Keys and values were written as parallel arrays in onSaveInstanceState; a length
            // mismatch aborts the restore with an exception instead of pairing the wrong products.
            val keys = savedInstanceState.getLongArray("productKeys")!!
            val values = savedInstanceState.getParcelableArrayList<ProductLite>("productValues")!!
            if (keys.size != values.size)
                throw RuntimeException("Key/value length mismatch")

            for ((index, key) in keys.withIndex())
                productMap[key] = values[index]
        }

        //region Receivers
        activity?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(followManagerReceiver, IntentFilter("com.prilato.krieger.followManager"))
        }
        //endregion
        if (session.isAuthenticated && FollowManager.lastSyncMillis + AlarmManager.INTERVAL_HOUR < System.currentTimeMillis())
            // Only signed-in sessions whose last follow sync is more than an hour old trigger a
            // refresh.
            FollowManager.refresh()

        if (!adapter.loaded)
            // init adds only the header and the spinner row; the first page is requested when the
            // RecyclerView binds that spinner.
            adapter.init()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        if (container == null)
            // With no container there is nothing to attach to, so no view is created and none of
            // the view fields are assigned.
            return null

        val layout = inflater.inflate(R.layout.fragment_news_plus_list, container, false)
        emptyView = layout.findViewById(R.id.list_empty)
        recyclerView = layout.findViewById(R.id.recycler_view)
        refreshSwiper = layout.findViewById(R.id.swipe_refresh)

        // The adapter may already hold rows from a previous view or from restored state; attaching
        // it shows them at once.
        recyclerView!!.adapter = adapter
        recyclerView!!.layoutManager = LinearLayoutManager(container.context, LinearLayoutManager.VERTICAL, false)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.addOnScrollListener(rvScrollListener)
        refreshSwiper!!.setOnRefreshListener {
            // A pull-to-refresh always reloads from page 1, bypassing the end-of-feed and loading
            // checks in fetchPage.
            fetchPage(true)
        }

        val metrics = DisplayMetrics()
        // The full display width is used as the target width for feature images and video
        // previews.
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        featureImageWidthInPixels = metrics.widthPixels

        boxArtWidthInPixels =
            resources.getDimensionPixelSize(R.dimen.newsplus_boxart_width)

        // The observer and preference listener are paired with the view lifetime and are removed
        // in onDestroyView.
        adapter.registerAdapterDataObserver(adapterDataObserver)
        sharedPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener)
        return layout
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(followManagerReceiver) }
        super.onDestroy()
    }

    override fun onDestroyView() {
        adapter.unregisterAdapterDataObserver(adapterDataObserver)
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener)
        // Releases the shared video manager together with the players in the views being
        // destroyed.
        mediaManager.release()
        recyclerView!!.removeOnScrollListener(rvScrollListener)
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        if (isAutoplayEnabled)
            // Stops visible players only when autoplay could have started them.
            pauseAll()

        // Reports time spent on the list as uptime since startTime, labelled "list" in the news
        // category.
        App.instance.tracker.send(HitBuilders.TimingBuilder()
            .setCategory("news")
            .setValue(SystemClock.uptimeMillis() - startTime)
            .setLabel("list")
            .setVariable("timeSpent")
            .build())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Rows, product cache and mute flag are stored under the keys that onCreate reads back.
        adapter.save("items", outState)
        outState.putLongArray("productKeys", productMap.keys.toLongArray())
        outState.putParcelableArrayList("productValues", ArrayList(productMap.values))
        outState.putBoolean("isVideoMuted", isVideoMuted)
    }
    //endregion
    //region Events
    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)

        // Only a change of account reloads the feed; other session changes leave the rows
        // untouched.
        if (newSession.accountId != oldSession.accountId) {
            refreshSwiper!!.isRefreshing = true
            fetchPage(true)
        }
    }

    override fun onQueueError(error: APIError?, extras: Bundle) {
        super.onQueueError(error, extras)
        // Errors with code 204 or 214 are passed to the base class but get no message here; all
        // others show the error's message or a fallback string.
        if (error?.code != 204 && error?.code != 214)
            showErrorMessage(error?.message ?: activity?.getString(R.string.error_updating_queue))
    }

    override fun onQueueEvent(eventType: Int, extras: Bundle) {
        super.onQueueEvent(eventType, extras)
        // Only queue event type 2 is handled here; others go to the base class only.
        if (eventType != 2)
            return

        val productId = extras.getLong("com.prilato.krieger.queue.productId", 0L)
        // A Snackbar appears only when more than one item is queued. Badges for the product are
        // redrawn now and again when the Snackbar is dismissed.
        if (QManager.countInQ > 1) {
            Snackbar.make(emptyView!!, R.string.added_to_q, Snackbar.LENGTH_LONG)
                .addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        adapter.updateBadges(productId)
                    }
                })
                .show()
        }

        adapter.updateBadges(productId)
    }
    //endregion
    //region Logic
    override fun setsTitle(): Boolean = false
    //endregion
    //region Private Behavior
    @Synchronized
    private fun fetchPage(reload: Boolean = false) {
        // A reload always proceeds. A normal fetch is skipped when the feed has ended or failed
        // (page -1) or a fetch is already in flight.
        if (!reload && (adapter.page == -1 || loading))
            return

        loading = true
        // Marks the cut-off used by the response handler; any response requested before this
        // instant is discarded.
        if (reload || lastReload == 0L)
            lastReload = SystemClock.uptimeMillis()

        val requested = SystemClock.uptimeMillis()
        // A reload always asks for page 1; otherwise the adapter's next page number is used.
        val page = if (reload) 1 else adapter.page

        // The default of 63 sets all six bits. Example: flags 6 in all-games mode give news false
        // (bit 1), screenshots true (bit 2) and videos true (bit 4).
        val flags = sharedPrefs.getInt("session.newsPlusFetchFlags", 63)
        val includeNews = ((if (displayMode == DISPLAY_MODE_FOLLOWING) 8 else 1) and flags) != 0
        val includeScreenshots = ((if (displayMode == DISPLAY_MODE_FOLLOWING) 16 else 2) and flags) != 0
        val includeVideos = ((if (displayMode == DISPLAY_MODE_FOLLOWING) 32 else 4) and flags) != 0

        RequestManager.addRequest(newRequest<NewsPlusFragment.GetContentFeedPageResponse>(
            session.token,
            "api/news/getContentFeedPage", { r ->
                if (reload)
                    // Any reload response, even a stale one, stops the refresh indicator.
                    refreshSwiper!!.isRefreshing = false

                // Responses requested before the latest reload are discarded
                if (requested >= lastReload) {
                    // Products from each page are merged into the cache, so products seen on
                    // earlier pages stay available.
                    for (product in r!!.relatedProducts)
                        productMap[product.id] = product

                    // Points each item's selected product at a followed product when one exists.
                    if (displayMode == DISPLAY_MODE_FOLLOWING || session.isAuthenticated)
                        selectFollowedProducts(r.contentItems.items)

                    // On a reload, append first resets the list to the header and spinner, then
                    // adds the new rows.
                    adapter.append(r.contentItems.items, reload)

                    // A discarded stale response leaves loading unchanged, so the newer request
                    // still owns it.
                    loading = false
                }

                // The count sent to the parent is the adapter size minus the header row.
                if (displayMode == DISPLAY_MODE_FOLLOWING)
                    (parentFragment as? NewsPlusFragment)?.updateFollowedCount(adapter.itemCount - 1)
            },
            { e ->
                if (reload)
                    refreshSwiper!!.isRefreshing = false

                // With no page, append removes the trailing spinner and sets page to -1, so only a
                // reload fetches again.
                adapter.append()
                loading = false
                showErrorMessage(e?.message ?: activity?.getString(R.string.error_unexpected))
            },
        ).addQueryArg("includeNews", includeNews)
            .addQueryArg("includeScreenshots", includeScreenshots)
            .addQueryArg("includeVideos", includeVideos)
            .addQueryArg("pageSize", PAGE_SIZE)
            .addQueryArg("pageIndex", page)
            .addQueryArg("onlyFollowedProducts", displayMode == DISPLAY_MODE_FOLLOWING)
        )

        // One view hit is tracked per request, including reloads, with the requested page number.
        trackView("$analyticsPrefix/$page")
    }

    /**
     * Signed-out users are sent to AttractActivity with the justReg extra. Renters who cannot
     * reactivate add the product with auto-follow. Everyone else goes to AttractActivity without
     * extras.
     */
    private fun addToQ(product: ProductLite) {
        if (!session.isAuthenticated) {
            activity?.let {
                it.startActivity(Intent(it, AttractActivity::class.java).putExtra("justReg", true))
            }
        } else if (session.isRenter && !session.canReactivate) {
            addToQWithAutoFollow(product.id, product.platformId)
        } else {
            activity?.let {
                it.startActivity(Intent(it, AttractActivity::class.java))
            }
        }
    }

    private fun toggleFollow(adapterPos: Int) {
        // adapterPosition can be -1 for a holder no longer in the list; getOrNull then returns
        // null and nothing happens.
        val item = adapter.items.getOrNull(adapterPos) as? MediaItem ?: return
        val productId = item.media.selectedProductId ?: return

        // Unfollowing needs a signed-in session that already follows the product. Signed-out users
        // are sent to sign in; otherwise the follow state is toggled, and only follows are
        // tracked.
        val doUnfollow = session.isAuthenticated && FollowManager.isFollowing(productId)
        if (!session.isAuthenticated)
            activity?.let {
                it.startActivity(Intent(it, SignInActivity::class.java))
            }
        else if (!doUnfollow) {
            FollowManager.follow(productId)
            trackFollow()
        } else
            FollowManager.unfollow(productId)
    }

    private fun trackAddToQ() {
        // Picks the event label from the display mode and renter status; the question-mark label
        // is reached only for an unknown mode.
        TrackerUtil.sendEvent("newsPlus", when {
            displayMode == DISPLAY_MODE_ALL && session.isRenter -> "addToQAllGames"
            displayMode == DISPLAY_MODE_ALL -> "addToQAllGamesNon"
            displayMode == DISPLAY_MODE_FOLLOWING && session.isRenter -> "addToQFollowing"
            displayMode == DISPLAY_MODE_FOLLOWING -> "addToQFollowingNon"
            else -> "addToQ???"
        })
    }

    private fun trackFollow() {
        // Following mode falls through to the question-mark label; bindMedia hides the follow
        // button in that mode.
        TrackerUtil.sendEvent("newsPlus", when {
            displayMode == DISPLAY_MODE_ALL && session.isRenter -> "followAllGames"
            displayMode == DISPLAY_MODE_ALL -> "followAllGamesNon"
            else -> "follow???"
        })
    }

    private fun trackProductPageView() {
        // Only renter status changes the label; display mode does not.
        TrackerUtil.sendEvent("newsPlus", when {
            session.isRenter -> "productViewFromNews"
            else -> "productViewFromNewsNon"
        })
    }

    private fun trackShare() {
        TrackerUtil.sendEvent("newsPlus", when {
            displayMode == DISPLAY_MODE_ALL && session.isRenter -> "shareAllGames"
            displayMode == DISPLAY_MODE_ALL -> "shareAllGamesNon"
            displayMode == DISPLAY_MODE_FOLLOWING && session.isRenter -> "shareFollowing"
            displayMode == DISPLAY_MODE_FOLLOWING -> "shareFollowingNon"
            else -> "share???"
        })
    }
    //endregion
    //region Scrolling/Autoplay
    private fun autoplay() {
        // Walks the visible rows from bottom to top. The first video holder whose player is at
        // least 90% on screen plays, and every other visible video holder is paused.
        if (!isAutoplayEnabled)
            return

        val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        // Skips the pass while the layout reports no visible rows or positions beyond the current
        // item count.
        if (firstVisible < 0 || lastVisible >= adapter.itemCount || firstVisible > lastVisible)
            return

        var found = false
        // Both rectangles are in global screen coordinates, so they can be compared directly.
        recyclerView!!.getGlobalVisibleRect(rvRect)
        for (i in lastVisible downTo firstVisible) {
            val holder =
                recyclerView!!.findViewHolderForAdapterPosition(i) as? VideoHolder ?: continue
            holder.featureVideo!!.getGlobalVisibleRect(itemRect)
            // Normalize
            itemRect.apply {
                // Clips the player rectangle to the list's bounds. Only one edge is clipped,
                // because a player taller than the list cannot be both above and below it.
                if (top < rvRect.top)
                    top = rvRect.top
                else if (bottom > rvRect.bottom)
                    bottom = rvRect.bottom
            }

            // Example: a 600 px player with 560 px inside the list gives 0.93, which qualifies.
            // With 500 px inside it gives 0.83, so that player is paused.
            val visibleness = itemRect.height().toFloat() / holder.featureVideo!!.height
            if (visibleness >= 0.9 && !found) {
                holder.play()
                found = true
            } else
                holder.pause()
        }
    }

    /**
     * Pauses every visible video holder, for example when the fragment pauses. Like autoplay, it
     * does nothing unless autoplay is enabled.
     */
    private fun pauseAll() {
        if (!isAutoplayEnabled)
            return

        val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        if (firstVisible < 0 || lastVisible >= adapter.itemCount || firstVisible > lastVisible)
            return

        for (i in firstVisible..lastVisible) {
            // Only relevant for video players
            if (adapter.items[i].type != ITEM_VIDEO)
                continue

            // A video row whose view is not laid out has no holder and is skipped.
            val holder = recyclerView!!.findViewHolderForAdapterPosition(i) as? VideoHolder ?: continue
            holder.pause()
        }
    }
    //endregion
    //region GetContentFeedPage
    private fun selectFollowedProducts(list: List<ProductContentMediaItem>) {
        // indexOfFirst returns -1 when no related product is followed. selectedProductId then
        // falls back to the last related id. Example: ids [10, 20, 30] with only 20 followed
        // select index 1.
        for (item in list.mapNotNull { it.contentMedia }) {
            item.selectedProductIndex = item.relatedProductIds.indexOfFirst { FollowManager.isFollowing(it) }
        }
    }
    //endregion
    //region Item Objects
    private class StackItem(
        val id: Long = 0L,
        val sources: List<MediaSource> = emptyList(),
    ) : Parcelable {
        /**
         * Reads fields in the order writeToParcel wrote them: id first, then the typed source
         * list.
         */
        private constructor(source: Parcel) : this(source.readLong(), source.createTypedArrayList(MediaSource.CREATOR)!!)

        /**
         * Returns the last source wider than minDef, or failing that the last source. Example:
         * with widths [480, 720, 1080] listed in that order, minDef 600 gives the 1080 source, and
         * minDef 1200 also falls back to the 1080 source.
         */
        fun getSourceUrlFromDefinition(minDef: Int): String? = sources.lastOrNull { it.width > minDef }?.url
            ?: sources.lastOrNull()?.url

        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeTypedList(sources)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<StackItem> = object : Parcelable.Creator<StackItem> {
                override fun createFromParcel(source: Parcel): StackItem { return StackItem(source) }
                override fun newArray(size: Int): Array<StackItem?> { return arrayOfNulls(size) }
            }
        }
    }

    /**
     * A group of screenshots shown as one row. It takes its id, posted date and products from the
     * last screenshot collected into it, and selected holds the index of the screenshot currently
     * on screen.
     */
    private class ScreenshotStack(
        override val id: Long = 0L,
        override val postedDate: DateTime? = null,
        override val relatedProductIds: List<Long> = emptyList(),
        override var selectedProductIndex: Int = 0,
        val items: List<StackItem> = emptyList(),
        var selected: Int = 0,
    ) : ProductContentMediaItem.ContentMediaItem {
        /**
         * The field order must match writeToParcel exactly; changing one side without the other
         * corrupts restored stacks.
         */
        private constructor(source: Parcel) : this(
            source.readLong(), source.readDateTime(), source.createLongArray()!!.toList(),
            source.readInt(), source.createTypedArrayList(StackItem.CREATOR)!!, source.readInt(),
        )

        override fun describeContents(): Int { return 0 }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeLong(id)
            dest.writeDateTime(postedDate)
            dest.writeLongArray(relatedProductIds.toLongArray())
            dest.writeInt(selectedProductIndex)
            dest.writeTypedList(items)
            dest.writeInt(selected)
        }

        override fun toString() = "Image stack: ${items.size} items"

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ScreenshotStack> = object : Parcelable.Creator<ScreenshotStack> {
                override fun createFromParcel(source: Parcel): ScreenshotStack {
                    return ScreenshotStack(source)
                }

                override fun newArray(size: Int): Array<ScreenshotStack?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Header and spinner rows carry only their type. save writes a null object for them, and
     * restore rebuilds them from the type alone.
     */
    private open class ListItem(val type: Int)

    private class MediaItem(type: Int, val media: ProductContentMediaItem.ContentMediaItem) : ListItem(type) {
        override fun toString() = "[$media]"
    }
    //endregion
    //region View Holders
    private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)

    /**
     * Tapping the header opens the configured address URI with ACTION_VIEW.
     */
    private class HeaderHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val context = v.context
            val intent = Intent(Intent.ACTION_VIEW, Config.gamespotAddressUri)
            // The view context need not be an activity, so the new-task flag lets startActivity
            // work from it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    /**
     * Base for holders that VerticalAdapter binds through bind(item); the spinner and header
     * holders are excluded.
     */
    private abstract class ItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        abstract fun bind(item: ListItem)
    }

    /**
     * Shared binding for every content row. As an inner class it reads fragment state: productMap,
     * displayMode, session and the date formatter. Every listed view is dereferenced with !!, so
     * each media layout must contain all of these ids.
     */
    private abstract inner class MediaHolder(v: View) : ItemHolder(v) {
        //region Members
        var boundItem: ProductContentMediaItem.ContentMediaItem? = null

        val boxArt: ImageView? = v.findViewById(R.id.box_art)
        val followButton: View? = v.findViewById(R.id.follow_button)
        val followText: TextView? = v.findViewById(R.id.follow_text)
        val popupSelectorIcon: View? = v.findViewById(R.id.popup_selector_icon)
        val postedDate: TextView? = v.findViewById(R.id.posted_date)
        val productBar: View? = v.findViewById(R.id.product_bar)
        val productRelDate: TextView? = v.findViewById(R.id.release_date)
        val productTitle: TextView? = v.findViewById(R.id.product_title)
        val qButton: View? = v.findViewById(R.id.q_button)
        val qText: TextView? = v.findViewById(R.id.q_text)
        val shareButton: View? = v.findViewById(R.id.share_button)

        // Selects the product picked from the popup menu
        val popupItemListener = PopupMenu.OnMenuItemClickListener { menuItem ->
            boundItem?.let {
                // The menu item id carries the product's index in relatedProductIds, assigned in
                // initPopup. Writing it here and redrawing the row switches the product bar to
                // that product.
                it.selectedProductIndex = menuItem.itemId
                adapter.notifyItemChanged(adapterPosition)
            }
            true
        }
        //endregion
        //region Initialization
        init {
            // Listeners are set once per holder and read boundItem when clicked, so they follow
            // whatever item the holder was last bound to.
            productBar!!.setOnClickListener { boundItem?.let { launchProduct(it) } }

            followButton!!.setOnClickListener { toggleFollow(adapterPosition) }

            qButton!!.setOnClickListener {
                // Queueing needs the selected product's ProductLite in productMap; otherwise the
                // tap does nothing and nothing is tracked.
                boundItem?.selectedProductId?.let { productMap[it] }?.let {
                    addToQ(it)
                    trackAddToQ()
                }
            }

            shareButton!!.setOnClickListener {
                // createShareIntent returns null when there is nothing to share, and the chooser
                // is then not opened.
                boundItem?.let { createShareIntent(it) }?.let {
                    startActivity(Intent.createChooser(it, null))
                    trackShare()
                }
            }

            popupSelectorIcon!!.setOnClickListener { initPopup(it) }
        }
        //endregion
        //region Presentation
        private fun initPopup(v: View) {
            val item = boundItem ?: return
            // mapIndexedNotNull keeps each product's original index in relatedProductIds. Example:
            // ids [5, 6, 7] with 6 missing from productMap give popup entries with indexes 0 and
            // 2.
            val popupItems = item.relatedProductIds.mapIndexedNotNull { index, productId ->
                productMap[productId]?.takeIf { showProductInPopup(it) }?.let { p ->
                    PopupItem(index, v.context.getString(
                        R.string.newsplus_product_popup_template,
                        p.title,
                        Config.startup.getPlatform(p.platformId) ?: "",
                    ))
                }
            }

            // When no product passes the filter, no popup is shown.
            if (popupItems.isEmpty())
                return

            val popup = PopupMenu(v.context, v)
            for ((index, popupItem) in popupItems.withIndex()) {
                // Menu order follows the list position, while the item id carries the product
                // index that popupItemListener reads.
                popup.menu.add(0, popupItem.productIndex, index, popupItem.title)
            }

            popup.setOnMenuItemClickListener(popupItemListener)
            popup.show()
        }

        private fun showProductInPopup(p: ProductLite): Boolean {
            // Signed-in sessions restrict the popup to the session's platforms. Signed-out users,
            // or a null platform list, allow every platform. Following mode only checks follow
            // state.
            val platforms = session.platforms.takeIf { session.isAuthenticated }
            return if (displayMode == DISPLAY_MODE_FOLLOWING)
                FollowManager.isFollowing(p.id)
            else
                platforms?.contains(p.platformId) ?: true
        }

        final override fun bind(item: ListItem) {
            (item as? MediaItem)?.media?.let { bindMedia(it) }
        }

        /**
         * Subclasses call this first and then bind their own media views, so boundItem and the
         * product bar are set before type-specific work.
         */
        open fun bindMedia(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            boundItem = mediaItem
            // One timestamp serves both the posted-time text and the release-date comparison, so
            // the two agree.
            val currentTime = System.currentTimeMillis()
            val product = productMap[mediaItem.selectedProductId ?: -1L]
            val releaseDate = product?.unboxedReleaseDate()

            postedDate!!.text = mediaItem.postedDate?.timeElapsedSince(currentTime)

            // Branch order matters: a release date in the past shows out-now even if its year
            // would count as coming soon.
            productRelDate!!.text = when {
                releaseDate == null -> fallbackProductReleaseDate()
                releaseDate.isBefore(currentTime) -> activity?.getString(R.string.out_now)
                releaseDate.isComingSoon() -> activity?.getString(R.string.coming_soon)
                else -> activity?.getString(R.string.released_f, dateFormatter.format(releaseDate.millis))
            }

            // The selector icon appears only when more than one related product would be listed in
            // the popup.
            val visibleProductCount = mediaItem.relatedProductIds.count { productId ->
                productMap[productId]?.let { showProductInPopup(it) } == true
            }

            popupSelectorIcon!!.isVisible = visibleProductCount > 1
            // Follow controls need a cached product and are always hidden in following mode.
            followButton!!.isVisible = product != null && displayMode != DISPLAY_MODE_FOLLOWING
            if (product == null) {
                productTitle!!.text = fallbackProductTitle()
                boxArt!!.setImageResource(fallbackProductBoxArt())
            } else {
                productTitle!!.text = product.title ?: fallbackProductTitle()
                boxArt!!.setImageUrl(Config.startup.formatBoxArt(boxArtWidthInPixels, product.id),
                    Platform.boxArtPlaceholder(product.platformId))

                // A followed product shows a disabled following badge; otherwise the follow button
                // stays enabled.
                if (FollowManager.isFollowing(mediaItem.selectedProductId ?: -1L)) {
                    followText!!.setText(R.string.following)
                    followText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_newsplus_following, 0, 0, 0)
                    followButton!!.isEnabled = false
                } else {
                    followText!!.setText(R.string.follow)
                    followText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_newsplus_follow, 0, 0, 0)
                    followButton!!.isEnabled = true
                }

                followText!!.isEnabled = followButton!!.isEnabled
            }

            // Rentable products get a queue button: free trial for non-renters, view-in-queue when
            // already queued, otherwise add-to-queue. Items without a rentable product hide it.
            if (product != null && product.isRentable) {
                if (!session.isRenter) {
                    qText!!.setText(R.string.free_trial)
                    qText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_newsplus_q, 0, 0, 0)
                    qButton!!.isVisible = true
                } else if (QManager.isInQ(product.id)) {
                    qText!!.setText(R.string.view_in_q)
                    qText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_newsplus_q, 0, 0, 0)
                    qButton!!.isVisible = true
                } else {
                    qText!!.setText(R.string.add_to_q)
                    qText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_newsplus_qplus, 0, 0, 0)
                    qButton!!.isVisible = true
                }
            } else
                qButton!!.isGone = true

            // The product bar opens a product page only when the selected product is cached.
            productBar!!.isClickable = product != null
        }

        /**
         * The title, box art and release text used when the row has no cached product; subclasses
         * may override them.
         */
        open fun fallbackProductTitle() = activity?.getString(R.string.gamespot_news) ?: ""

        @DrawableRes
        open fun fallbackProductBoxArt() = R.drawable.ic_newsplus_gamespot

        open fun fallbackProductReleaseDate() = ""

        abstract fun createShareIntent(mediaItem: ProductContentMediaItem.ContentMediaItem): Intent?
        //endregion
        //region Intents
        fun launchProduct(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            // Opening the product page needs only the selected id, not a cached product; the
            // tracking event is sent even when there is no activity.
            val productId = mediaItem.selectedProductId ?: return
            activity?.let {
                val intent = Intent(it, ProductDetailActivity::class.java)
                intent.putExtra("productId", productId)
                it.startActivity(intent)
            }

            trackProductPageView()
        }
        //endregion
        //region Flow Control
        open fun onAttach() { }

        open fun onDetach() { }
        //endregion
    }

    /**
     * Shows a ScreenshotStack as a horizontal pager that snaps to one screenshot at a time, with
     * an index label kept in sync with stack.selected.
     */
    private inner class ImageStackHolder(v: View) : MediaHolder(v) {
        //region Members
        val position: TextView? = v.findViewById(R.id.media_position)

        val recyclerView: RecyclerView? = v.findViewById(R.id.feature)

        val snapHelper = PagerSnapHelper()

        /**
         * Writes the snapped screenshot index back into the stack when swiping stops, so a rebind
         * and the share link both use the screenshot on screen.
         */
        val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    return

                val stack = boundItem as? ScreenshotStack ?: return
                stack.selected = currentImageIndex()
                updatePosition(stack)
            }
        }
        //endregion
        //region Initialization
        init {
            // The inner list uses the StackAdapter held for the bound stack; the snap helper makes
            // each swipe land on a single screenshot.
            recyclerView!!.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            recyclerView.addOnScrollListener(scrollListener)
            snapHelper.attachToRecyclerView(recyclerView)
        }
        //endregion
        //region Presentation
        override fun bindMedia(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            super.bindMedia(mediaItem)
            val stack = mediaItem as? ScreenshotStack ?: return
            // Resets an out-of-range selection to the first screenshot before scrolling to it.
            if (stack.selected >= stack.items.size)
                stack.selected = 0

            // Reuses the adapter created for this stack id in append or restore, so recycled
            // holders show the right screenshots.
            recyclerView!!.adapter = adapter.stackAdapters[stack.id]
            recyclerView.scrollToPosition(stack.selected)

            updatePosition(stack)
            // Invisible rather than gone keeps the layout stable when the stack has no related
            // products.
            shareButton!!.isInvisible = mediaItem.relatedProductIds.isEmpty()
        }

        override fun createShareIntent(mediaItem: ProductContentMediaItem.ContentMediaItem): Intent? {
            val stack = mediaItem as? ScreenshotStack ?: return null
            val productId = stack.selectedProductId ?: return null
            val productTitle = productMap[productId]?.title ?: ""
            // Applies the same clamp as bindMedia, so the share link never indexes past the end of
            // the list.
            if (stack.selected >= stack.items.size)
                stack.selected = 0

            return Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, Config.shareImageUrl(productId, productTitle, stack.items[stack.selected].id))
                putExtra(Intent.EXTRA_SUBJECT, productTitle)
            }
        }

        /**
         * Reads the adapter position of the view the snap helper is centred on, or 0 when no view
         * is found.
         */
        fun currentImageIndex(): Int {
            val view = snapHelper.findSnapView(recyclerView!!.layoutManager)
            return if (view != null) recyclerView.getChildAdapterPosition(view) else 0
        }

        fun updatePosition(mediaItem: ScreenshotStack) {
            // Example: selected 2 in a 5-item stack passes 3 and 5 to the label format.
            if (mediaItem.selected >= 0 && mediaItem.items.size >= SLIDESHOW_MIN) {
                position!!.isVisible = true
                position.text = activity?.getString(R.string.image_x_out_of_y_f,
                    mediaItem.selected + 1, mediaItem.items.size)
            } else
                position!!.isInvisible = true
        }
        //endregion
    }

    /**
     * Shows one screenshot row; tapping the image opens the image viewer on the screenshot's last
     * source.
     */
    private inner class ImageHolder(v: View) : MediaHolder(v) {
        //region Members
        val featureImage: ImageView? = v.findViewById(R.id.feature)
        //endregion
        //region Initialization
        init {
            featureImage!!.setOnClickListener {
                (boundItem as? ProductContentMediaItem.ScreenshotItem)?.let { launchViewer(it) }
            }
        }
        //endregion
        //region Presentation
        override fun bindMedia(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            super.bindMedia(mediaItem)
            val image = mediaItem as? ProductContentMediaItem.ScreenshotItem ?: return
            shareButton!!.isInvisible = mediaItem.relatedProductIds.isEmpty()
            // The image source is chosen against the screen width, with a generic placeholder
            // shown while loading or on failure.
            featureImage!!.setImageUrl(image.getSourceUrlFromDefinition(featureImageWidthInPixels),
                R.drawable.ic_boxart_generic)
        }
        //endregion
        override fun createShareIntent(mediaItem: ProductContentMediaItem.ContentMediaItem): Intent? {
            val image = mediaItem as? ProductContentMediaItem.ScreenshotItem ?: return null
            val productId = image.selectedProductId ?: return null
            val productTitle = productMap[productId]?.title ?: ""
            return Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, Config.shareImageUrl(productId, productTitle, image.id))
                putExtra(Intent.EXTRA_SUBJECT, productTitle)
            }
        }

        //region Intents
        fun launchViewer(media: ProductContentMediaItem.ScreenshotItem) {
            // Uses only the last source of the screenshot; with no sources, the viewer is not
            // opened.
            val source = media.sources.lastOrNull() ?: return
            activity?.let {
                val intent = Intent(it, ImageViewerActivity::class.java)
                intent.putStringArrayListExtra("imageUrls", arrayListOf(source.url))
                productMap[media.selectedProductId ?: -1L]?.let { product ->
                    intent.putExtra("product", product.asProduct())
                }
                it.startActivity(intent)
            }
        }
        //endregion
    }

    /**
     * Shows a video row: a preview image with title and duration overlays that give way to the
     * player while it plays, plus play and mute buttons.
     */
    private inner class VideoHolder(v: View) : MediaHolder(v) {
        //region Members
        val duration: TextView? = v.findViewById(R.id.media_duration)
        val durationOverlay: View? = v.findViewById(R.id.media_duration_overlay)
        val featureImage: ImageView? = v.findViewById(R.id.feature)
        val featureVideo: VideoPlayerView? = v.findViewById(R.id.feature_video)
        val mediaTitle: TextView? = v.findViewById(R.id.media_title)
        val mediaTitleOverlay: View? = v.findViewById(R.id.media_title_overlay)
        val muteButton: ImageView? = v.findViewById(R.id.mute_button)
        val playButton: ImageView? = v.findViewById(R.id.play_button)
        //endregion
        //region Initialization
        init {
            // All players share the fragment's manager. When playback is ready the overlays fade
            // out, and when it ends they fade back in.
            featureVideo!!.mediaManager = mediaManager
            featureVideo.scaleType = 2
            featureVideo.onReady = { fadeOutOverlays() }
            featureVideo.onEnd = { fadeInOverlays() }
            featureImage!!.setOnClickListener {
                (boundItem as? ProductContentMediaItem.VideoItem)?.let { launchViewer(it) }
            }
            featureVideo.setOnClickListener {
                (boundItem as? ProductContentMediaItem.VideoItem)?.let { launchViewer(it) }
            }
            // Toggles the fragment-wide mute flag; other video holders pick it up on their next
            // bind or play.
            muteButton!!.setOnClickListener {
                isVideoMuted = !isVideoMuted
                featureVideo.volume = if (isVideoMuted) 0f else 1f
                updateMuteState()
            }
            playButton!!.setOnClickListener { play() }
        }
        //endregion
        //region Presentation
        override fun bindMedia(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            super.bindMedia(mediaItem)
            val video = mediaItem as? ProductContentMediaItem.VideoItem ?: return
            Log.v(LOG_TAG, "Video bind: ${video.title}")
            // Clears animations left from a previous binding, so a recycled holder does not finish
            // an old fade on the new item.
            muteButton!!.clearAnimation()
            playButton!!.clearAnimation()
            mediaTitleOverlay!!.clearAnimation()
            durationOverlay!!.clearAnimation()
            mediaTitleOverlay.isVisible = true
            durationOverlay.isVisible = true
            mediaTitle!!.text = video.title
            duration!!.text = video.duration
            // The low-definition URL is kept in the tag until onAttach hands it to the player.
            featureVideo!!.tag = video.loDefSourceUrl
            featureVideo.isInvisible = true
            featureVideo.volume = if (isVideoMuted) 0f else 1f
            featureImage!!.setImageUrl(video.getPreviewUrlFromDefinition(featureImageWidthInPixels),
                R.drawable.ic_boxart_generic)
            featureImage.isVisible = true
            playButton.isVisible = true
            muteButton.isGone = true
            updateMuteState()
            shareButton!!.isInvisible = mediaItem.relatedProductIds.isEmpty()
        }
        //endregion
        //region Overlays
        // Starts the animation on the view and calls onEnd with the view once it finishes
        private fun runAnimation(view: View, animation: Animation, onEnd: (View) -> Unit) {
            // One listener per call; onEnd receives the animated view once the animation finishes.
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) { }

                override fun onAnimationRepeat(animation: Animation) { }

                override fun onAnimationEnd(animation: Animation) {
                    onEnd(view)
                }
            })
            view.startAnimation(animation)
        }

        /**
         * The preview and both overlays fade in, and the player is hidden once the preview fade
         * completes.
         */
        fun fadeInOverlays() {
            val context = itemView.context
            runAnimation(featureImage!!, context.loadAnimation(R.anim.fade_in)) { featureVideo!!.isInvisible = true }
            runAnimation(mediaTitleOverlay!!, context.loadAnimation(R.anim.fade_in)) { it.isVisible = true }
            runAnimation(durationOverlay!!, context.loadAnimation(R.anim.fade_in)) { it.isVisible = true }
        }

        fun fadeOutOverlays() {
            val context = itemView.context
            // The preview fades out at once to reveal the player; the overlays wait
            // OVERLAY_FADE_DELAY_MS before fading, then leave the layout.
            runAnimation(featureImage!!, context.loadAnimation(R.anim.fade_out)) { featureImage.isInvisible = true }
            val titleAnimation = context.loadAnimation(R.anim.fade_out)
            titleAnimation.startOffset = OVERLAY_FADE_DELAY_MS
            runAnimation(mediaTitleOverlay!!, titleAnimation) { it.isGone = true }
            val durationAnimation = context.loadAnimation(R.anim.fade_out)
            durationAnimation.startOffset = OVERLAY_FADE_DELAY_MS
            runAnimation(durationOverlay!!, durationAnimation) { it.isGone = true }
        }
        //endregion
        override fun createShareIntent(mediaItem: ProductContentMediaItem.ContentMediaItem): Intent? {
            val video = mediaItem as? ProductContentMediaItem.VideoItem ?: return null
            val productId = video.selectedProductId ?: return null
            val productTitle = productMap[productId]?.title ?: ""
            return Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, Config.shareVideoUrl(productId, productTitle, video.id))
                // The subject is the video title, while the link itself carries the product title.
                putExtra(Intent.EXTRA_SUBJECT, video.title)
            }
        }

        //region Intents
        fun launchViewer(mediaItem: ProductContentMediaItem.VideoItem) {
            // Opens the full-screen player only when a high-definition URL exists; the cached
            // product is attached if available.
            val url = mediaItem.hiDefSourceUrl ?: return
            activity?.let {
                val intent = Intent(it, VideoPlayerActivity::class.java)
                intent.putExtra("url", url)
                productMap[mediaItem.selectedProductId ?: -1L]?.let { product ->
                    intent.putExtra("product", product.asProduct())
                }
                it.startActivity(intent)
            }
        }
        //endregion
        //region Flow Control
        fun updateMuteState() {
            // Any volume below 0.01 counts as muted when choosing the icon.
            val muted = featureVideo!!.volume < 0.01
            muteButton!!.setImageResource(
                if (muted) R.drawable.ic_volume_off_white else R.drawable.ic_volume_up_white)
        }

        override fun onAttach() {
            // Reads the URL stored during bind; without autoplay the preview state is restored
            // before the player is given its URL.
            val source = featureVideo!!.tag as? String

            Log.v(LOG_TAG, "Video attached: $source")
            if (!isAutoplayEnabled) {
                featureVideo.isInvisible = true
                featureImage!!.isVisible = true
                mediaTitleOverlay!!.isVisible = true
                durationOverlay!!.isVisible = true
            }

            featureVideo.url = source
        }

        /**
         * Stops playback and clears the player's URL whenever the row leaves the window.
         */
        override fun onDetach() {
            Log.v(LOG_TAG, "Video detached: ${featureVideo!!.url}")
            pause()
            featureVideo.url = null
        }

        fun pause() {
            // Does nothing unless the player is playing or buffering, so repeated autoplay passes
            // leave idle holders untouched.
            if (!featureVideo!!.isPlayingOrBuffering)
                return

            featureVideo.pause()
            featureVideo.isInvisible = true
            featureImage!!.isVisible = true
            mediaTitleOverlay!!.isVisible = true
            durationOverlay!!.isVisible = true
            playButton!!.isVisible = true
            muteButton!!.isGone = true
        }

        fun play() {
            // Returns early when already playing, so repeated autoplay passes do not restart it.
            if (featureVideo!!.isPlayingOrBuffering)
                return

            featureVideo.volume = if (isVideoMuted) 0f else 1f

            updateMuteState()
            // When play() returns false the preview and overlays stay visible. In both cases the
            // play button hides and the mute button appears.
            if (featureVideo.play()) {
                featureVideo.isVisible = true
                featureImage!!.isInvisible = true
                mediaTitleOverlay!!.isGone = true
                durationOverlay!!.isGone = true
            } else {
                featureImage!!.isVisible = true
                featureVideo.isInvisible = true
                mediaTitleOverlay!!.isVisible = true
                durationOverlay!!.isVisible = true
            }

            playButton!!.isGone = true
            muteButton!!.isVisible = true
        }
        //endregion
    }

    /**
     * Shows a news article row: a feature image and title. Tapping the image opens the article by
     * id, and sharing uses the article id alone.
     */
    private inner class ArticleHolder(v: View) : MediaHolder(v) {
        //region Members
        val articleTitle: TextView? = v.findViewById(R.id.media_title)
        val featureImage: ImageView? = v.findViewById(R.id.feature)
        //endregion
        //region Initialization
        init {
            featureImage!!.setOnClickListener {
                (boundItem as? ProductContentMediaItem.NewsItem)?.let { launchViewer(it) }
            }
        }
        //endregion
        //region Presentation
        override fun bindMedia(mediaItem: ProductContentMediaItem.ContentMediaItem) {
            super.bindMedia(mediaItem)
            val article = mediaItem as? ProductContentMediaItem.NewsItem ?: return
            featureImage!!.setImageUrl(article.getSourceUrlFromDefinition(featureImageWidthInPixels),
                R.drawable.ic_boxart_generic)
            articleTitle!!.text = article.title
        }
        //endregion
        override fun createShareIntent(mediaItem: ProductContentMediaItem.ContentMediaItem): Intent? {
            val article = mediaItem as? ProductContentMediaItem.NewsItem ?: return null
            return Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, Config.shareNewsUrl(article.id))
                putExtra(Intent.EXTRA_SUBJECT, article.title)
            }
        }

        //region Intents
        fun launchViewer(mediaItem: ProductContentMediaItem.NewsItem) {
            activity?.let {
                val intent = Intent(it, NewsDetailActivity::class.java)
                intent.putExtra("articleId", mediaItem.id)
                it.startActivity(intent)
            }
        }
        //endregion
    }

    /**
     * One screenshot page inside a stack; it remembers its stack and index so a tap opens the
     * viewer at that screenshot.
     */
    private inner class StackItemHolder(v: View) : RecyclerView.ViewHolder(v) {
        //region Members
        var boundIndex = 0

        var boundStack: ScreenshotStack? = null

        val featureImage: ImageView? = v.findViewById(R.id.feature)
        //endregion
        //region Initialization
        init {
            featureImage!!.setOnClickListener {
                boundStack?.let { launchViewer(it, boundIndex) }
            }
        }
        //endregion
        //region Presentation
        fun bind(stack: ScreenshotStack, index: Int) {
            val item = stack.items[index]
            boundStack = stack
            boundIndex = index

            featureImage!!.setImageUrl(item.getSourceUrlFromDefinition(featureImageWidthInPixels),
                R.drawable.ic_boxart_generic)
        }
        //endregion
        //region Intents
        fun launchViewer(stack: ScreenshotStack, index: Int) {
            // Passes the last source of each screenshot in the stack; when no screenshot has a
            // source, the viewer is not opened.
            val images = stack.items.mapNotNull { it.sources.lastOrNull()?.url }

            if (images.isEmpty())
                return

            activity?.let {
                val intent = Intent(it, ImageViewerActivity::class.java)
                intent.putStringArrayListExtra("imageUrls", ArrayList(images))
                intent.putExtra("startIndex", index)
                productMap[stack.selectedProductId ?: -1L]?.let { product ->
                    intent.putExtra("product", product.asProduct())
                }
                it.startActivity(intent)
            }
        }
        //endregion
    }
    //endregion
    //region Adapters
    private inner class VerticalAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        //region Fields
        var loaded = false

        /**
         * One pager adapter per stack id, filled in append and restore and read by
         * ImageStackHolder.bindMedia.
         */
        val stackAdapters = HashMap<Long, StackAdapter>()

        val items: MutableList<ListItem> = ArrayList()

        /**
         * Next page number to request; -1 marks an ended or failed feed so non-reload fetches
         * stop.
         */
        var page = 1
        //endregion
        //region Items
        fun append(itemPage: List<ProductContentMediaItem>? = null, restart: Boolean = false) {
            // Removes the trailing spinner, reopens a trailing screenshot row and rebuilds rows
            // from the page, grouping screenshots. It then re-adds a spinner if the page had items
            // and advances page. A null page only removes the spinner and sets page to -1.
            synchronized(items) {
                if (restart)
                    init()

                val lastIndex = items.lastIndex
                val lastItem = items.getOrNull(lastIndex)
                // The spinner is always the last row when present, so only the last index is
                // checked.
                if (lastItem != null && lastItem.type == ITEM_SPINNER) {
                    items.removeAt(lastIndex)
                    notifyItemRemoved(lastIndex)
                }

                if (itemPage != null) {
                    val stackItems = ArrayList<StackItem>()
                    val lastMediaIndex = items.lastIndex
                    val lastMedia = (items.getOrNull(lastMediaIndex) as? MediaItem)?.media

                    // A trailing screenshot or stack is reopened so new screenshots can join it
                    var lastImage: ProductContentMediaItem.ScreenshotItem? = when (lastMedia) {
                        is ScreenshotStack -> ProductContentMediaItem.ScreenshotItem(lastMedia.id,
                            lastMedia.postedDate, lastMedia.relatedProductIds)
                            .also { stackItems.addAll(lastMedia.items) }

                        is ProductContentMediaItem.ScreenshotItem -> lastMedia

                        else -> null
                    }

                    // The reopened row is removed here and rebuilt, with any new screenshots, in
                    // the inserted range below.
                    if (lastImage != null) {
                        items.removeAt(lastMediaIndex)
                        notifyItemRemoved(lastMediaIndex)
                    }

                    // The start of the range to report as inserted, which includes the rebuilt
                    // row.
                    val insertStart = items.size
                    for (contentItem in itemPage) {
                        val media = contentItem.contentMedia!!
                        // A group is closed by a non-screenshot, by a screenshot that does not
                        // stack with the previous one, or by a full group. Example: A and B
                        // (product 1, five minutes apart), then a video, then C (product 2) give a
                        // stack [A, B], a video row, and C closed by the final flush as a one-item
                        // stack.
                        if (media !is ProductContentMediaItem.ScreenshotItem ||
                            lastImage != null && !lastImage.stacksWith(media) ||
                            stackItems.size >= SLIDESHOW_MAX) {
                            if (lastImage != null) {
                                if (stackItems.size >= SLIDESHOW_MIN) {
                                    // Each screenshot is compared only with the one before it, so
                                    // a chain of screenshots each under 15 minutes apart can span
                                    // longer. The stack takes the last screenshot's id, date and
                                    // product selection.
                                    val stack = ScreenshotStack(lastImage.id, lastImage.postedDate,
                                        lastImage.relatedProductIds, lastImage.selectedProductIndex,
                                        ArrayList(stackItems))
                                    stackAdapters[stack.id] = StackAdapter(stack)
                                    items.add(MediaItem(ITEM_STACK, stack))
                                } else
                                    items.add(MediaItem(ITEM_IMAGE, lastImage))
                            }

                            stackItems.clear()
                            lastImage = null
                        }

                        when (media) {
                            is ProductContentMediaItem.VideoItem -> items.add(MediaItem(ITEM_VIDEO, media))

                            is ProductContentMediaItem.NewsItem -> items.add(MediaItem(ITEM_ARTICLE, media))

                            is ProductContentMediaItem.ScreenshotItem -> {
                                stackItems.add(StackItem(media.id, media.sources))
                                lastImage = media
                            }
                        }
                    }

                    // Closes whatever group is still open when the page ends.
                    if (stackItems.size >= SLIDESHOW_MIN) {
                        val image = lastImage!!
                        val lastStack = ScreenshotStack(image.id, image.postedDate,
                            image.relatedProductIds, image.selectedProductIndex, ArrayList(stackItems))

                        stackAdapters[lastStack.id] = StackAdapter(lastStack)
                        items.add(MediaItem(ITEM_STACK, lastStack))
                    } else if (lastImage != null)
                        items.add(MediaItem(ITEM_IMAGE, lastImage))

                    // A single range notification covers every row added by this call.
                    notifyItemRangeInserted(insertStart, items.size - insertStart)
                    // An empty page adds no spinner, so the feed stops asking for pages.
                    if (itemPage.isNotEmpty()) {
                        items.add(ListItem(ITEM_SPINNER))
                        notifyItemInserted(items.size - 1)
                    }
                }

                loaded = true

                // Example: after page 1 is appended, page becomes 2. After a failed fetch, page
                // becomes -1.
                page = if (itemPage != null) page + 1 else -1
            }
        }

        fun init() {
            // Clears all rows and restarts at page 1. stackAdapters is not touched here.
            items.clear()
            items.add(ListItem(ITEM_HEADER))
            items.add(ListItem(ITEM_SPINNER))
            page = 1
            notifyDataSetChanged()
        }

        /**
         * Redraws every row that mentions the product, so follow and queue badges reflect new
         * state.
         */
        fun updateBadges(productId: Long) {
            items.forEachIndexed { index, item ->
                if ((item as? MediaItem)?.media?.relatedProductIds?.contains(productId) == true)
                    notifyItemChanged(index)
            }
        }
        //endregion
        //region serialization
        fun restore(prefix: String, savedInstanceState: Bundle) {
            Log.v(LOG_TAG, "Restoring adapter state")
            // Types and objects are parallel arrays written by save; a length mismatch throws
            // instead of building mismatched rows.
            val types = savedInstanceState.getIntArray("$prefix-types")
            val objects = savedInstanceState.getParcelableArray("$prefix-items")
            loaded = savedInstanceState.getBoolean("$prefix-loaded")
            page = savedInstanceState.getInt("$prefix-page")

            if (types != null && objects != null) {
                if (types.size != objects.size)
                    throw RuntimeException("Size inconsistency")

                synchronized(items) {
                    objects.forEachIndexed { index, parcelable ->
                        if (parcelable == null)
                            items.add(ListItem(types[index]))
                        else {
                            items.add(MediaItem(types[index], parcelable as ProductContentMediaItem.ContentMediaItem))
                            // Restored stacks get fresh pager adapters, because StackAdapter
                            // itself is not saved.
                            if (parcelable is ScreenshotStack) {
                                stackAdapters[parcelable.id] = StackAdapter(parcelable)
                            }
                        }
                    }
                }
            }
        }

        fun save(prefix: String, outState: Bundle) {
            Log.v(LOG_TAG, "Saving adapter state")
            val types: IntArray
            val objects: Array<Parcelable?>
            synchronized(items) {
                // Copies types and media under the same lock that append and restore take.
                types = IntArray(items.size)
                objects = arrayOfNulls(types.size)
                items.forEachIndexed { index, item ->
                    types[index] = item.type
                    objects[index] = (item as? MediaItem)?.media
                }
            }

            outState.putIntArray("$prefix-types", types)
            outState.putParcelableArray("$prefix-items", objects)
            outState.putBoolean("$prefix-loaded", loaded)
            outState.putInt("$prefix-page", page)
        }
        //endregion
        //region counts
        override fun getItemViewType(position: Int) = items[position].type

        override fun getItemCount() = items.size
        //endregion
        //region View Holders
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemHolder)
                // Binding the spinner requests the next page; fetchPage itself drops duplicate or
                // finished requests.
                holder.bind(items[position])
            else if (holder is SpinnerHolder)
                fetchPage()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                ITEM_HEADER -> HeaderHolder(inflater.inflate(R.layout.template_gamespot_header, parent, false))

                ITEM_SPINNER -> SpinnerHolder(inflater.inflate(R.layout.template_loading, parent, false))

                ITEM_IMAGE -> ImageHolder(inflater.inflate(R.layout.template_newsplus_image, parent, false))

                ITEM_STACK -> ImageStackHolder(inflater.inflate(R.layout.template_newsplus_stack, parent, false))

                ITEM_VIDEO -> VideoHolder(inflater.inflate(R.layout.template_newsplus_video, parent, false))

                ITEM_ARTICLE -> ArticleHolder(inflater.inflate(R.layout.template_newsplus_article, parent, false))

                else -> throw RuntimeException("Unrecognized view type: $viewType")
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            // Forwards attach and detach to media holders so video rows can load and release their
            // sources.
            if (holder is MediaHolder)
                holder.onAttach()
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            if (holder is MediaHolder)
                holder.onDetach()
        }
        //endregion
    }

    /**
     * Serves the screenshots of one stack to an ImageStackHolder pager; stable ids come from the
     * screenshot ids.
     */
    private inner class StackAdapter(val stack: ScreenshotStack) : RecyclerView.Adapter<StackItemHolder>() {
        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = stack.items.size

        override fun getItemId(position: Int) = stack.items[position].id

        override fun onBindViewHolder(vh: StackItemHolder, position: Int) { vh.bind(stack, position) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StackItemHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.template_newsplus_stack_item, parent, false)
            return StackItemHolder(itemView)
        }
    }
    //endregion
    //region Misc. Objects
    private class PopupItem(
        val productIndex: Int,
        val title: String,
    )
    //endregion
}
