/*
 * Base activity that the app's screens can extend. It sets fonts on the context, tracks how long
 * the screen has been in the foreground and reports itself to the app as the foreground activity.
 * It registers local broadcast receivers for session, cart and queue changes in onCreate, and
 * drops them in onDestroy. Each receiver turns a broadcast's integer event type and extras into a
 * call to an overridable hook, so subclasses only override the hooks they care about. It also logs
 * analytics when launched from a notification link, and offers an auto-follow prompt before adding
 * a product to the queue.
 */
package com.prilato.android.gamecenter.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.crashlytics.android.Crashlytics

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.UpdateManager
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.fragment.AutoFollowPromptFragment
import com.prilato.android.gamecenter.fragment.ProductOptionsFragment
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Subclasses get the receivers, lifecycle bookkeeping and the product option and auto-follow
 * dialogs. The class itself receives the auto-follow prompt's callback through
 * OnAutoFollowListener.
 */
public abstract class BaseActivity : AppCompatActivity(), AutoFollowPromptFragment.OnAutoFollowListener {
    // region Nested Types

    public interface DismissableActivity {
        public fun dismiss()
    }

    public interface NavigableActivity {
        public fun navigate(fragmentClass: Class<out Fragment>, bundle: Bundle?, tag: String?)
        /**
         * The four-argument overload lets the caller choose whether the fragment change is added
         * to the back stack. The three-argument one leaves that to the implementer.
         */
        public fun navigate(fragmentClass: Class<out Fragment>, bundle: Bundle?, tag: String?, addToBackstack: Boolean)
    }

    public interface ProgressIndicatingActivity {
        public fun toggleProgressIndicator(show: Boolean)
    }

    /**
     * Unlike ProgressIndicatingActivity, this also asks for an animated variant of showing or
     * hiding the indicator.
     */
    public interface SupportsProgressIndicator {
        public fun toggleProgressIndicator(show: Boolean)
        public fun animateProgressIndicator(show: Boolean)
    }

    public interface ErrorDisplayingActivity {
        public fun showErrorMessage(message: String?)
        public fun showErrorMessage(stringResId: Int, vararg args: Any)
        public fun showErrorMessage(format: String, vararg args: Any)
        public fun showErrorMessage(stringResId: Int)
        public fun hideErrorPane()
    }

    // endregion

    // region Fields

    protected var startTime: Long = 0

    /**
     * Starts true, so the activity counts as paused until its first onResume. Only onPause and
     * onResume change it.
     */
    protected var isPaused: Boolean = true
        private set

    // endregion

    // region Properties

    /**
     * Gets the current session.
     */
    val session: Session
        get() = SessionManager.primary

    /**
     * Gets the name of the ab test, if any, associated with the current launch.
     */
    val launchExperimentName: String?
        get() = if (intent?.data?.scheme == "gfab") intent?.data?.host else null

    /**
     * Gets the variation id of the ab test, if any, associated with the current launch.
     */
    val launchVariationId: String?
        get() = if (intent?.data?.scheme == "gfab") intent?.data?.lastPathSegment else null

    /**
     * Gets the shared preferences for the current application.
     */
    val sharedPrefs: SharedPreferences
        get() = Preferences.sharedPrefs

    // endregion

    // region Methods

    override fun attachBaseContext(newBase: Context) {
        // Calligraphy wraps the context here, before any views are inflated, so its font settings
        // reach every view this activity creates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // request application update
        UpdateManager.requestUpdate()

        // check for notification
        if (savedInstanceState == null) {
            // A non-null saved state means the activity is being recreated, for example after
            // rotation. Skipping the call then keeps one notification open from being counted
            // twice.
            trackNotificationLaunch()
        }

        // register for local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionChangedReceiver, IntentFilter("com.prilato.krieger.sessionManager"))
        // Each receiver registered here is unregistered in onDestroy. Adding a receiver in one
        // place without the other would leave it delivering to a destroyed activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(cartChangedReceiver, IntentFilter("com.prilato.krieger.cartManager"))
        LocalBroadcastManager.getInstance(this).registerReceiver(queueChangedReceiver, IntentFilter("com.prilato.krieger.qManager"))

        // crashlytics
        Crashlytics.setString("currentActivity", this::class.java.simpleName)
    }

    override fun onDestroy() {
        // unregister for local broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionChangedReceiver)
        // Unregisters the same three receiver instances registered in onCreate, before
        // super.onDestroy runs.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cartChangedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(queueChangedReceiver)

        // clear crashlytics
        Crashlytics.setString("currentActivity", null)

        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // replace stored intent
        setIntent(intent)
        // Runs after setIntent, so it reads the new intent's data and not the intent that first
        // launched the activity.
        trackNotificationLaunch()
    }

    override fun onPause() {
        super.onPause()

        this.isPaused = true
        // Clears the foreground activity so the app holds no reference to a paused screen.
        App.instance.setForegroundActivity(null)
    }

    override fun onResume() {
        super.onResume()

        this.isPaused = false
        this.startTime = android.os.SystemClock.uptimeMillis()
        // startTime is taken from uptimeMillis on every resume. The weak reference lets the
        // activity be collected even while the app still points to it.
        App.instance.setForegroundActivity(WeakReference(this))
    }

    // region Broadcast Listeners

    protected open fun onCartEvent(eventType: Int, extras: Bundle) {
        // Default handlers only log a readable event name. Subclasses override them to react to
        // cart or queue changes.
        val evName = CartManager.getEventDescription(eventType)
        Log.v(LOG_TAG, "onCartEvent: $evName")
    }

    protected open fun onCartError(error: APIError?, extras: Bundle) {
        Log.v(LOG_TAG, "onCartError: ${error?.message}")
    }

    protected open fun onQueueEvent(eventType: Int, extras: Bundle) {
        val evName = QManager.getEventDescription(eventType)
        Log.v(LOG_TAG, "onQueueEvent: $evName")
    }

    protected open fun onQueueError(error: APIError?, extras: Bundle) {
        Log.v(LOG_TAG, "onQueueError: ${error?.message}")
    }

    /**
     * Empty hook, called only for session event type 1 and with both sessions present.
     */
    protected open fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
    }

    // endregion

    // endregion

    // region Dialogs

    public fun showProductOptions(product: ProductBasic) {
        // The product travels to the dialog in its arguments under the key "product". The fragment
        // is shown under the tag "optionPane".
        ProductOptionsFragment().apply {
            arguments = bundle { bundle ->
                bundle.put("product", product)
            }
        }.show(supportFragmentManager, "optionPane")
    }

    public fun addToQWithAutoFollow(productId: Long, platformId: Int, sequence: Int? = null) {
        // When the session is not a renter, the method returns before QManager.add, so nothing is
        // queued at all.
        if (this.session.isRenter == false)
            return

        if (FollowManager.isFollowing(productId) == false) {
            val platform = Config.startup.getPlatform(platformId)
            if (platform?.isGame == true) {
                val nowMs = System.currentTimeMillis()
                // A stored time of 0, the default when the key is missing, means any current time
                // is past it, so the prompt is due.
                val nextPromptMs = this.sharedPrefs.getLong("session.newsPlus.autofollowNextPromptMs", 0)
                val autofollow = this.sharedPrefs.getBoolean("session.newsPlus.autofollowEnabled", false)

                // If auto-follow was turned on, the product is followed without asking. Otherwise
                // the prompt appears only once the stored next-prompt time has passed. The prompt
                // does not block the queue add below.
                if (autofollow)
                    FollowManager.follow(productId)
                else if (nowMs > nextPromptMs) {
                    // Removes any auto-follow dialog already shown under the same tag, so only one
                    // is ever on screen, then shows a new one for this product.
                    this.runTransaction(false) { fm ->
                        // suppress existing dialog
                        val f = fm.findFragmentByTag("autofollowDialog")
                        if (f != null)
                            remove(f)

                        // display new dialog
                        val d = AutoFollowPromptFragment()

                        d.arguments = bundle { bundle ->
                            bundle.put("productId", productId)
                        }

                        d.show(this, "autofollowDialog")
                    }
                }
            }
        }

        // add q
        QManager.add(productId, platformId, sequence)
    }

    override fun onAutoFollowEnabled(productId: Long) {
        // Only authenticated sessions follow the product. Otherwise the user's choice is dropped.
        if (this.session.isAuthenticated == false)
            return

        // follow product
        FollowManager.follow(productId)
    }

    // endregion

    // region Notifications

    private fun trackNotificationLaunch() {
        val intent = this.intent
        val uri = intent?.data
        if (uri != null && uri.scheme == "gf" && uri.host == "notifications") {
            val analyticsId = this.intent?.getStringExtra("analyticsId")
                    ?: uri.lastPathSegment
            TrackerUtil.sendEvent("notifications", "opened", analyticsId)
            Log.v(LOG_TAG, "Analytics: notifications/opened/" + analyticsId)
        }
    }

    // endregion

    // region BroadcastReceivers

    private val cartChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing event type reads as -1. Type 11 goes to onCartError with the parcelled
            // error. Every other value, including -1, goes to onCartEvent.
            val eventType = intent.getIntExtra("com.prilato.krieger.cart.eventType", -1)
            if (eventType == 11) {
                this@BaseActivity.onCartError(intent.getParcelableExtra("com.prilato.krieger.cart.error"), intent.extras ?: Bundle.EMPTY)
            } else {
                this@BaseActivity.onCartEvent(eventType, intent.extras!!)
            }
        }
    }

    private val queueChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val eventType = intent.getIntExtra("com.prilato.krieger.queue.eventType", -1)
            // Same routing as the cart receiver, but queue type 4 is the error case and uses the
            // queue's own extra keys.
            if (eventType == 4) {
                this@BaseActivity.onQueueError(intent.getParcelableExtra("com.prilato.krieger.queue.error"), intent.extras ?: Bundle.EMPTY)
            } else {
                this@BaseActivity.onQueueEvent(eventType, intent.extras!!)
            }
        }
    }

    private val sessionChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val eventType = intent.getIntExtra("com.prilato.krieger.session.eventType", -1)
            // Only event type 1 reaches onSessionChange, with the new session, the old session and
            // the flags (0 when absent). All other session broadcasts are ignored.
            if (eventType == 1) {
                this@BaseActivity.onSessionChange(
                        intent.getParcelableExtra("com.prilato.krieger.session.new")!!,
                        intent.getParcelableExtra("com.prilato.krieger.session.old")!!,
                        intent.getLongExtra("com.prilato.krieger.session.flags", 0))
            }
        }
    }

    // endregion

    // region Implementation

    companion object {
        /**
         * Uses BaseActivity's own name, so log lines carry this tag even when a subclass logs
         * through these hooks.
         */
        private val LOG_TAG = BaseActivity::class.java.simpleName
    }

    // endregion
}
