/*
 * Shows one news article in a WebView that loads a bundled HTML page, and fills that page by
 * calling its JavaScript functions with Base64-encoded JSON. Rendering needs two things: the page
 * must have finished loading (pageLoaded) and the article must be present, either from the network
 * request or from saved state. Whichever of these comes second triggers renderArticle. The page
 * calls back through the object registered as "interop" to add to the Q, follow, open products,
 * look up strings and toggle progress. The fragment pushes Q and follow state back through that
 * same object on queue events, follow broadcasts and onResume.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.AttractActivity
import com.prilato.android.gamecenter.activity.MainActivity
import com.prilato.android.gamecenter.activity.NewsDetailActivity
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.activity.SignInActivity
import com.prilato.android.gamecenter.activity.VideoPlayerActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.NewsArticle
import com.prilato.android.gamecenter.api.retail.`object`.ProductLite
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.canReactivate
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.isYouTubeURL
import com.prilato.android.gamecenter.kext.toBase64
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.google.android.gms.analytics.HitBuilders
import com.google.android.material.snackbar.Snackbar

import androidx.core.net.toUri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.resourcesOrNull
import com.prilato.android.gamecenter.kext.snackbar

import java.util.concurrent.atomic.AtomicBoolean
import com.prilato.android.gamecenter.kext.BindView

class NewsDetailFragment : BaseFragment() {

  /**
   * Read from a dimension resource in onCreate and passed to formatBoxArt for every related
   * product sent to the page.
   */
  private var boxArtWidthInPixels: Int = 0
  /**
   * Screen width in pixels, set in onCreate and used to choose the header backdrop URL for each
   * article rendered.
   */
  private var featureImageWidthInPixels: Int = 0

  /**
   * Falls back to 0 when the argument is absent, and that 0 is then used in both the analytics
   * path and the request's id query argument.
   */
  private val articleId by lazy { arguments?.getLong(ARG_ID, 0L) ?: 0L }
  private val otherItems by lazy { arguments?.getParcelableArrayList<NewsArticle>(ARG_OTHER_ITEMS) }

  /**
   * Stays null until the request succeeds or onCreate restores it; onCreateView only starts a
   * request while it is null.
   */
  private var article: NewsArticle? = null

  /**
   * Keyed by product id and filled from the response or from saved state; a missing entry makes
   * canRent and isFollowing false and the platform id 0.
   */
  private val relatedProductMap = HashMap<Long, ProductLite>()

  /**
   * Set only in onPageFinished for DETAIL_URL and never cleared, so once true every interop push
   * reaches the page.
   */
  private val pageLoaded = AtomicBoolean()

  @BindView(layoutId = R.id.webview)
  private var webView: WebView? = null

  private val interOpReady: Boolean get() = pageLoaded.get()

  override val analyticsPath: String?
    get() = "/All/News/Article/${articleId}"

  /**
   * Estimates the saved size as two bytes per character; a null summary or body counts as 0.
   * Example: 1,000 + 149,000 characters gives 300,000, which is not below MAX_CONTENT_TO_WRITE, so
   * nothing is saved.
   */
  private fun contentInBytes(article: NewsArticle): Int {
    val summaryLength = article.summary?.length ?: 0
    val bodyLength = article.body?.length ?: 0
    val totalLength = summaryLength + bodyLength
    return totalLength * 2
  }

  /**
   * Renters who cannot reactivate either open MainActivity (when the product is already in the Q)
   * or add it, using the platform id from relatedProductMap or 0. Everyone else is sent to
   * AttractActivity. Tracking runs in every branch.
   */
  private fun handleWebAddToQ(productId: Long) {
    if (session.isRenter && !session.canReactivate) {
      if (QManager.isInQ(productId)) {
        activity?.let {
          val intent = Intent(it, MainActivity::class.java).apply {
            putExtra("initialView", 5)
          }
          it.startActivity(intent)
        }
      } else {
        val product = relatedProductMap[productId]
        addToQWithAutoFollow(productId, product?.platformId ?: 0)
      }
    } else {
      activity?.let { it.startActivity(Intent(it, AttractActivity::class.java)) }
    }

    trackAddToQ()
  }

  /**
   * currentlyFollowing comes from the page, so the action toggles what the page shows; signed-out
   * users go to sign-in instead. Only follows are tracked, not unfollows.
   */
  private fun handleWebFollow(productId: Long, currentlyFollowing: Boolean) {
    if (!session.isAuthenticated) {
      activity?.let { it.startActivity(Intent(it, SignInActivity::class.java)) }
    } else if (!currentlyFollowing) {
      FollowManager.follow(productId)
      trackFollow()
    } else {
      FollowManager.unfollow(productId)
    }
  }

  /**
   * On success, stores the article and related products, but renders only if the page has already
   * loaded; otherwise onPageFinished renders later. On failure, the API message is shown, or a
   * generic one when it is null.
   */
  private fun loadArticle() {
    animateProgressIndicator(true)

    RequestManager.addRequest(
        newRequest<GetArticleWithProducts>(session.token, "api/News/GetArticleWithProducts",
                { response ->
                  article = response?.article
                  response?.relatedProducts?.forEach { relatedProductMap[it.id] = it }

                  if (pageLoaded.get()) {
                    article?.let {
                      jsInterOp.renderArticle(it, otherItems)
                    }
                  }
                }, { error ->
          showErrorMessage(error?.message ?: this@NewsDetailFragment.getString(R.string.error_unexpected))
        })
            .addQueryArg("id", articleId))
  }

  /**
   * Registered in onCreate and unregistered in onDestroy. A missing event type reads as -1 and
   * matches no branch. Types 2 and 3 push one product's state, while types 1 and 4 resend the
   * whole follow list; type 4 also shows the error first.
   */
  private val followManagerReceiver = object: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.getIntExtra("com.prilato.krieger.follow.eventType", -1)) {
        2 -> jsInterOp.updateFollowStatus(
                intent.getLongExtra("com.prilato.krieger.follow.productId", 0), true)

        3 -> jsInterOp.updateFollowStatus(
                intent.getLongExtra("com.prilato.krieger.follow.productId", 0), false)

        4 -> {
          val error = intent.getParcelableExtra<APIError>("com.prilato.krieger.follow.error")
          val message = error?.message ?: this@NewsDetailFragment.getString(R.string.error_updating_follow_status)
          showErrorMessage(message)
          jsInterOp.resetFollowing()
        }

        1 -> jsInterOp.resetFollowing()
      }
    }
  }

  private val jsInterOp = object {

    private val gson: Gson = GsonBuilder().create()

    // Example: [12, 34] becomes "[12,34]"; null becomes "[]".
    private fun asJsArray(ls: LongArray?): String {
      val elements = ls?.joinToString(",") ?: ""
      return "[$elements]"
    }

    // Builds the map Gson serializes for the page. canFollow is always true, while canRent and
    // isFollowing need the product in relatedProductMap with its flag set, and isInQ comes from
    // QManager.
    private fun asWebArticle(article: NewsArticle): Map<String, Any?> {
      return mapOf(
          "id" to article.id,
          "title" to article.title,
          "by" to article.by,
          "formattedPostedDate" to article.getFormattedPostedDate(),
          "summary" to article.summary,
          "body" to article.body,
          "referenceLocation" to article.referenceLocation,
          "headerBackdrop" to article.getImageUrlFromWidth(featureImageWidthInPixels),
          "relatedProducts" to article.relatedProductIds?.map {
            mapOf(
                "id" to it,
                "canFollow" to true,
                "canRent" to (relatedProductMap[it]?.isRentable == true),
                "isFollowing" to (relatedProductMap[it]?.isFollowed == true),
                "isInQ" to QManager.isInQ(it),
                "boxArt" to Config.startup.formatBoxArt(boxArtWidthInPixels, it))
          }
      )
    }

    // Both payloads are JSON passed through toBase64 and placed in single-quoted JavaScript
    // arguments; a null otherItems is sent as an empty list.
    fun renderArticle(article: NewsArticle, otherItems: List<NewsArticle>?) {
      if (!interOpReady)
        return

      Log.v(LOG_TAG, "Rendering article...")

      val base64JsonArticle = gson.toJson(asWebArticle(article)).toBase64()
      val base64JsonOtherArticles = (otherItems ?: listOf())
          .map { asWebArticle(it) }
          .let { gson.toJson(it).toBase64() }
      webView!!.executeJavaScript("renderArticle('$base64JsonArticle', '$base64JsonOtherArticles');")
    }

    @JavascriptInterface
    fun getString(name: String): String? {
      val res = this@NewsDetailFragment.resourcesOrNull

      return if (res != null) {
        val id = res.getIdentifier(name, "string", activity?.packageName)

        if (id != 0) {
          res.getString(id)
        } else {
          null
        }
      } else {
        null
      }
    }

    @JavascriptInterface
    fun addToQ(productId: Long) {
      handleWebAddToQ(productId)
    }

    // Updates one product's Q state, as opposed to resetInQ, which resends the whole Q.
    fun updateQStatus(productId: Long, inQ: Boolean) {
      if (!interOpReady)
        return

      webView!!.executeJavaScript("updateQStatus($productId, $inQ);")
    }

    fun resetInQ() {
      if (!interOpReady)
        return

      // Sends every id currently in the Q so the page can resync all of its Q buttons at once.
      val queuedProductIds = QManager.itemsInQ.map { it.id }.toLongArray()
      webView!!.executeJavaScript("resetInQ(${asJsArray(queuedProductIds)});")
    }

    @JavascriptInterface
    fun follow(productId: Long, currentlyFollowing: Boolean) {
      handleWebFollow(productId, currentlyFollowing)
    }

    fun updateFollowStatus(productId: Long, following: Boolean) {
      if (!interOpReady)
        return

      webView!!.executeJavaScript("updateFollowStatus($productId, $following);")
    }

    fun resetFollowing() {
      if (!interOpReady)
        return

      // Same full resync as resetInQ, but for the followed product ids.
      val followedProducts = FollowManager.following.toLongArray()
      webView!!.executeJavaScript("resetFollowing(${asJsArray(followedProducts)});")
    }

    @JavascriptInterface
    fun showProductDetails(productId: Long) {
      // Does nothing when the fragment is detached.
      val context = activity

      if (context == null) {
        return
      }

      val intent = Intent(context, ProductDetailActivity::class.java)
      intent.putExtra("productId", productId)
      context.startActivity(intent)
    }

    @JavascriptInterface
    fun toggleProgressBar(show: Boolean) {
      animateProgressIndicator(show)
    }
  }

  private val newsDetailWebViewClient = object: BasicWebViewClient() {
    override fun onHandleUrl(view: WebView?, url: String?): Boolean {
      val handled = when {
        url != null && url.isYouTubeURL -> {
          activity?.let {
            val intent = Intent(it, VideoPlayerActivity::class.java)
            intent.putExtra("url", url)
            it.startActivity(intent)
          }

          true
        }

        url != null && url.startsWith("article://") -> {
          val articleId = url.substringAfter("//").toLong()
          activity?.let {
            val intent = Intent(it, NewsDetailActivity::class.java)
            intent.putExtra("articleId", articleId)
            otherItems?.let {
              intent.putParcelableArrayListExtra("otherItems",
                  ArrayList(it.filter { it.id != articleId }))
            }
            it.startActivity(intent)
          }

          true
        }

        url != null && url.startsWith("file://", ignoreCase = true) -> {
          // Local files are left to the WebView.
          false
        }

        else -> {
          // If no activity can open the link, an error is shown. Returning true still keeps the
          // WebView from navigating away.
          if (url != null) {
            url.toUri()?.let {
              try {
                startActivity(Intent(Intent.ACTION_VIEW, it))
              } catch (e: Exception) {
                showErrorMessage(R.string.cannot_open_hyperlink)
              }

            }
          }

          // Any other link is treated as handled, even if it could not be opened.
          true
        }
      }

      return handled
    }

    override fun onPageFinished(view: WebView?, url: String?) {
      // Only the bundled page counts as loaded; if the article already arrived, it is rendered
      // now.
      if (url == DETAIL_URL) {
        pageLoaded.set(true)
        article?.let {
          jsInterOp.renderArticle(it, otherItems)
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val metrics = DisplayMetrics()
    // The feature image width is the display width at creation time and is not recomputed later.
    activity!!.windowManager.defaultDisplay.getMetrics(metrics)
    featureImageWidthInPixels = metrics.widthPixels

    // Restores the article and related products written by onSaveInstanceState, so onCreateView
    // can skip the request.
    if (savedInstanceState != null) {
      article = savedInstanceState.getParcelable<NewsArticle>("article")
      savedInstanceState
          .getParcelableArrayList<ProductLite>("relatedProducts")
          ?.forEach { relatedProductMap[it.id] = it }
    }

    boxArtWidthInPixels = resources.getDimensionPixelSize(R.dimen.newsplus_setting_boxart_width)

    // Listens for the follow-manager action that followManagerReceiver handles.
    activity?.let {
      LocalBroadcastManager.getInstance(it)?.let {
        it.registerReceiver(followManagerReceiver, IntentFilter("com.prilato.krieger.followManager"))
      }
    }

    // Refresh is requested only on first creation and only for signed-in users.
    if (savedInstanceState == null && session.isAuthenticated) {
      // This page contains a widget that displays follow status. Let's get fresh data.
      FollowManager.refresh()
    }

    setHasOptionsMenu(true)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)
    inflater.inflate(R.menu.fragment_article_detail, menu)
  }

  @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    // Without a container, no view is inflated and webView stays unbound.
    if (container == null) {
      return null
    }

    val view = container.inflate(R.layout.fragment_news_detail, false)
    bindViews(view, this)

    // The client and interop object are set before loadUrl so that onPageFinished and the page's
    // callbacks are in place when the page loads.
    val wv = webView!!
    wv.webViewClient = newsDetailWebViewClient
    val settings = wv.settings
    settings.javaScriptEnabled = true
    wv.addJavascriptInterface(jsInterOp, "interop")

    wv.loadUrl(DETAIL_URL)

    // A restored article is rendered by onPageFinished instead, so no request is made.
    if (article == null) {
      // We need to load the article.
      toggleProgressIndicator(true)
      loadArticle()
    }

    return view
  }

  override fun onDestroy() {
    activity?.let {
      // Undoes the registration made in onCreate.
      LocalBroadcastManager.getInstance(it)?.unregisterReceiver(followManagerReceiver)
    }

    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.menu_share -> {
        try {
          // article!! throws while the article is still loading; the catch turns that into the
          // sharing error message.
          val intent = shareIntent(article!!)
          startActivity(Intent.createChooser(intent, null))
          trackShare()
        } catch (e: Exception) {
          showErrorMessage(R.string.error_sharing)
        }

        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onPause() {
    super.onPause()

    // Sends the time since startTime as a timing hit each time the fragment pauses.
    webView!!.onPause()

    App.instance.tracker.send(HitBuilders.TimingBuilder()
        .setCategory("news")
        .setValue(SystemClock.uptimeMillis() - startTime)
        .setLabel("detail")
        .setVariable("timeSpent")
        .build())
  }

  override fun onQueueError(error: APIError?, extras: Bundle) {
    super.onQueueError(error, extras)
    // Errors with code 204 or 214 are silent. Any other error, including null, shows a message,
    // and the page's Q state is resynced in every case.
    if (error != null && (error.code == 204 || error.code == 214)) {
      // No message is shown for these error codes.
    } else {
      val message = error?.message ?: getString(R.string.error_adding_to_queue)
      showErrorMessage(message)
    }

    // Resync the in-Q state shown by the page.
    jsInterOp.resetInQ()
  }

  override fun onQueueEvent(eventType: Int, extras: Bundle) {
    super.onQueueEvent(eventType, extras)

    // Only event type 2 is handled. The snackbar offering move-to-top appears only when the Q
    // holds more than one item, and the page is updated either way.
    when (eventType) {
      2 -> {
        val productId = extras.getLong("com.prilato.krieger.queue.productId", 0L)

        if (QManager.countInQ > 1) {
          // Attempting to display the snackbar.
          webView!!.snackbar(R.string.added_to_q, 0, action = { snackbar: Snackbar ->
            snackbar.setAction(R.string.move_to_top) { QManager.moveToTop(productId) }
          })
        }

        jsInterOp.updateQStatus(productId, true)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Q and follow state may have changed while paused, so both are resent; before the page loads
    // these calls do nothing.
    webView!!.onResume()

    // Reset follow and queue status.
    jsInterOp.resetInQ()
    jsInterOp.resetFollowing()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    // A null article counts as 0 bytes, so the null article and the products are still written.
    // Example: an estimate of 299,998 is written, while 300,000 is not.
    val contentInBytes = article?.let { contentInBytes(it) } ?: 0
    if (contentInBytes < MAX_CONTENT_TO_WRITE) {
      outState.putParcelable("article", article)
      outState.putParcelableArrayList("relatedProducts", ArrayList(relatedProductMap.values))
    }
  }

  private fun shareIntent(article: NewsArticle): Intent {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, Config.shareNewsUrl(article.id))
    intent.putExtra(Intent.EXTRA_SUBJECT, article.title)

    return intent
  }

  /**
   * Shape of the GetArticleWithProducts response; both fields may be null.
   */
  private class GetArticleWithProducts(
      val article: NewsArticle? = null,
      val relatedProducts: List<ProductLite>? = null)

  private fun trackAddToQ() {
    /**
     * Non-renters are tracked under the label with the "Non" suffix.
     */
    TrackerUtil.sendEvent("newsPlus",
        if (session.isRenter) "addToQNewsDetails"
        else "addToQNewsDetailsNon")
  }

  private fun trackFollow() {
    TrackerUtil.sendEvent("newsPlus",
        if (session.isRenter) "followNewsDetails"
        else "followNewsDetailsNon")
  }

  private fun trackShare() {
    TrackerUtil.sendEvent("newsPlus",
        if (session.isRenter) "shareNewsDetails"
        else "shareNewsDetailsNon")
  }

  companion object {
    const val ARG_ID = "id"

    const val ARG_OTHER_ITEMS = "otherItems"

    /**
     * Upper bound, exclusive, for contentInBytes in onSaveInstanceState.
     */
    private const val MAX_CONTENT_TO_WRITE = 300_000

    /**
     * Compared exactly against the finished URL in onPageFinished.
     */
    private const val DETAIL_URL = "file:///android_asset/news/article_detail.html"

    private val LOG_TAG = NewsDetailFragment::class.java.simpleName
  }
}
