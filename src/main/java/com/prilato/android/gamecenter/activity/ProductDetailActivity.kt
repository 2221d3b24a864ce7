/*
 * Shows a product page in two phases. First a placeholder Product carrying only the id is shown,
 * then the api/product/get response replaces it. productLoaded gates the cart, Q, follow and
 * review controls, so they stay hidden until that response arrives. Only a successful product load
 * triggers the media feed request, which fills the screenshot and video state and can start a
 * muted hero video. After the load, cart and Q events, session changes and FollowManager
 * broadcasts re-run the matching update methods. The broadcast receiver and the hero media manager
 * are acquired in onCreate and released in onDestroy.
 */
package com.prilato.android.gamecenter.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.Product
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.api.retail.`object`.ProductContentMediaItem
import com.prilato.android.gamecenter.api.retail.`object`.Review
import com.prilato.android.gamecenter.api.retail.`object`.analyticsCategory
import com.prilato.android.gamecenter.api.retail.`object`.analyticsName
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.alert
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.isOnWifi
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.whenLaidOut
import com.prilato.android.gamecenter.fragment.ReviewDetailFragment
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.widget.VideoPlayerView

/**
 * The product page: loads the product named by the extra "productId" from api/product/get and
 * offers adding it to the cart or the Q, following it, its screenshots and videos, and rating it.
 * Callers may also pass "other.type", "other.desc" and "other.items" (the list it was picked from).
 */
class ProductDetailActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity {

    companion object {
        /**
         * Tag of the log line written when the activity is started without a product id.
         */
        val LOG_TAG: String = ProductDetailActivity::class.java.simpleName

        const val EXTRA_PRODUCT_ID = "productId"
        const val EXTRA_OTHER_TYPE = "other.type"
        const val EXTRA_OTHER_DESC = "other.desc"
        /**
         * Holds an ArrayList of ProductBasic parcelables; showOtherItems reads it and forwards
         * part of it.
         */
        const val EXTRA_OTHER_ITEMS = "other.items"

        /** other.type of a search result; the others come from a product list. */
        private const val OTHER_TYPE_SEARCH = 0

        /** Screenshots and videos are picked from one page of the media feed this large. */
        private const val MEDIA_PAGE_SIZE = 100
        /**
         * The number of body lines each review row shows before "view more".
         */
        private const val REVIEW_LINES = 3
    }

    /**
     * The api/product/get response that fetchProduct reads: the product and its user reviews.
     */
    private class GetProductResponse(val product: Product? = null, val userReviews: List<Review> = emptyList())

    /**
     * Mirrors the nesting contentItems.items that fetchMedia walks.
     */
    private class GetContentFeedPageResponse(val contentItems: Container = Container()) {
        class Container(val items: List<ProductContentMediaItem> = emptyList())
    }

    @BindView(layoutId = R.id.content)
    private var container: View? = null

    @BindView(layoutId = R.id.progress_view)
    private var progressBar: View? = null

    @BindView(layoutId = R.id.hero_video)
    private var heroVideo: VideoPlayerView? = null

    @BindView(layoutId = R.id.icon)
    private var icon: ImageView? = null

    @BindView(layoutId = R.id.title)
    private var titleText: TextView? = null

    @BindView(layoutId = R.id.platform)
    private var platformText: TextView? = null

    @BindView(layoutId = R.id.release_date)
    private var releaseDate: TextView? = null

    @BindView(layoutId = R.id.gf_rating)
    private var gfRating: TextView? = null

    @BindView(layoutId = R.id.metacritic_rating)
    private var metacriticRating: TextView? = null

    @BindView(layoutId = R.id.price)
    private var price: TextView? = null

    @BindView(layoutId = R.id.add_to_cart)
    private var addToCart: Button? = null

    @BindView(layoutId = R.id.add_to_queue)
    private var addToQ: Button? = null

    @BindView(layoutId = R.id.follow)
    private var follow: Button? = null

    @BindView(layoutId = R.id.screenshots)
    private var screenshots: Button? = null

    @BindView(layoutId = R.id.videos)
    private var videos: Button? = null

    @BindView(layoutId = R.id.write_review)
    private var writeReview: Button? = null

    @BindView(layoutId = R.id.other_header)
    private var otherHeader: TextView? = null

    @BindView(layoutId = R.id.reviews)
    private var reviews: ViewGroup? = null

    @BindView(layoutId = R.id.other_items)
    private var otherItems: ViewGroup? = null

    /** The product shown; only its id is known until api/product/get answers. */
    var product: Product = Product()
        /**
         * Replaced only in onCreate, with the placeholder, and in fetchProduct's success callback.
         */
        private set

    /**
     * Stays false until a response carries a product, and nothing sets it back to false
     * afterwards.
     */
    private var productLoaded = false

    /**
     * Holds one URL per screenshot item, the widest source of each, rebuilt on each media
     * response.
     */
    private val screenshotUrls = ArrayList<String>()

    /**
     * The first video found in the feed, hi-def if present and lo-def otherwise; null hides the
     * video button and skips the hero video.
     */
    private var videoUrl: String? = null

    /**
     * Given to the hero view in showHeroVideo and released in onDestroy.
     */
    private val heroMediaManager = VideoPlayerView.createManager(1)

    /**
     * Yields 0 when there is no intent or no extra, and onCreate treats 0 as "no product".
     */
    private val productId: Long
        get() = intent?.getLongExtra(EXTRA_PRODUCT_ID, 0L) ?: 0L

    /**
     * Refreshes only the follow button, on each FollowManager.ACTION broadcast.
     */
    private val followChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFollowState()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity closes before any view is inflated or bound, so nothing below runs.
        if (productId == 0L) {
            Log.e(LOG_TAG, "Error - no productId")
            finish()
            return
        }

        setContentView(R.layout.activity_product_detail)
        bindViews(this)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // The placeholder carries only the id, so the first updateView leaves title, price and
        // ratings empty and hidden.
        product = Product(id = productId)

        addToCart!!.setOnClickListener { addToCart() }
        addToQ!!.setOnClickListener { addToQ() }
        follow!!.setOnClickListener { toggleFollow() }
        screenshots!!.setOnClickListener { showScreenshots() }
        videos!!.setOnClickListener { playVideo() }
        heroVideo!!.setOnClickListener { playVideo() }
        writeReview!!.setOnClickListener(ReviewClickHandler(this))

        // Paired with unregisterReceiver in onDestroy; without that the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(followChangedReceiver, IntentFilter(FollowManager.ACTION))

        // These run in order. updateView draws the placeholder, showOtherItems needs only the
        // intent extras, and fetchProduct starts the asynchronous load.
        updateView()
        showOtherItems()
        fetchProduct()
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy, so no follow broadcast reaches a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followChangedReceiver)
        heroMediaManager.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the path "/" + platform category + "/" + platform name + "/" + screen + "/" + id. For
     * example, screen "Detail" and id 42 give ".../Detail/42".
     */
    fun trackScreen(screen: String) {
        TrackerUtil.trackScreenView("/" + product.platform.analyticsCategory() + "/" + product.platform.analyticsName()
                + "/" + screen + "/" + product.id, this)
    }

    // region Loading

    private fun fetchProduct() {
        // Both callbacks below hide the indicator again, whatever the outcome.
        toggleProgressIndicator(true)
        // Success and error each get their own callback, and the query arguments are added to the
        // request after it is built.
        RequestManager += newRequest<GetProductResponse>(session.token, "api/product/get",
            { response ->
                toggleProgressIndicator(false)
                // A response without a product only hides the progress view: the placeholder stays
                // and no error is shown.
                response?.product?.let {
                    product = it
                    // Set before updateView so that this call already shows the cart, Q, follow
                    // and review controls.
                    productLoaded = true
                    updateView()
                    showReviews(response.userReviews)
                    trackScreen("Detail")
                    // The media feed is requested only after a successful product load.
                    fetchMedia()
                }
            },
            { error ->
                toggleProgressIndicator(false)
                // Prefers the server's message and falls back to the generic product-loading text.
                showErrorMessage(message = error?.message ?: getString(R.string.error_loading_product))
            }).apply {
            addQueryArg("id", productId)
            // Asks for the user reviews along with the product, which showReviews then draws.
            addQueryArg("excludeUserReviews", false)
        }
    }

    /** The product's screenshots and videos come from the media feed, picked by related product. */
    private fun fetchMedia() {
        // Only one page of the feed is read, so media beyond MEDIA_PAGE_SIZE items is not
        // considered.
        RequestManager += newRequest<GetContentFeedPageResponse>(session.token, "api/news/getContentFeedPage",
            { response ->
                screenshotUrls.clear()
                // Both values are reset first, so a second response replaces the media instead of
                // adding to it.
                videoUrl = null
                response?.contentItems?.items?.mapNotNull { it.contentMedia }
                    ?.filter { productId in it.relatedProductIds }
                    ?.forEach { media ->
                        when (media) {
                            is ProductContentMediaItem.ScreenshotItem ->
                                media.sources.maxByOrNull { it.width }?.url?.let { screenshotUrls.add(it) }
                            is ProductContentMediaItem.VideoItem ->
                                if (videoUrl == null) videoUrl = media.hiDefSourceUrl ?: media.loDefSourceUrl
                        }
                    }
                // Buttons are updated before the hero video, which returns early when videoUrl is
                // null.
                updateMediaState()
                showHeroVideo()
            },
            MediaLoadErrorHandler).apply {
            addQueryArg("includeNews", false)
            addQueryArg("includeScreenshots", true)
            addQueryArg("includeVideos", true)
            addQueryArg("pageIndex", 1)
            addQueryArg("pageSize", MEDIA_PAGE_SIZE)
        }
    }

    // endregion

    // region Views

    private fun updateView() {
        // Each text is set to null when nothing applies, so goneIfEmpty hides that view.
        titleText!!.text = product.title
        platformText!!.text = product.platform?.name
        platformText.goneIfEmpty()
        releaseDate!!.text = product.formattedReleaseDate?.let { getString(R.string.release_date_x_f, it) }
        releaseDate.goneIfEmpty()

        gfRating!!.text = if (product.hasUserRatings) product.userRating else null
        gfRating.goneIfEmpty()
        metacriticRating!!.text = if (product.hasCriticRatings) product.criticRating else null
        metacriticRating.goneIfEmpty()

        price!!.text = if (product.isForSale) product.priceLabelUsed else null
        // Puts the disc-only icon to the right of the price; 0 leaves that side without an icon.
        price!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, if (product.hasDiscOnlyOffers) R.drawable.ic_disc_only else 0, 0)
        price.goneIfEmpty()

        if (productLoaded) {
            // Box art waits until the icon is laid out, because the image URL is built from the
            // view's measured width.
            icon!!.whenLaidOut { v: ImageView -> v.setImageUrl(Config.startup.formatBoxArt(v.width, productId)) }
        }
        title = product.title

        writeReview.setVisible(productLoaded)
        updateCartState()
        updateQState()
        updateFollowState()
        updateMediaState()
    }

    /**
     * The branch order sets the priority. In cart beats Keep, which beats Add to cart. For
     * example, a keepable title that is out now and already in the cart shows "in cart".
     */
    private fun updateCartState() {
        when {
            !productLoaded -> addToCart!!.text = null
            CartManager.isInCart(productId) -> addToCart!!.setText(R.string.in_cart)
            // The same test picks the Keep offer in addToCart, so the label and the action agree.
            product.isKeepable && QManager.isOutNow(productId) -> addToCart!!.setText(R.string.keep)
            product.isForSale -> addToCart!!.setText(R.string.add_to_cart)
            else -> addToCart!!.text = null
        }
        addToCart.goneIfEmpty()
    }

    private fun updateQState() {
        when {
            // Not-for-rent titles get no Q button at all.
            !productLoaded || !product.isForRent -> addToQ!!.text = null
            QManager.isInQ(productId) -> addToQ!!.setText(R.string.in_q)
            // Only a renter sees "add to Q"; anyone else is offered the free trial.
            session.isRenter -> addToQ!!.setText(R.string.add_to_q)
            else -> addToQ!!.setText(R.string.start_free_trial)
        }
        addToQ.goneIfEmpty()
    }

    private fun updateFollowState() {
        follow!!.setText(if (FollowManager.isFollowing(productId)) R.string.unfollow else R.string.follow)
        follow.setVisible(productLoaded)
    }

    private fun updateMediaState() {
        // setGone(true) hides a button when there is nothing to show.
        screenshots.setGone(screenshotUrls.isEmpty())
        videos.setGone(videoUrl == null)
    }

    /** The users' reviews as rows with their body clamped; "view more" opens the whole review. */
    private fun showReviews(userReviews: List<Review>) {
        // Old rows are cleared, so calling this again never duplicates reviews.
        reviews!!.removeAllViews()
        userReviews.forEach { review ->
            reviews!!.addView(layoutInflater.inflate(R.layout.template_review_row_item, reviews, false).apply {
                findViewById<TextView>(R.id.review_text_title).text = review.reviewTitle
                findViewById<TextView>(R.id.review_score).text = review.userRatingScore.toString()
                findViewById<TextView>(R.id.review_text_content).apply {
                    text = review.reviewBody
                    maxLines = REVIEW_LINES
                }
                findViewById<TextView>(R.id.review_author).text = review.reviewerName
                findViewById<TextView>(R.id.member_since_date).text =
                    review.reviewerMemberSinceDate?.let { getString(R.string.member_since_d, it.toString("yyyy")) }
                findViewById<TextView>(R.id.date_posted).text = getString(R.string.reviewed_on_d, review.dateCreated.toString("MM/dd/yyyy"))
                // Opens SubActivity hosting ReviewDetailFragment, with both the review and the
                // product passed in the args bundle.
                findViewById<View>(R.id.review_view_more).setOnClickListener {
                    startActivity(Intent(this@ProductDetailActivity, SubActivity::class.java)
                        .putExtra("fragmentClass", ReviewDetailFragment::class.java.name)
                        .putExtra("args", bundle {
                            put(ReviewDetailFragment.ARG_REVIEW, review)
                            put(ReviewDetailFragment.ARG_PRODUCT, product)
                        }))
                }
            })
        }
    }

    /** The titles that followed this one in the list or search it was picked from; each opens its own page. */
    private fun showOtherItems() {
        // A missing extra gives an empty list, which leaves the header null and hidden and the
        // list empty.
        val others = intent?.getParcelableArrayListExtra<ProductBasic>(EXTRA_OTHER_ITEMS).orEmpty()
        val desc = intent?.getStringExtra(EXTRA_OTHER_DESC)
        otherHeader!!.text = when {
            others.isEmpty() -> null
            desc == null -> getString(R.string.more_titles)
            // The default -1 never equals OTHER_TYPE_SEARCH, so without a type the header falls to
            // "more from". For example, type 0 with desc "Action" uses more_results_for_f.
            intent?.getIntExtra(EXTRA_OTHER_TYPE, -1) == OTHER_TYPE_SEARCH -> getString(R.string.more_results_for_f, desc)
            else -> getString(R.string.more_from_f, desc)
        }
        otherHeader.goneIfEmpty()
        otherItems!!.removeAllViews()
        // Each row passes on only the items after it. With [A, B, C], tapping B (index 1) opens
        // B's page with [C].
        others.forEachIndexed { index, other ->
            otherItems!!.addView(TextView(this).apply {
                text = other.title
                // setPadding takes raw pixels.
                setPadding(0, 16, 0, 16)
                setOnClickListener {
                    startActivity(Intent(this@ProductDetailActivity, ProductDetailActivity::class.java).apply {
                        putExtra(EXTRA_PRODUCT_ID, other.id)
                        // getIntExtra returns a plain Int, so the type is always forwarded unless
                        // the intent is null, as -1 when it was missing.
                        intent?.getIntExtra(EXTRA_OTHER_TYPE, -1)?.let { putExtra(EXTRA_OTHER_TYPE, it) }
                        putExtra(EXTRA_OTHER_DESC, desc)
                        putParcelableArrayListExtra(EXTRA_OTHER_ITEMS, ArrayList(others.drop(index + 1)))
                    })
                }
            })
        }
    }

    // endregion

    // region Actions

    private fun addToCart() {
        // A title already in the cart opens MainActivity with its initialView extra instead of
        // being added again.
        if (CartManager.isInCart(productId)) {
            startActivity(Intent(this, MainActivity::class.java).putExtra("initialView", 6))
            return
        }
        // A title that is out now and keepable is kept; any other is bought used.
        val offer = if (product.isKeepable && QManager.isOutNow(productId)) product.findOffer("Keep") else product.findUsedOffer()
        // When the product has no matching offer, the tap does nothing.
        offer?.let {
            CartManager += it
            // The chosen offer's action type is assumed to be present here.
            TrackerUtil.trackGaAddToCart(product, it.offerActionType!!)
        }
    }

    private fun addToQ() {
        when {
            QManager.isInQ(productId) -> startActivity(Intent(this, MainActivity::class.java).putExtra("initialView", 5))
            // Matches AttractActivity's own exit test: a renter who cannot reactivate adds
            // directly, and everyone else goes to the sign-up prompt.
            session.isRenter && !session.canReactivate -> addToQWithAutoFollow(productId, product.platformId)
            else -> startActivity(Intent(this, AttractActivity::class.java))
        }
    }

    private fun toggleFollow() {
        when {
            // A signed-out user is sent to sign in instead of following.
            !session.isAuthenticated -> startActivity(Intent(this, SignInActivity::class.java).putExtra("regMode", 0))
            FollowManager.isFollowing(productId) -> FollowManager.unfollow(productId)
            else -> FollowManager.follow(productId)
        }
    }

    private fun showScreenshots() {
        startActivity(Intent(this, ImageViewerActivity::class.java).apply {
            putExtra(ImageViewerActivity.EXTRA_PRODUCT, product)
            // The viewer opens at the first screenshot.
            putStringArrayListExtra(ImageViewerActivity.EXTRA_IMAGE_URLS, screenshotUrls)
            putExtra(ImageViewerActivity.EXTRA_START_INDEX, 0)
        })
    }

    /**
     * The first video plays muted above the page on Wi-Fi, or over mobile data once allowed; on
     * mobile data the user is asked once.
     */
    private fun showHeroVideo() {
        // With no video in the feed, nothing plays.
        val url = videoUrl ?: return
        val overCellular = sharedPrefs.getBoolean(Preferences.ENABLE_VIDEOS_OVER_4G, false)
        // On mobile data with the preference off, the prompt shows while DISPLAY_4G_PROMPT allows
        // it. If the preference is on after the dialog closes, the recursive call passes this
        // check and plays. If it is still off, nothing plays.
        if (!isOnWifi && !overCellular) {
            if (sharedPrefs.getBoolean(Preferences.DISPLAY_4G_PROMPT, true)) {
                alert(VideoPlaybackPromptBuilder(this)).setOnDismissListener {
                    if (sharedPrefs.getBoolean(Preferences.ENABLE_VIDEOS_OVER_4G, false)) showHeroVideo()
                }
            }
            return
        }
        val hero = heroVideo!!
        hero.mediaManager = heroMediaManager
        // The hero plays muted, and a tap opens the full player with sound.
        hero.volume = 0f
        hero.url = url
        hero.autoPlay = true
        hero.setVisible(true)
        hero.play()
    }

    private fun playVideo() {
        // Does nothing until the media response has set a video.
        val url = videoUrl ?: return
        startActivity(Intent(this, VideoPlayerActivity::class.java).apply {
            putExtra(VideoPlayerActivity.EXTRA_URL, url)
            putExtra(VideoPlayerActivity.EXTRA_PRODUCT, product)
        })
    }

    // endregion

    // region Events

    override fun onCartEvent(eventType: Int, extras: Bundle) {
        super.onCartEvent(eventType, extras)
        // The placeholder page keeps its cart button hidden even when cart events arrive.
        if (productLoaded) updateCartState()
    }

    override fun onCartError(error: APIError?, extras: Bundle) {
        super.onCartError(error, extras)
        error?.message?.let { showErrorMessage(message = it) }
    }

    override fun onQueueEvent(eventType: Int, extras: Bundle) {
        super.onQueueEvent(eventType, extras)
        // Both buttons are refreshed, because a Q change can alter the Keep label through
        // QManager.isOutNow.
        if (!productLoaded) return
        updateQState()
        updateCartState()
        // A title just added to the Q can be moved to its top from the confirmation.
        if (eventType == QManager.EVENT_ADDED && extras.getLong(QManager.EXTRA_PRODUCT_ID) == productId) {
            // The snackbar is anchored to the page content.
            Snackbar.make(container!!, R.string.added_to_q, Snackbar.LENGTH_LONG)
                .also(MoveToTopSnackbarAction(productId))
                .show()
        }
    }

    override fun onQueueError(error: APIError?, extras: Bundle) {
        super.onQueueError(error, extras)
        error?.message?.let { showErrorMessage(message = it) }
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        // A new session can change renter status, which the Q button depends on.
        if (productLoaded) updateView()
    }

    // endregion

    // region Errors and progress

    private fun toggleProgressIndicator(show: Boolean) {
        // Shown only while api/product/get is pending; the media request does not use it.
        progressBar.setVisible(show)
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        showErrorMessage(message = getString(stringResId, *args))
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(message = String.format(format, *args))
    }

    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(message = getString(stringResId))
    }

    /**
     * Errors show as alerts, so there is no pane to hide.
     */
    override fun hideErrorPane() {
    }

    // endregion
}
