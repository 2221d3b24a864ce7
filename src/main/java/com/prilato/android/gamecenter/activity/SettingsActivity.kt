/*
 * Presents the settings screens: a screen id taken from the launching intent or its deep-link path
 * is checked against ACCESS, then either shown as a fragment in the content pane or handed off to
 * another activity. showScreen is the single router. Fragments go through showFragment, which adds
 * back-stack entries only once something is already shown, and dismiss and onBackPressed unwind
 * that stack. Session changes refresh the options menu and clear the stack when the account id
 * becomes -1, deferring the clear through resetScreen while paused. Repeated taps on the version
 * entry raise an overlay that plays a melody; eggTimer, playMelody and hideEasterEgg share
 * isInEggMode and the player guarded by mpLock.
 */
package com.prilato.android.gamecenter.activity

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import androidx.fragment.app.Fragment

import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.SettingsBillingHistoryFragment
import com.prilato.android.gamecenter.fragment.SettingsControllersFragment
import com.prilato.android.gamecenter.fragment.SettingsCouponsFragment
import com.prilato.android.gamecenter.fragment.SettingsMembershipPlanFragment
import com.prilato.android.gamecenter.fragment.SettingsNewsPlusFragment
import com.prilato.android.gamecenter.fragment.SettingsParentalControlsFragment
import com.prilato.android.gamecenter.fragment.SettingsPurchaseHistoryFragment
import com.prilato.android.gamecenter.fragment.SettingsPushFragment
import com.prilato.android.gamecenter.fragment.SettingsRentalHistoryFragment
import com.prilato.android.gamecenter.fragment.SettingsSelectorFragment
import com.prilato.android.gamecenter.fragment.SettingsShippingAddressFragment
import com.prilato.android.gamecenter.fragment.SettingsShippingPreferencesFragment
import com.prilato.android.gamecenter.fragment.SettingsSocialSignInFragment
import com.prilato.android.gamecenter.fragment.SettingsSubscriptionHistoryFragment
import com.prilato.android.gamecenter.fragment.SettingsSystemsFragment
import com.prilato.android.gamecenter.fragment.SettingsUpdateEmailPasswordFragment
import com.prilato.android.gamecenter.fragment.WebViewFragment
import com.prilato.android.gamecenter.kext.hasPermissions
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.use
import com.prilato.android.gamecenter.utility.AccessSpec
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil

import com.prilato.android.gamecenter.BuildConfig
import androidx.core.graphics.toColorInt
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible

/**
 * Hosts the settings screens, presenting each one in the content pane or
 * launching the activity that handles it.
 */

class SettingsActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity,
        BaseActivity.DismissableActivity, BaseActivity.SupportsProgressIndicator {

    /**
     * True once any fragment occupies the content pane. showScreen reads it to decide whether to
     * finish after routing, so it must be set before showScreen runs in onCreate.
     */
    private var fragmentPresented = false
    /**
     * Pre-decremented on each version tap. Starting at 5, the fifth tap brings it to 0 and opens
     * the overlay. Later taps drive it negative, so from then on only isInEggMode keeps the
     * overlay from being inflated twice.
     */
    private var eggCounter = 5
    /**
     * Position in the egg_musics array of the next melody to play. It wraps to 0 after the last
     * entry.
     */
    private var melodyIndex = 0
    /**
     * Set when the back stack must be cleared while the activity is paused. onResume performs the
     * clear and resets the flag.
     */
    private var resetScreen = false
    /**
     * True from the moment the overlay is added until hideEasterEgg starts tearing it down. It is
     * the guard that makes both startEasterEgg and hideEasterEgg run only once per overlay.
     */
    private var isInEggMode = false
    @BindView(layoutId = R.id.progress)
    private var progressBar: View? = null
    @BindView(layoutId = R.id.content)
    private var container: View? = null
    /**
     * The only live player. Every path replaces or clears it through stopMelody, so at most one
     * melody plays at a time.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Lock shared by playMelody and stopMelody, so that releasing a player and creating the next
     * one cannot interleave.
     */
    private val mpLock = Any()

    /**
     * Runs for 2500 ms with ticks 2350 ms apart. The tick at start does nothing; a later tick with
     * 150 ms or less remaining blanks the overlay, and onFinish then recolours it and starts the
     * music.
     */
    private val eggTimer: CountDownTimer = object: CountDownTimer(2500, 2350) {
        override fun onFinish() {
            // The overlay is looked up again on each callback instead of being held. If it has
            // already been removed, the timer has no effect.
            val parent = getRoot()
            val easterEgg: View? = parent?.findViewById(R.id.easter_egg)
            if (easterEgg is ViewGroup) {
                // Change the frame color, then play melody.
                easterEgg.setBackgroundColor("#3fd7f7".toColorInt())
                playMelody()
            }
        }

        // Checks the remaining time so that only the final tick clears the overlay's children and
        // paints it black before onFinish.
        override fun onTick(millisUntilFinished: Long) {
            val parent = getRoot()
            val easterEgg: View? = parent?.findViewById(R.id.easter_egg)
            if (easterEgg is ViewGroup) {
                // Shortly before the timer finishes, blank out the frame.
                when {
                    millisUntilFinished > 150 -> return
                    else -> {
                        easterEgg.setBackgroundColor(Color.BLACK)
                        easterEgg.removeAllViews()
                    }
                }
            }
        }
    }

    /**
     * The easter-egg overlay is added to the parent of the content view, not to the content view
     * itself. This parent is the container searched by every overlay lookup.
     */
    private fun getRoot(): ViewGroup? {
        val rootView = container?.parent
        return rootView as? ViewGroup
    }

    /**
     * Tears down the overlay: stops the music, fades the overlay and its overlay child from their
     * current colour to white over 350 ms, then plays the CRT-off animation and removes the view
     * when it ends. A background that is not a plain colour falls back to a fixed start colour.
     */
    private fun hideEasterEgg() {
        // Returns at once when not in egg mode. A back press and a melody finishing can therefore
        // both call this without animating twice.
        when (isInEggMode) {
            false -> return
            else -> isInEggMode = false
        }
        stopMelody()
        val root = getRoot()
        if (root != null) {
            val easterEgg: View? = root.findViewById(R.id.easter_egg)
            if (easterEgg != null) {
                ValueAnimator
                        .ofObject(ArgbEvaluator(), (easterEgg.background as? ColorDrawable)?.color
                                ?: "#0a32f7".toColorInt(), "#ffffff".toColorInt())
                        .apply {
                            duration = 350
                            addUpdateListener {
                                easterEgg.setBackgroundColor(it.animatedValue as Int)
                                val overlay = easterEgg.findViewById<View>(R.id.overlay)
                                if (null != overlay) {
                                    overlay.setBackgroundColor(it.animatedValue as Int)
                                }
                            }
                        }.start()
                // Removal happens in runAnimation's final callback. The view stays attached until
                // the CRT-off animation has played.
                easterEgg.runAnimation(R.anim.egg_crt_off, null, { root.removeView(easterEgg) })
            }
        }
    }

    /**
     * Stops any current melody, then creates a player for the entry at melodyIndex and starts it.
     * When playback completes, hideEasterEgg closes the overlay.
     */
    @SuppressLint("Recycle")
    private fun playMelody() {
        synchronized(mpLock) {
            stopMelody()
            mediaPlayer = resources.obtainTypedArray(R.array.egg_musics).use {
                // Reads the entry, then advances the index. With three melodies the entries play
                // in the order 0, 1, 2, 0, and so on.
                val melodyId = getResourceId(melodyIndex++, 0)
                if (melodyIndex >= length()) melodyIndex = 0
                MediaPlayer.create(this@SettingsActivity, melodyId)
            }.apply {
                setOnCompletionListener {
                    hideEasterEgg()
                }
                start()
            }
        }
    }

    /**
     * Animates only when the visibility would actually change. Showing an already visible bar, or
     * hiding an already hidden one, falls through to the empty branch.
     */
    override fun animateProgressIndicator(show: Boolean) {
        return when {
            show && progressBar!!.visibility != View.VISIBLE -> {
                progressBar.runAnimation(R.anim.fade_in, {
                    it.visibility = View.VISIBLE
                })
            }
            !show && progressBar!!.visibility == View.VISIBLE -> {
                progressBar.runAnimation(R.anim.fade_out, null, {
                    it.visibility = View.GONE
                })
            }
            else -> {}
        }
    }

    /**
     * Pops one fragment level if there is one, otherwise closes the activity.
     * executePendingTransactions applies the pop immediately, so the content pane is already
     * updated when this returns.
     */
    override fun dismiss() {
        val manager = supportFragmentManager
        if (0 < manager.backStackEntryCount) {
            manager.popBackStack()
            manager.executePendingTransactions()
        } else {
            finish()
        }
    }

    /**
     * Deliberately empty; errors in this activity are shown as alerts rather than in a pane.
     */
    override fun hideErrorPane() {
    }

    /**
     * While the overlay is attached, back closes it instead of leaving the screen or popping a
     * fragment.
     */
    override fun onBackPressed() {
        when {
            getRoot()?.findViewById<View?>(R.id.easter_egg) != null -> hideEasterEgg()
            else -> super.onBackPressed()
        }
    }

    /**
     * Binds the views, sets up the toolbar with an up button and hides the progress bar. It then
     * routes to the start screen, but only on a fresh start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        bindViews(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Configure our title-bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Hide progress indication by default.
        progressBar!!.visibility = View.GONE

        // Are we already presenting a fragment?
        fragmentPresented = null != supportFragmentManager.findFragmentById(R.id.content)

        // If not, show the requested screen.
        if (!fragmentPresented) {
            showScreen(startScreen())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_settings, menu)
        return true
    }

    override fun onDestroy() {
        stopMelody()
        super.onDestroy()
    }

    /**
     * Logging out clears the session through SessionManager, which in turn triggers
     * onSessionChange. Logging in opens the sign-in activity with regMode 0. The home arrow
     * behaves like dismiss.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_log_out -> SessionManager.update(null)
            R.id.menu_log_in -> {
                val intent = Intent(this, SignInActivity::class.java)
                intent.putExtra("regMode", 0)
                startActivity(intent)
            }
            android.R.id.home -> dismiss()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Shows exactly one of the two menu groups depending on whether the session is authenticated.
     * onSessionChange calls invalidateOptionsMenu so that this runs again after a login or logout.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu!!.setGroupVisible(R.id.menu_group_unauthed, !session.isAuthenticated)
        menu.setGroupVisible(R.id.menu_group_authed, session.isAuthenticated)
        return true
    }

    /**
     * Applies a back-stack clear that onSessionChange deferred while the activity was paused.
     */
    override fun onResume() {
        super.onResume()
        if (resetScreen) {
            val manager = supportFragmentManager
            // Pop the whole back stack.
            manager.popBackStack(null, 1)
            resetScreen = false
        }
    }

    /**
     * Acts only when the account id changes. A change to -1 pops the whole back stack, either at
     * once or on the next resume if currently paused. The menu is refreshed for every session
     * change.
     */
    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        if (newSession.accountId != oldSession.accountId) {
            if (newSession.accountId == -1L) {
                if (isPaused) {
                    resetScreen = true
                } else {
                    // Pop the whole back stack.
                    supportFragmentManager.popBackStack(null, 1)
                }
            }
        }

        invalidateOptionsMenu()
    }

    /**
     * All showErrorMessage overloads format their text and then fall through to the String?
     * version, which shows a generic alert anchored on the content view.
     */
    override fun showErrorMessage(stringResId: Int) {
        showErrorMessage(getString(stringResId))
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(String.format(format, *args) as String?)
    }

    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    override fun showErrorMessage(stringResId: Int, vararg args: Any) {
        showErrorMessage(getString(stringResId, *args))
    }

    /**
     * Creates the fragment from its class name with the optional arguments bundle, then presents
     * it like any other screen.
     */
    fun showFragment(fragmentClass: Class<out Fragment>, bundle: Bundle? = null) {
        showFragment(Fragment.instantiate(this@SettingsActivity, fragmentClass.name, bundle))
    }

    /**
     * The first fragment replaces the empty pane without a back-stack entry, so back from it
     * finishes the activity. Each later fragment slides in and is pushed onto the back stack. The
     * class name is used as the fragment tag.
     */
    private fun showFragment(frag: Fragment) {
        runTransaction { fm ->
            if (fm.findFragmentById(R.id.content) != null) {
                setCustomAnimations(
                    R.anim.slide_in_fade_from_right,
                    R.anim.slide_out_fade_to_left,
                    R.anim.slide_in_fade_from_left,
                    R.anim.slide_out_fade_to_right)
                addToBackStack("hiya!")
            }

            replace(R.id.content, frag, frag.javaClass.name)
        }

        // Set after the transaction so that showScreen knows a fragment is now on screen and the
        // activity must stay open.
        fragmentPresented = true
    }

    /**
     * Routes a screen id to a fragment, an activity or the easter egg. Ids without a branch,
     * including OPT_HERO_OVER_CELL and unknown values, show the selector.
     */
    fun showScreen(screenId: Int) {
        // Launch the activity or show the fragment for the requested screen.
        when (screenId) {
            OPT_MEMBERSHIP_PLAN -> when {
                // For the membership plan, sessions holding this permission are sent to
                // AttractActivity instead of the plan fragment.
                session.hasPermissions("RegisterForNewRentalMembership") -> {
                    startActivity(Intent(this, AttractActivity::class.java))
                }
                else -> {
                    showFragment(SettingsMembershipPlanFragment())
                }
            }
            OPT_REAC_MEMBERSHIP
                -> startActivity(Intent(this, RegReacActivity::class.java))
            OPT_EMAIL_AND_PASSWORD
                -> showFragment(SettingsUpdateEmailPasswordFragment())
            OPT_MY_SYSTEMS
                -> showFragment(SettingsSystemsFragment())
            OPT_CTRLS_XSRIES
                -> showFragment(SettingsControllersFragment())
            OPT_PUSH_NOTIFS
                -> showFragment(SettingsPushFragment())
            OPT_PARENTAL_CTLS
                -> showFragment(SettingsParentalControlsFragment())
            OPT_SHIP_ADDR_INFO
                -> showFragment(SettingsShippingAddressFragment())
            OPT_BILLING_INFO
                -> startActivity(Intent(this, SettingsBillingActivity::class.java))
            OPT_SHIP_PREFS
                -> showFragment(SettingsShippingPreferencesFragment())
            OPT_NEWS_PLUS
                -> showFragment(SettingsNewsPlusFragment())
            OPT_RENT_HISTORY
                -> showFragment(SettingsRentalHistoryFragment())
            OPT_PURCH_HISTORY
                -> showFragment(SettingsPurchaseHistoryFragment())
            OPT_SUB_HISTORY
                -> showFragment(SettingsSubscriptionHistoryFragment())
            OPT_REDEEM_GIFT_CERT
                -> startActivity(Intent(this, GiftCertActivity::class.java))
            // The terms and privacy screens share one document activity and differ only in the
            // docId extra, 1 or 2.
            OPT_VIEW_TOS -> {
                startActivity(Intent(this, GfDocActivity::class.java).apply {
                    putExtra("docId", 1)
                })
            }
            OPT_VIEW_PRIV_POLICY -> {
                startActivity(Intent(this, GfDocActivity::class.java).apply {
                    putExtra("docId", 2)
                })
            }
            OPT_VIEW_OSS_LICENSES -> {
                showFragment(WebViewFragment().apply {
                    arguments = bundle {
                        this.put("name", this@SettingsActivity.getString(R.string.open_source_licenses))
                        this.put("enableJs", true)
                        this.put("url", "file:///android_asset/html/licenses.html")
                    }
                })
            }
            OPT_VERSION -> startEasterEgg()
            OPT_SOCIAL_SIGNIN
                -> showFragment(SettingsSocialSignInFragment())
            OPT_BILLING_HISTORY
                -> showFragment(SettingsBillingHistoryFragment())
            OPT_COUPONS
                -> showFragment(SettingsCouponsFragment())
            // These two branches finish the activity right after launching, whether or not a
            // fragment was shown.
            OPT_BUY_GIFT_CERT -> {
                startActivity(Intent(this, BuyGiftCertActivity::class.java))
                finish()
            }
            OPT_ADD_TESTIMONIAL -> {
                startActivity(Intent(this, TellUsActivity::class.java))
                finish()
            }
            else -> showFragment(SettingsSelectorFragment())
        }

        // We weren't presenting a fragment when we were created?  Close
        // ourselves as we show our destination.
        if (!fragmentPresented) {
            finish()
        }
    }

    /**
     * Counts version taps. On the fifth, it cancels any running timer, enters egg mode, logs the
     * event and inflates the overlay into the root. The logo slides in first; the text becomes
     * visible and the timer starts only when that animation ends.
     */
    private fun startEasterEgg() {
        when {
            --eggCounter > 0 -> return
            isInEggMode -> return
            else -> {
                val root = getRoot()
                if (root != null) {
                    eggTimer.cancel()
                    isInEggMode = true
                    TrackerUtil.sendEvent("easterEgg", "activated")
                    val easterEgg = root.inflate(R.layout.template_egg) as ViewGroup
                    val logo = easterEgg.findViewById<View>(R.id.logo)
                    val textView = easterEgg.findViewById<TextView>(R.id.text)

                    // Hide the text for the time being and slide in the rest
                    // of the easter egg UI.
                    textView.text = getString(R.string.egg_text_f, DateTime.now().year, BuildConfig.VERSION_NAME)
                    textView.visibility = View.GONE
                    root.addView(easterEgg)

                    // Slide-in the logo, then reveal the text and start the timer.
                    logo.runAnimation(R.anim.egg_slide_up_from_bottom, null, {
                        textView.visibility = View.VISIBLE
                        eggTimer.start()
                    })
                }
            }
        }
    }

    /**
     * A deep link whose last path segment is ccExpiration opens billing info. Otherwise the
     * EXTRA_SCREEN extra is used, defaulting to the selector.
     */
    private fun startScreen(): Int {
        val screenId = when (intent?.data?.lastPathSegment) {
            "ccExpiration" -> OPT_BILLING_INFO
            else -> intent?.getIntExtra(EXTRA_SCREEN, OPT_SELECTOR) ?: OPT_SELECTOR
        }

        // The screen is kept only when its AccessSpec allows the current session. An id with no
        // entry in ACCESS (for example 99), or a refused one, falls back to OPT_SELECTOR.
        val spec = ACCESS[screenId]
        return when {
            spec?.allow(session) == true -> screenId
            else -> OPT_SELECTOR
        }
    }

    /**
     * Resets and releases the player, then clears the field. With no player this only clears the
     * field, so it can be called from onDestroy and before every new melody.
     */
    private fun stopMelody() {
        synchronized(mpLock) {
            mediaPlayer?.apply {
                reset()
                release()
            }

            mediaPlayer = null
        }
    }

    /**
     * Switches visibility at once, without the fade used by animateProgressIndicator.
     */
    override fun toggleProgressIndicator(show: Boolean)
        = progressBar!!.setVisible(show)

    companion object {
        // Supported screen identifiers for use with EXTRA_SCREEN.
        const val OPT_BILLING_INFO = 9
        const val OPT_COUPONS = 25
        const val OPT_CTRLS_XSRIES = 5
        const val OPT_EMAIL_AND_PASSWORD = 3
        const val OPT_HERO_OVER_CELL = 22
        const val OPT_MEMBERSHIP_PLAN = 1
        const val OPT_MY_SYSTEMS = 4
        const val OPT_NEWS_PLUS = 11
        const val OPT_PARENTAL_CTLS = 7
        const val OPT_PUSH_NOTIFS = 6
        const val OPT_REAC_MEMBERSHIP = 2
        const val OPT_REDEEM_GIFT_CERT = 17
        const val OPT_RENT_HISTORY = 14
        const val OPT_PURCH_HISTORY = 15
        const val OPT_SELECTOR = 0
        const val OPT_SHIP_ADDR_INFO = 8
        const val OPT_SHIP_PREFS = 10
        const val OPT_SOCIAL_SIGNIN = 23
        const val OPT_SUB_HISTORY = 16
        const val OPT_VERSION = 21
        const val OPT_VIEW_OSS_LICENSES = 20
        const val OPT_VIEW_PRIV_POLICY = 19
        const val OPT_VIEW_TOS = 18
        const val OPT_BILLING_HISTORY = 24
        const val OPT_BUY_GIFT_CERT = 26
        const val OPT_ADD_TESTIMONIAL = 27
        /**
         * Access-specs for the screens we present.
         */
        val ACCESS: Map<Int, AccessSpec> = mapOf(
            Pair(OPT_SELECTOR, AccessSpec(0)),
            Pair(OPT_BUY_GIFT_CERT, AccessSpec(0)),
            Pair(OPT_MEMBERSHIP_PLAN, AccessSpec(1)),
            Pair(OPT_REAC_MEMBERSHIP, AccessSpec(1,
                "ReactivateRentalMembership")),
            Pair(OPT_EMAIL_AND_PASSWORD, AccessSpec(1)),
            Pair(OPT_MY_SYSTEMS, AccessSpec(1)),
            Pair(OPT_CTRLS_XSRIES, AccessSpec(1)),
            Pair(OPT_SOCIAL_SIGNIN, AccessSpec(1)),
            Pair(OPT_PUSH_NOTIFS, AccessSpec(1)),
            Pair(OPT_PARENTAL_CTLS, AccessSpec(1)),
            Pair(OPT_SHIP_ADDR_INFO, AccessSpec(1,
                "UpdateShippingAddress")),
            Pair(OPT_BILLING_INFO, AccessSpec(1,
                "UpdateBillingInformation")),
            Pair(OPT_SHIP_PREFS, AccessSpec(1,
                "ManageShippingPreferences")),
            Pair(OPT_NEWS_PLUS, AccessSpec(1)),
            Pair(OPT_RENT_HISTORY, AccessSpec(1,
                "ViewRentalHistory")),
            Pair(OPT_PURCH_HISTORY, AccessSpec(1,
                "ViewPurchaseHistory")),
            Pair(OPT_SUB_HISTORY, AccessSpec(1)),
            Pair(OPT_BILLING_HISTORY, AccessSpec(1,
                "ViewBillingHistory")),
            Pair(OPT_COUPONS, AccessSpec(1)),
            Pair(OPT_REDEEM_GIFT_CERT, AccessSpec(0)),
            Pair(OPT_VIEW_TOS, AccessSpec(0)),
            Pair(OPT_VIEW_PRIV_POLICY, AccessSpec(0)),
            Pair(OPT_VIEW_OSS_LICENSES, AccessSpec(0)),
            Pair(OPT_VERSION, AccessSpec(0)),
            Pair(OPT_ADD_TESTIMONIAL, AccessSpec(1,
                "AddTestimonial")),
            Pair(OPT_HERO_OVER_CELL, AccessSpec(0)))

        /**
         * Intent extra specifying which screen to present. See above.
         */
        const val EXTRA_SCREEN = "initialView"
    }
}
