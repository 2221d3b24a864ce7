/*
 * Base for fragments that keeps an action-bar title and subtitle across recreation, reports screen
 * views, and passes local broadcasts about the session, queue and cart to overridable hooks. Each
 * set call stores the title and subtitle, and they are saved to and restored from the instance
 * state bundle. They are pushed to the support action bar only once the first onResume has run.
 * Three receivers are registered with LocalBroadcastManager in onStart and unregistered in
 * onDestroyView, with a flag so repeated onStart calls register them once. Progress, error,
 * dismissal and product actions go to the hosting activity when it implements the matching
 * BaseActivity type.
 */
package com.prilato.android.gamecenter.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.activity.BaseActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic
import com.prilato.android.gamecenter.utility.TrackerUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager

abstract class BaseFragment: Fragment() {
    /**
     * Uptime in milliseconds at the latest onResume, which subclasses can use to measure time on
     * screen.
     */
    protected var startTime: Long = 0
    /**
     * Set in onStart and cleared in onDestroyView, so several onStart calls on one view register
     * each receiver only once.
     */
    private var receiversRegistered = false
    /**
     * Last requested indicator state, kept so onDestroyView can hide an indicator this fragment
     * left showing.
     */
    private var progressIndicatorShown = false

    /**
     * False until the first onResume. Before that, setTitle and setSubtitle only store their
     * values, and onResume applies them.
     */
    private var isActionBarReady = false
    private var customTitle: String? = null
    private var customSubtitle: String? = null

    /**
     * Default path for trackView. The null default means no screen view is reported unless a
     * subclass overrides it.
     */
    protected open val analyticsPath: String?
        get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A key missing from the bundle reads as null, and onResume then applies that null title
        // or subtitle.
        if (savedInstanceState != null) {
            customTitle = savedInstanceState.getString("_title")
            customSubtitle = savedInstanceState.getString("_subtitle")
        }
        // Crash reports carry the current fragment class name, and onDestroy resets it to null.
        Crashlytics.setString("currentFragment", javaClass.simpleName)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("_title", customTitle)
        outState.putString("_subtitle", customSubtitle)
    }

    override fun onResume() {
        super.onResume()
        isActionBarReady = true
        startTime = SystemClock.uptimeMillis()

        // Runs after isActionBarReady is true, so a title set before resume or restored from state
        // reaches the action bar.
        setTitle(customTitle)
        setSubtitle(customSubtitle)
    }

    override fun onStart() {
        super.onStart()
        // Reports a screen view on every start, including a return from the background.
        trackView()

        if (!receiversRegistered) {
            val act = activity

            if (act != null) {
                val mgr = LocalBroadcastManager.getInstance(act)

                if (mgr != null) {
                    mgr.registerReceiver(sessionChangedReceiver, IntentFilter("com.prilato.krieger.sessionManager"))
                    mgr.registerReceiver(queueChangedReceiver, IntentFilter("com.prilato.krieger.qManager"))
                    mgr.registerReceiver(cartChangedReceiver, IntentFilter("com.prilato.krieger.cartManager"))
                }
            }

            // Set even when no activity is attached, in which case nothing was registered.
            receiversRegistered = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        val act = activity
        if (act != null) {
            val mgr = LocalBroadcastManager.getInstance(act)

            if (mgr != null) {
                mgr.unregisterReceiver(sessionChangedReceiver)
                mgr.unregisterReceiver(queueChangedReceiver)
                mgr.unregisterReceiver(cartChangedReceiver)
            }
        }

        // Cleared so the next onStart, after the view is recreated, registers the receivers again.
        receiversRegistered = false

        // Hides the indicator only if this fragment last showed it, so it does not outlive the
        // view.
        if (progressIndicatorShown) {
            toggleProgressIndicator(false)
        }
    }

    override fun onDestroy() {
        Crashlytics.setString("currentFragment", null)
        super.onDestroy()
    }

    /**
     * Default hooks only log. Subclasses override them to react, and the Bundle is the full extras
     * of the broadcast.
     */
    protected open fun onCartEvent(eventType: Int, extras: Bundle) {
        Log.v(LOG_TAG, "onCartEvent: " + CartManager.getEventDescription(eventType))
    }

    protected open fun onCartError(error: APIError?, extras: Bundle) {
        Log.v(LOG_TAG, "onCartError: " + (error?.message ?: "[none]"))
    }

    /**
     * Empty by default. It is called only for session event type 1.
     */
    protected open fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
    }

    protected open fun onQueueEvent(eventType: Int, extras: Bundle) {
        Log.v(LOG_TAG, "onQueueEvent: " + QManager.getEventDescription(eventType))
    }

    protected open fun onQueueError(error: APIError?, extras: Bundle) {
        Log.v(LOG_TAG, "onQueueError: " + (error?.message ?: "[none]"))
    }

    private val queueChangedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as -1, which is not 4, so it goes to onQueueEvent. `extras!!`
            // throws if the intent carries no extras.
            val eventType = intent.getIntExtra("com.prilato.krieger.queue.eventType", -1)

            // event type 4 signals a queue error
            if (eventType != 4) {
                this@BaseFragment.onQueueEvent(eventType, intent.extras!!)
            } else {
                this@BaseFragment.onQueueError(intent.getParcelableExtra("com.prilato.krieger.queue.error"), intent.extras!!)
            }
        }
    }

    private val sessionChangedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only type 1 is handled. Every other value, including -1 for a missing extra, is
            // ignored.
            val eventType = intent.getIntExtra("com.prilato.krieger.session.eventType", -1)

            // event type 1 signals a session change
            if (eventType == 1) {
                val newSession = intent.getParcelableExtra<Session>("com.prilato.krieger.session.new")
                val oldSession = intent.getParcelableExtra<Session>("com.prilato.krieger.session.old")

                // Both sessions must be in the intent, or `!!` throws.
                this@BaseFragment.onSessionChange(newSession!!, oldSession!!, intent.getLongExtra("com.prilato.krieger.session.flags", 0))
            }
        }
    }

    private val cartChangedReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing type reads as -1 and goes to onCartEvent, like any value other than 11.
            val eventType = intent.getIntExtra("com.prilato.krieger.cart.eventType", -1)

            // event type 11 signals a cart error
            if (eventType != 11) {
                this@BaseFragment.onCartEvent(eventType, intent.extras!!)
            } else {
                this@BaseFragment.onCartError(intent.getParcelableExtra("com.prilato.krieger.cart.error"), intent.extras!!)
            }
        }
    }

    /**
     * Subclasses return false to leave the action bar alone. setTitle and setSubtitle then neither
     * apply nor store anything.
     */
    protected open fun setsTitle(): Boolean {
        return true
    }

    fun setTitle(@StringRes titleResId: Int) {
        setTitle(getString(titleResId))
    }

    /**
     * Stores the title even when it can't be shown yet, so onResume and onSaveInstanceState can
     * use it. The action bar changes only if the activity is an AppCompatActivity with a support
     * action bar.
     */
    fun setTitle(title: String?) {
        if (!setsTitle()) {
            return
        }

        if (isActionBarReady) {
            val act = activity
            if (act is AppCompatActivity) {
                act.supportActionBar?.title = title
            }
        }

        customTitle = title
    }

    fun setSubtitle(subtitle: String?) {
        if (!setsTitle()) {
            return
        }

        if (isActionBarReady) {
            val act = activity
            if (act is AppCompatActivity) {
                act.supportActionBar?.subtitle = subtitle
            }
        }

        customSubtitle = subtitle
    }

    /**
     * For example, trackView() reports analyticsPath if it is non-null, trackView("x") reports
     * "x", and a null path reports nothing.
     */
    protected fun trackView(path: String? = analyticsPath) {
        if (path == null) return

        TrackerUtil.trackScreenView(path, activity)
    }

    protected val sharedPrefs: SharedPreferences get() = Preferences.sharedPrefs
    val session: Session get() = SessionManager.primary

    /**
     * Passes the call to BaseActivity when the host is one. Otherwise it calls QManager.add with
     * the same arguments and logs a warning.
     */
    fun addToQWithAutoFollow(productId: Long, platformId: Int, sequence: Int? = null) {
        val act = activity

        if (act is BaseActivity) {
            act.addToQWithAutoFollow(productId, platformId, sequence)
        } else {
            QManager.add(productId, platformId, sequence)
            Log.v(LOG_TAG, "WARNING: activity not instance of BaseActivity")
        }
    }

    /**
     * Records the state even when the activity lacks the interface and nothing is animated.
     */
    open fun animateProgressIndicator(show: Boolean) {
        (activity as? BaseActivity.SupportsProgressIndicator)?.animateProgressIndicator(show)
        progressIndicatorShown = show
    }

    /**
     * SupportsProgressIndicator is checked first, so an activity implementing both interfaces gets
     * only that call.
     */
    open fun toggleProgressIndicator(show: Boolean) {
        val act = activity

        if (act is BaseActivity.SupportsProgressIndicator) {
            act.toggleProgressIndicator(show)
        } else if (act is BaseActivity.ProgressIndicatingActivity) {
            act.toggleProgressIndicator(show)
        }

        progressIndicatorShown = show
    }

    /**
     * These error helpers do nothing when the activity is not an ErrorDisplayingActivity.
     */
    fun showErrorMessage(@StringRes stringResId: Int, vararg args: Any) {
        (activity as? BaseActivity.ErrorDisplayingActivity)?.showErrorMessage(stringResId, *args)
    }

    fun showErrorMessage(format: String, vararg args: Any) {
        (activity as? BaseActivity.ErrorDisplayingActivity)?.showErrorMessage(format, *args)
    }

    fun showErrorMessage(message: String?) {
        (activity as? BaseActivity.ErrorDisplayingActivity)?.showErrorMessage(message)
    }

    fun showErrorMessage(@StringRes stringResId: Int) {
        (activity as? BaseActivity.ErrorDisplayingActivity)?.showErrorMessage(stringResId)
    }

    fun hideErrorPane() {
        (activity as? BaseActivity.ErrorDisplayingActivity)?.hideErrorPane()
    }

    /**
     * Does nothing unless the activity is a DismissableActivity.
     */
    fun dismiss() {
        (activity as? BaseActivity.DismissableActivity)?.dismiss()
    }

    fun showProductOptions(product: ProductBasic) {
        (activity as? BaseActivity)?.showProductOptions(product)
    }

    companion object {
        /**
         * Used by the default hooks and the queue fallback, so their log lines carry the base
         * class name, not the subclass.
         */
        private val LOG_TAG = BaseFragment::class.java.simpleName
    }
}
