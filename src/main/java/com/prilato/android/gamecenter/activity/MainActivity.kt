/*
 * Runs the app's main screen. A bottom navigation bar swaps product, queue, cart and news
 * fragments in one container, and a drawer lists account and app options plus an expandable list
 * of platforms that filters the product screens. Screen ids and option ids share one integer
 * space: NAV_MAP turns them into NavItem rows, SCREEN_ACCESS and MENU_VISIBILITY gate them against
 * the session, and BOTTOM_MENU_ID_MAP ties bottom-menu ids to screens. Intents, bottom-bar taps
 * and drawer clicks all pass through validateNav, handleClick and tryScreenSwap, which keep the
 * shared currentNav and selectedItemId that the drawer reads and that survive recreation.
 */
package com.prilato.android.gamecenter.activity

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilato.android.gamecenter.App
import com.prilato.android.gamecenter.BuildConfig
import com.prilato.android.gamecenter.CartManager
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.Preferences
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.UpdateManager
import com.prilato.android.gamecenter.api.retail.`object`.Platform
import com.prilato.android.gamecenter.fragment.CartFragment
import com.prilato.android.gamecenter.fragment.GdprDisclaimerFragment
import com.prilato.android.gamecenter.fragment.NewsPlusFragment
import com.prilato.android.gamecenter.fragment.NumberPickerFragment
import com.prilato.android.gamecenter.fragment.ProductsFragment
import com.prilato.android.gamecenter.fragment.QGuideFragment
import com.prilato.android.gamecenter.fragment.QueueFragment
import com.prilato.android.gamecenter.fragment.RewardsOverviewFragment
import com.prilato.android.gamecenter.fragment.SupportFragment
import com.prilato.android.gamecenter.fragment.WhatsNewInterstitialFragment
import com.prilato.android.gamecenter.kext.isRenter
import com.prilato.android.gamecenter.kext.platformsOfType
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.utility.AccessSpec
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView

import androidx.core.content.edit
import com.prilato.android.gamecenter.kext.alert
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.resolveColor

import java.util.ArrayList

/**
 * Shows errors as alerts over the container and passes picked numbers on to whichever fragment is
 * in the container.
 */
class MainActivity : BaseActivity(), BaseActivity.ErrorDisplayingActivity,
    NumberPickerFragment.OnNumberPickedListener {
    /**
     * The container fragment implements this to receive the drawer's platform filter. displayMode
     * is the chosen OPTION_ or platform item id, and platformIds is null when the choice names no
     * platforms, as with OPTION_ALL_SYSTEMS.
     */
    interface OnPlatformSelectedListener {
        fun onPlatformSelected(displayMode: Int, platformIds: IntArray?)
    }

    /**
     * These views are looked up lazily, so nothing may touch them before setContentView runs in
     * onCreate.
     */
    private val bottomNav by lazy { findViewById<BottomNavigationView>(R.id.bottom_nav) }
    private val container by lazy { findViewById<View>(R.id.container) }
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    private val drawerList by lazy { findViewById<RecyclerView>(R.id.nav_list) }
    /**
     * Assigned in onCreate only after a valid nav has been found; the configuration, post-create
     * and destroy callbacks use it.
     */
    private lateinit var drawerListener: ActionBarDrawerToggle
    /**
     * Saved and restored with the instance state under the key "lastNotificationChange", and set
     * to -1 on each session change.
     */
    private var lastNotificationUpdate: Long = 0
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }

    /**
     * The screen id now in the container, or -1 before any screen. onNewIntent compares against it
     * to skip navigation that changes nothing, and the drawer uses it to choose which rows to show
     * and which row to highlight.
     */
    private var currentNav = -1
    /**
     * Holds the drawer's filter choice (OPTION_ALL_SYSTEMS, OPTION_MY_SYSTEMS or an id from
     * SYSTEMS_RANGE). After a swap to a screen other than games or movies, it holds that screen
     * id. The platform rows are highlighted against it.
     */
    internal var selectedItemId = -1

    private val adapter = NavAdapter()
    /**
     * Returning true lets the bar mark the tapped item as selected. If the container already shows
     * the tapped item's screen, nothing is swapped. Otherwise showTab decides, and the !! requires
     * every menu item to have an entry in BOTTOM_MENU_ID_MAP.
     */
    private val navSelectionListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        // tryScreenSwap tags each fragment with its screen id, so parsing the tag recovers the
        // screen. A tag that is not numeric gives null.
        val currentFragmentId = currentFragment?.tag?.toIntOrNull()
        val targetFragmentId = BOTTOM_MENU_ID_MAP[item.itemId]
        // showTab returns false when handleClick closed the menu itself. For example, a non-renter
        // who taps the queue tab is sent to AttractActivity, so the bar keeps its previous
        // selection.
        if (currentFragmentId != targetFragmentId) showTab(targetFragmentId!!) else true
    }
    /**
     * Keeps the bottom bar and currentNav in step after a fragment is popped. Setting the bar's
     * selection runs navSelectionListener again, but by then the container's tag matches the
     * target, so nothing is swapped.
     */
    private val backStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        val fragmentId = currentFragment?.tag?.toIntOrNull() ?: return@OnBackStackChangedListener
        val selectedTabId = bottomNav.selectedItemId
        val selectedBottomNavId = BOTTOM_MENU_ID_MAP[selectedTabId]
        if (selectedBottomNavId == null || selectedBottomNavId != fragmentId) {
            // Works by reverse lookup over the map. first throws if the tagged screen has no
            // bottom menu entry.
            bottomNav.selectedItemId = BOTTOM_MENU_ID_MAP.entries.first { it.value == fragmentId }.key
        }
        currentNav = fragmentId
    }
    /**
     * Tells switchProducts whether the games or movies tab is current, so OPTION_MY_SYSTEMS can
     * pick the right platform type.
     */
    private val selectedTabId get() = bottomNav?.selectedItemId ?: 0

    /**
     * Every cart event, whatever its type, refreshes the count on the cart tab.
     */
    override fun onCartEvent(eventType: Int, extras: Bundle) {
        super.onCartEvent(eventType, extras)
        updateCartBadge()
    }

    /**
     * The drawer toggle has to be told about configuration changes so that its indicator is
     * redrawn to match.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerListener.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // An intent nav that the session may not reach is replaced by the first allowed
        // INITIAL_VIEWS entry. -1 means none is allowed, and the activity closes before any view
        // is set up.
        val intentNav = navFromIntent(intent)
        val targetNav = validateNav(intentNav)
        if (targetNav == -1) {
            Log.e(LOG_TAG, "Error: couldn't find a valid nav")
            finish()
            return
        }
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        // Ties the toolbar's home button to the drawer. The same string is given for both the open
        // and the close description.
        drawerListener = ActionBarDrawerToggle(
                this@MainActivity, drawerLayout, toolbar, R.string.app_name,
                R.string.app_name)
        drawerList.setHasFixedSize(true)
        drawerList.layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.VERTICAL, false)
        drawerList.adapter = adapter
        drawerLayout.addDrawerListener(drawerListener)
        drawerLayout.setStatusBarBackgroundColor(resolveColor(R.attr.colorPrimaryDark))
        bottomNav.setOnNavigationItemSelectedListener(navSelectionListener)
        bottomNav.inflateMenu(R.menu.activity_main_bottom)
        // "currentNav" keeps its -1 default when the key is absent. The other two values fall back
        // to the Bundle default of 0.
        if (savedInstanceState != null) {
            currentNav = savedInstanceState.getInt("currentNav", currentNav)
            lastNotificationUpdate = savedInstanceState.getLong("lastNotificationChange")
            selectedItemId = savedInstanceState.getInt("selectedItemId")
        }
        // On recreation the FragmentManager restores the previous fragment, so a new one is
        // created only when the container is empty.
        // A link to an entry with a screen of its own (rewards) opens that screen over the first one.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            if (!tryScreenSwap(targetNav)) NAV_MAP[targetNav]?.let { handleClick(it) }
        }
        // Drawer rows depend on currentNav and on the session, so they are built only after the
        // first screen has been chosen.
        adapter.resetItems()
        // The method continues outside the EU or once the disclaimer has been agreed to. In the EU
        // without agreement, the disclaimer screen is started and this activity finishes.
        if (!checkGdpr()) {
            finish()
            return
        }
        updateCartBadge()
        // Registered after the first fragment is placed and removed again in onDestroy.
        supportFragmentManager.addOnBackStackChangedListener(backStackChangedListener)
        // Prompts run only on a fresh start, not on recreation. The guide waits PROMPT_DELAY_MS (1
        // s), and displayQGuide checks again whether the activity is finishing or paused when it
        // fires.
        if (savedInstanceState == null) {
            displayWhatsNew()
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    displayQGuide()
                }
            }, PROMPT_DELAY_MS)
        }
    }

    /**
     * The search widget is bound to ProductSearchActivity's searchable configuration.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_main, menu)
        initSearchWidget(menu.findItem(R.id.menu_search_widget))
        return true
    }

    /**
     * Unregisters the two listeners that onCreate added.
     */
    override fun onDestroy() {
        drawerLayout.removeDrawerListener(drawerListener)
        supportFragmentManager.removeOnBackStackChangedListener(backStackChangedListener)
        super.onDestroy()
    }

    /**
     * An intent for the current screen is ignored. Unlike onCreate, which falls back to the
     * initial view, an intent for a screen the session may not open is dropped here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val intentNav = navFromIntent(intent)
        if (intentNav == currentNav) return
        val targetNav = validateNav(intentNav)
        // validateNav returns its input unchanged only when that nav is allowed, so any other
        // value means the nav was replaced.
        if (targetNav != intentNav) {
            Log.w(LOG_TAG, "Ignoring nav intent; not authorized")
            return
        }
        if (!tryScreenSwap(targetNav)) NAV_MAP[targetNav]?.let { handleClick(it) }
    }

    /**
     * The value goes to the container fragment only if that fragment implements the listener;
     * otherwise it is dropped.
     */
    override fun onNumberPicked(requestCode: Int, value: Int) {
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is NumberPickerFragment.OnNumberPickedListener) fragment.onNumberPicked(requestCode, value)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The drawer toggle gets the home button first; this when falls through only if the
            // toggle did not consume the item.
            drawerListener.onOptionsItemSelected(item) -> true
            item.itemId == R.id.menu_search_widget -> {
                val intent = Intent(this, ProductSearchActivity::class.java)
                // searchMode is 2 while the movies screen is current and 1 on every other screen.
                intent.putExtra("searchMode", if (currentNav == SCREEN_MOVIES) 2 else 1)
                startActivity(intent)
                true
            }
            item.itemId == R.id.menu_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                // When the news tab is selected, settings open with initialView 11.
                if (bottomNav.selectedItemId == R.id.menu_news) intent.putExtra("initialView", 11)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Called after the drawer's state has been restored, so the toggle indicator matches
        // whether the drawer is open.
        drawerListener.syncState()
    }

    /**
     * Access can change while the activity is away, for example after sign-out. A currentNav that
     * is no longer allowed, including -1 or an id with no SCREEN_ACCESS entry, resolves to the
     * fallback screen.
     */
    override fun onResume() {
        super.onResume()
        val targetNav = validateNav(currentNav)
        if (currentNav != targetNav) {
            Log.v(LOG_TAG, "Navigating away; selected fragment not valid")
            tryScreenSwap(targetNav)
        }
        val account = session.account
        val accountId = account?.id ?: -1L
        // The my-systems filter needs an account. For example, with no account accountId is -1, so
        // a selected OPTION_MY_SYSTEMS falls back to all systems.
        val mySystemsWithoutAccount = selectedItemId == OPTION_MY_SYSTEMS && accountId == -1L
        if (mySystemsWithoutAccount) switchProducts(OPTION_ALL_SYSTEMS)
        displayAppReviewPromptIfApplicable()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate.
        outState.put("currentNav", currentNav)
        outState.put("lastNotificationChange", lastNotificationUpdate)
        outState.put("selectedItemId", selectedItemId)
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        lastNotificationUpdate = -1
        // The first matching branch wins. Signing out while on my systems switches to all systems.
        // A change of identity (CHANGE_FLAG_ID) to a signed-in session switches all systems to my
        // systems. Losing renter status while the queue is selected shows the first initial view.
        when {
            selectedItemId == OPTION_MY_SYSTEMS && !newSession.isAuthenticated -> switchProducts(OPTION_ALL_SYSTEMS)
            selectedItemId == OPTION_ALL_SYSTEMS && flags and SessionManager.CHANGE_FLAG_ID != 0L && newSession.isAuthenticated -> {
                switchProducts(OPTION_MY_SYSTEMS)
            }
            selectedItemId == SCREEN_Q && !newSession.isRenter -> showTab(INITIAL_VIEWS[0])
        }
        // MENU_VISIBILITY checks depend on the session, so the drawer rows are rebuilt.
        adapter.resetItems()
        updateCartBadge()
        invalidateOptionsMenu()
        // The guide is offered again only when the session identity changes, not on other session
        // updates.
        if (flags and SessionManager.CHANGE_FLAG_ID != 0L) displayQGuide()
    }

    /**
     * Formats the resource with args and passes the result straight to the alert.
     */
    override fun showErrorMessage(@StringRes stringResId: Int, vararg args: Any) {
        showErrorMessage(message = getString(stringResId, *args))
    }

    override fun showErrorMessage(@StringRes stringResId: Int) {
        // The resolved text goes through String.format with no arguments, so it is treated as a
        // format string.
        showErrorMessage(getString(stringResId), *emptyArray<Any>())
    }

    override fun showErrorMessage(format: String, vararg args: Any) {
        showErrorMessage(message = String.format(format, *args))
    }

    /**
     * Every overload ends here, and the alert is shown against the container view.
     */
    override fun showErrorMessage(message: String?) {
        showGenericAlert(container, message)
    }

    /**
     * Errors here appear as alerts, so there is no pane to hide.
     */
    override fun hideErrorPane() {}

    /**
     * With the default of -1, the first check after install is already due. Each later prompt
     * pushes the time forward by 6 hours, so resumes within that window return early. Only renters
     * are prompted, after PROMPT_DELAY_MS.
     */
    fun displayAppReviewPromptIfApplicable() {
        val nextMillis = sharedPrefs.getLong("nextReviewPromptMillis", -1)
        val now = System.currentTimeMillis()
        if (now <= nextMillis) return
        if (session.isRenter) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    displayRatePrompt()
                }
            }, PROMPT_DELAY_MS)
        }
    }

    /**
     * Returns true when the disclaimer was agreed to earlier or the country code is not in
     * R.array.eu_countries. Returns false after starting the disclaimer screen for an EU country.
     */
    private fun checkGdpr(): Boolean {
        if (sharedPrefs.getBoolean("gdprDisclaimer.agreed", false)) return true
        val countryCode = UpdateManager.countryCode
        val isEu = resources.getStringArray(R.array.eu_countries).contains(countryCode)
        if (isEu) {
            Log.v(LOG_TAG, "GDPR: Country code: $countryCode (EU)")
            val intent = Intent(this, SubActivity::class.java)
                .also { i -> i.putExtra("fragmentClass", GdprDisclaimerFragment::class.java.name) }
            startActivity(intent)
        } else {
            Log.v(LOG_TAG, "GDPR: Country code: $countryCode (non-EU)")
        }
        return !isEu
    }

    /**
     * The first start after an update shows the startup settings' notes for this version; a first
     * install only records its version.
     */
    private fun displayWhatsNew() {
        val lastVersion = sharedPrefs.getInt(Preferences.WHATS_NEW_VERSION, 0)
        if (lastVersion == BuildConfig.VERSION_CODE) return
        // The version is recorded before the check, so notes are shown at most once per version,
        // even when this version has none.
        sharedPrefs.edit { putInt(Preferences.WHATS_NEW_VERSION, BuildConfig.VERSION_CODE) }
        if (lastVersion == 0 || Config.startup.findVersionInfo(BuildConfig.VERSION_CODE) == null) return
        startActivity(Intent(this, SubActivity::class.java)
            .putExtra(SubActivity.EXTRA_FRAGMENT_CLASS_NAME, WhatsNewInterstitialFragment::class.java.name)
            .putExtra(SubActivity.EXTRA_FRAGMENT_ARGS, bundle { put(WhatsNewInterstitialFragment.ARG_VERSION, BuildConfig.VERSION_CODE) }))
    }

    /**
     * Needs a resumed activity, a signed-in account with the walkthrough enabled, and the guide
     * not hidden in preferences. An existing fragment tagged "qg" prevents a second copy.
     */
    private fun displayQGuide() {
        if (isFinishing || isPaused) return
        val account = session.account ?: return
        if (!account.queueWalkthroughEnabled) return
        if (Preferences.sharedPrefs.getBoolean("q.hideGuide", false)) return
        if (supportFragmentManager.findFragmentByTag("qg") != null) return
        Preferences.sharedPrefs.getBoolean("q.hideGuide", false)
        QGuideFragment().show(supportFragmentManager.beginTransaction(), "qg")
    }

    private fun displayRatePrompt() {
        // Checked again because the activity may have begun finishing during the posted delay.
        if (isFinishing) return
        val startupConfig = Config.startup
        if (!startupConfig.isAppReviewPromptEnabled) return
        // Rate opens the store and ends the prompts, Not now asks again in 7 days, No thanks never.
        alert {
            message = getText(R.string.app_review_prompt_text)
            RatePromptDialogBuilder(this@MainActivity).invoke(this)
        }
        // The 6-hour snooze is written right after the prompt is requested. Each button later
        // overwrites it.
        sharedPrefs.edit {
            // For example, a prompt shown at 12:00 makes the next one due no earlier than 18:00,
            // since 6 h is 21,600,000 ms.
            putLong("nextReviewPromptMillis", System.currentTimeMillis() + RATE_PROMPT_SNOOZE_SHORT_MS)
        }
    }

    /**
     * Returns whether the drawer should close. true means the action is complete without a screen
     * swap: another activity was started, the user signed out, or the filter changed. false leaves
     * the choice to the caller. For example, SCREEN_GAMES reaches else, is not expandable, and
     * returns false, so NavScreenViewHolder then calls tryScreenSwap(2).
     */
    private fun handleClick(item: NavItem): Boolean {
        var close = true
        when (item.id) {
            OPTION_SIGN_IN -> {
                val intent = Intent(this, SignInActivity::class.java)
                intent.putExtra("regMode", 0)
                startActivity(intent)
            }
            OPTION_SIGN_OUT -> signOut()
            OPTION_SETTINGS -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            OPTION_BUY_GC -> {
                val intent = Intent(this, BuyGiftCertActivity::class.java)
                startActivity(intent)
            }
            OPTION_REDEEM_GC -> {
                val intent = Intent(this, GiftCertActivity::class.java)
                startActivity(intent)
            }
            OPTION_SUPPORT -> {
                val intent = Intent(this, SubActivity::class.java)
                intent.putExtra("fragmentClass", SupportFragment::class.java.name)
                startActivity(intent)
            }
            OPTION_REWARDS -> {
                // Rewards open for the USA country code or for renters; everyone else sees the
                // region gate.
                val validRegion = "USA" == UpdateManager.countryCode || session.isRenter
                if (!validRegion) {
                    val intent = Intent(this, RegionGateActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(this, SubActivity::class.java)
                    intent.putExtra("fragmentClass", RewardsOverviewFragment::class.java.name)
                    startActivity(intent)
                }
            }
            OPTION_TRIAL -> {
                val intent = Intent(this, AttractActivity::class.java)
                intent.putExtra("justReg", true)
                startActivity(intent)
            }
            // Filter choices update the products fragment in place rather than swapping screens.
            OPTION_ALL_SYSTEMS, OPTION_MY_SYSTEMS -> switchProducts(item.id, item.subId)
            in SYSTEMS_RANGE -> switchProducts(item.id, item.subId)
            // Non-renters get the attract screen instead. Renters get false, so the caller swaps
            // to the queue.
            SCREEN_Q -> {
                if (!session.isRenter) {
                    startActivity(Intent(this, AttractActivity::class.java))
                } else {
                    close = false
                }
            }
            else -> {
                close = false
                // OPTION_SYSTEMS is the only expandable row. Clicking it shows or hides its
                // platform rows and keeps the drawer open.
                if (item.attrs anySet ATTR_EXPANDABLE) adapter.toggleExpansion(item.id)
            }
        }
        return close
    }

    private fun initSearchWidget(item: MenuItem) {
        val searchView = item.actionView
        // If the action view is not the AppCompat SearchView, the widget is left unbound.
        if (searchView is SearchView) {
            val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
            val searchableInfo = searchManager.getSearchableInfo(ComponentName(App.instance, ProductSearchActivity::class.java))
            searchView.setSearchableInfo(searchableInfo)
        }
    }

    /**
     * The last path segment of a deep link wins over EXTRA_VIEW. For example, a path ending in
     * "titleShipped" gives SCREEN_Q, and an intent with no data and no extra gives -1.
     */
    private fun navFromIntent(intent: Intent?): Int {
        return when (intent?.data?.lastPathSegment) {
            "rewards" -> OPTION_REWARDS
            "titleReceived", "titleShipped" -> SCREEN_Q
            else -> intent?.getIntExtra(EXTRA_VIEW, -1) ?: -1
        }
    }

    /**
     * Called by the bottom bar and after session changes. The !! requires the screen to be in
     * NAV_MAP. Returns true only after an actual swap; a paused activity returns false without
     * swapping.
     */
    private fun showTab(screen: Int): Boolean {
        val navItem = NAV_MAP[screen]!!
        val closeMenu = handleClick(navItem)
        if (closeMenu || isPaused) return false
        tryScreenSwap(screen)
        adapter.resetItems()
        return true
    }

    private fun signOut() {
        // Passing null to SessionManager.update is how this class signs out.
        SessionManager.update(null)
    }

    /**
     * Records the filter, then pushes the matching platform ids to the container fragment if it
     * listens. For example, OPTION_MY_SYSTEMS on the games tab sends the session's ConsoleGame
     * platform ids, a SYSTEMS_RANGE item sends its single platform, and OPTION_ALL_SYSTEMS, or my
     * systems on any other tab, sends null.
     */
    private fun switchProducts(itemId: Int, platformId: Int = -1) {
        selectedItemId = itemId
        val platformIds = when {
            itemId == OPTION_MY_SYSTEMS && selectedTabId == R.id.menu_games ->
                session.platformsOfType("ConsoleGame").toIntArray()
            itemId == OPTION_MY_SYSTEMS && selectedTabId == R.id.menu_movies -> session.platformsOfType("Movie").toIntArray()
            itemId in SYSTEMS_RANGE -> {
                // platformId comes from the row's subId, and the !! requires it to name a known
                // platform.
                val platform = Platform.getPlatform(platformId)!!
                intArrayOf(platform.id)
            }
            else -> null
        }
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        (fragment as? OnPlatformSelectedListener)?.onPlatformSelected(itemId, platformIds)
    }

    /**
     * Product screens start on my systems when the user is signed in with platforms, otherwise on
     * all systems. Any other screen id is stored as selectedItemId even when no fragment exists
     * for it. Only games, movies, queue, cart and news have fragments; any other id returns false.
     */
    private fun tryScreenSwap(screen: Int): Boolean {
        val session = session
        selectedItemId = when (screen) {
            SCREEN_GAMES, SCREEN_MOVIES -> if (session.isAuthenticated && !session.platforms.isEmpty()) OPTION_MY_SYSTEMS else OPTION_ALL_SYSTEMS
            else -> screen
        }
        val fragmentId = screen.toString()
        // A fragment already known under this tag is reused instead of being rebuilt, so its
        // arguments keep their earlier values.
        var fragment = supportFragmentManager.findFragmentByTag(fragmentId)
        if (fragment == null) {
            when (screen) {
                SCREEN_GAMES, SCREEN_MOVIES -> {
                    fragment = ProductsFragment()
                    val platformType = when (screen) {
                        SCREEN_MOVIES -> "Movie"
                        else -> "ConsoleGame"
                    }
                    fragment.arguments = bundle {
                        put(ProductsFragment.ARG_PLATFORM_TYPE, platformType)
                        put(ProductsFragment.ARG_DISPLAY_MODE, selectedItemId)
                        if (selectedItemId == OPTION_MY_SYSTEMS) {
                            put(ProductsFragment.ARG_PLATFORM_IDS, session.platformsOfType(platformType).toIntArray())
                        }
                    }
                }
                SCREEN_Q -> fragment = QueueFragment()
                SCREEN_CART -> fragment = CartFragment()
                SCREEN_NEWS -> fragment = NewsPlusFragment()
            }
        }
        if (fragment == null) return false
        val targetFragment = fragment
        runTransaction {
            setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            // Only a replacement adds a back stack entry, so the first screen placed has no entry
            // to pop.
            if (supportFragmentManager.findFragmentById(R.id.container) != null) addToBackStack(null)
            replace(R.id.container, targetFragment, fragmentId)
        }
        currentNav = screen
        // Platform rows belong to the previous screen, so any expanded group is collapsed after
        // the swap.
        adapter.collapseAll()
        return true
    }

    /**
     * Counts items in cart group 0. The badge is removed at 0 or below, shows the number up to 9
     * and "9+" above that; for example, 3 shows "3" and 12 shows "9+". The badge view is created
     * once and then reused.
     */
    private fun updateCartBadge() {
        // Relies on the bottom navigation view's first child being its menu view.
        val bnmv = bottomNav.getChildAt(0) as BottomNavigationMenuView
        // The cart is the fifth bottom navigation item
        val bniv = bnmv.getChildAt(4) as BottomNavigationItemView
        var badge: TextView? = bniv.findViewById(R.id.nav_badge)
        val itemCount = CartManager.itemCountInGroup(0)
        if (itemCount <= 0) {
            if (badge != null) bniv.removeView(badge)
            return
        }
        if (badge == null) {
            badge = bniv.inflate(R.layout.template_bottom_nav_badge) as TextView
            bniv.addView(badge)
        }
        badge.text = if (itemCount > 9) "9+" else itemCount.toString()
    }

    /**
     * Returns nav if its SCREEN_ACCESS entry allows the session. Ids with no entry, such as -1 or
     * OPTION_SETTINGS, count as not allowed and fall back to the first allowed INITIAL_VIEWS
     * entry, or to -1 if none is allowed.
     */
    private fun validateNav(nav: Int): Int {
        if (SCREEN_ACCESS[nav]?.allow(session) != true) {
            var validNav: Int? = null
            for (id in INITIAL_VIEWS) {
                // The !! requires every initial view to have a SCREEN_ACCESS entry.
                val attrs = SCREEN_ACCESS[id]!!
                if (attrs.allow(session)) {
                    validNav = id
                    break
                }
            }
            return validNav ?: -1
        }
        return nav
    }

    /**
     * Bit helpers for NavItem.attrs and state. For example, 0x03 unset 0x02 gives 0x01, and 0x01
     * toggle 0x01 gives 0.
     */
    infix fun Int.set(flag: Int) = this or flag
    infix fun Int.unset(flag: Int) = this and flag.inv()
    infix fun Int.toggle(flag: Int) = this xor flag
    infix fun Int.anySet(flag: Int) = this and flag != 0

    private abstract class NavItemViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: NavItem)
    }

    /**
     * Header and divider rows get all their content from their layouts, so bind has nothing to
     * set.
     */
    private class NavHeaderViewHolder constructor(itemView: View) : NavItemViewHolder(itemView) {
        override fun bind(item: NavItem) {

        }
    }

    /**
     * items is one flat list in which platform sub-item rows sit directly after their expandable
     * parent. Expanding or collapsing shifts the positions of all later rows.
     */
    private inner class NavAdapter : RecyclerView.Adapter<NavItemViewHolder>() {
        val items = ArrayList<NavItem>()

        fun collapseAll() {
            // filter makes a new list first, so toggleExpansion can change items while forEach
            // walks that list.
            items.filter { it.attrs anySet ATTR_EXPANDABLE && it.state anySet STATE_EXPANDED }.forEach { toggleExpansion(it.id) }
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Inserts all systems at position, then my systems if the session owns platforms of this
         * type, then every platform not marked unselectable. Returns the number of rows inserted;
         * for example, two owned platforms and three selectable platforms give 1 + 1 + 3 = 5.
         */
        fun injectSubItems(position: Int): Int {
            // Sub items only exist for the games and movies screens
            val systemTypeStr = when (currentNav) {
                SCREEN_GAMES -> "ConsoleGame"
                SCREEN_MOVIES -> "Movie"
                else -> return 0
            }
            var insertPosition = position + 1
            items.add(position, NavItem(OPTION_ALL_SYSTEMS, TYPE_SUBITEM, ATTR_SYSTEM, titleResId = R.string.all_systems))
            val myPlatformList = session.platformsOfType(systemTypeStr)
            if (!myPlatformList.isEmpty()) {
                items.add(insertPosition, NavItem(OPTION_MY_SYSTEMS, TYPE_SUBITEM, ATTR_SYSTEM, titleResId = R.string.my_systems))
                insertPosition++
            }
            val platforms = Config.startup.getPlatforms(systemTypeStr)
            val platformItems = platforms
                    .filter { it.selectable != false }
                    .mapIndexed { index, platform ->
                        return@mapIndexed NavItem(index + SYSTEMS_RANGE.first,
                            TYPE_SUBITEM, ATTR_SYSTEM, title = platform.name, subId = platform.id)
                    }
            items.addAll(insertPosition, platformItems)
            insertPosition += platformItems.size
            return insertPosition - position
        }

        /**
         * Rebuilds the rows from NAV_LIST with the header first. A row is kept if MENU_VISIBILITY
         * allows it for the session and, when it has activeNavs, only while currentNav is one of
         * them; dividers skip both checks. For example, on the news screen the systems group is
         * hidden.
         */
        fun resetItems() {
            items.clear()
            items.add(NavItem(HEADER, TYPE_HEADER))
            items += NAV_LIST.map { navId -> NAV_MAP[navId]!! }.filter { navItem ->
                navItem.state = 0
                if (navItem.type != TYPE_DIVIDER) {
                    val visibility = MENU_VISIBILITY[navItem.id]
                    if (visibility == null || !visibility.allow(session)) return@filter false
                    if (navItem.activeNavs != null && !navItem.activeNavs.contains(currentNav)) return@filter false
                }
                return@filter true
            }
            notifyDataSetChanged()
        }

        /**
         * First corrects the parent's EXPANDED bit to match the list, where expanded means a
         * sub-item row follows the parent. Then it removes or inserts the sub-item rows, sets one
         * toggle bit for the bind animation, flips EXPANDED, and rebinds the parent.
         */
        fun toggleExpansion(itemId: Int) {
            val parentPosition = items.indexOfFirst { it.id == itemId && it.attrs anySet ATTR_EXPANDABLE }
            if (parentPosition < 0) return
            val firstSubItemPosition = parentPosition + 1
            val navHeader = items[parentPosition]
            val collapsed = firstSubItemPosition >= items.size || items[firstSubItemPosition].type != TYPE_SUBITEM
            when {
                collapsed && navHeader.state anySet STATE_EXPANDED -> {
                    navHeader.state = navHeader.state unset STATE_EXPANDED
                    Log.w(LOG_TAG, "Expansion state corrected (to collapsed)")
                }
                !collapsed && navHeader.state.anySet(STATE_EXPANDED) == false -> {
                    navHeader.state = navHeader.state set STATE_EXPANDED
                    Log.w(LOG_TAG, "Expansion state corrected (to expanded)")
                }
            }
            navHeader.state = navHeader.state unset STATE_TOGGLE_MASK
            if (navHeader.state anySet STATE_EXPANDED) {
                // Positions are taken before any removal. Each removeAt at firstSubItemPosition
                // moves the next sub-item into that slot, so the fold removes exactly that run;
                // for example, a parent at 2 with rows 3..7 means five removals at 3.
                val subItemPositions = (firstSubItemPosition..items.lastIndex)
                        .takeWhile { items[it].type == TYPE_SUBITEM }
                val removeCount = subItemPositions.fold(0, { count, _ ->
                    items.removeAt(firstSubItemPosition)
                    return@fold count + 1
                })
                notifyItemRangeRemoved(firstSubItemPosition, removeCount)
                navHeader.state = navHeader.state set STATE_TOGGLE_COLLAPSE
            } else {
                notifyItemRangeInserted(firstSubItemPosition, injectSubItems(firstSubItemPosition))
                navHeader.state = navHeader.state set STATE_TOGGLE_EXPAND
            }
            navHeader.state = navHeader.state toggle STATE_EXPANDED
            notifyItemChanged(parentPosition)
        }

        override fun onBindViewHolder(holder: NavItemViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        /**
         * The view type is NavItem.type. TYPE_ITEM, and any type not listed, uses the screen row
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavItemViewHolder {
            return when (viewType) {
                TYPE_HEADER -> NavHeaderViewHolder(parent.inflate(R.layout.template_drawer_header))
                TYPE_DIVIDER -> DividerViewHolder(parent.inflate(R.layout.template_drawer_divider))
                TYPE_SUBITEM -> NavPlatformViewHolder(parent.inflate(R.layout.template_drawer_sub_item))
                else -> NavScreenViewHolder(parent.inflate(R.layout.template_drawer_item))
            }
        }
    }

    /**
     * Platform filter row. It is highlighted against selectedItemId, and a click runs handleClick,
     * which returns true for filter items, so the drawer closes.
     */
    private inner class NavPlatformViewHolder constructor(itemView: View) : NavItemViewHolder(itemView),
        View.OnClickListener {
        val title = itemView.findViewById<TextView>(R.id.sub_item_text)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(item: NavItem) {
            itemView.isSelected = (item.id == selectedItemId)
            title.text = item.text(itemView.context)
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            val item = adapter.items[position]
            val closeMenu = handleClick(item)
            if (closeMenu) {
                adapter.notifyItemChanged(position)
                drawerLayout.closeDrawer(drawerList)
            }
        }
    }

    /**
     * Row for a screen or option, highlighted against currentNav. A click runs handleClick first
     * and only calls tryScreenSwap when that returns false. The expandable systems row ends with
     * both false, so the drawer stays open.
     */
    private inner class NavScreenViewHolder constructor(itemView: View) : NavItemViewHolder(itemView), View.OnClickListener {
        val expandIcon = itemView.findViewById<ImageView>(R.id.expand_icon)
        val title = itemView.findViewById<TextView>(R.id.left_text)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(item: NavItem) {
            itemView.isSelected = (item.id == currentNav)
            title.text = item.text(itemView.context)
            expandIcon.visibility = if (item.attrs anySet ATTR_EXPANDABLE) View.VISIBLE else View.GONE
            if (item.attrs anySet ATTR_EXPANDABLE) {
                // The toggle bits set by toggleExpansion play a single rotation and are then
                // cleared, so a later rebind does not replay it.
                if (item.state anySet STATE_TOGGLE_MASK) {
                    val anim = AnimationUtils.loadAnimation(itemView.context, when {
                        item.state anySet STATE_TOGGLE_EXPAND -> R.anim.rotate_flipped_cw
                        else -> R.anim.rotate_flipped_ccw
                    })
                    expandIcon.startAnimation(anim)
                    item.state = item.state unset STATE_TOGGLE_MASK
                }
                expandIcon.setImageResource(when {
                    item.state anySet STATE_EXPANDED -> R.drawable.ic_expand_less_white
                    else -> R.drawable.ic_expand_more_white
                })
            }
        }

        override fun onClick(v: View?) {
            val position = adapterPosition
            val item = adapter.items[position]
            val closeMenu = handleClick(item) || tryScreenSwap(item.id)
            if (closeMenu) {
                adapter.notifyItemChanged(position)
                drawerLayout.closeDrawer(drawerList)
            }
        }
    }

    private class DividerViewHolder (itemView: View) : NavItemViewHolder(itemView) {
        override fun bind(item: NavItem) {

        }
    }

    /**
     * title, when set, takes precedence over titleResId. state is mutable and, for NAV_MAP
     * entries, is shared across adapter rebuilds.
     */
    private class NavItem constructor(val id: Int, val type: Int = TYPE_ITEM,
                                      val attrs: Int = 0, val title: String? = null,
                                      @StringRes val titleResId: Int = 0,
                                      val subId: Int = 0,
                                      val activeNavs: IntArray? = null) {
        var state = 0

        /**
         * Returns null when there is no title and context is null.
         */
        fun text(context: Context?): String? {
            return when (title) {
                null -> context?.getString(titleResId)
                else -> title
            }
        }
    }

    companion object {
        const val EXTRA_VIEW = "initialView"
        const val HEADER = 1
        const val OPTION_ALL_SYSTEMS = 100
        /**
         * Equals 101. Platform sub-item ids start at 102, so they never clash with the two filter
         * options.
         */
        const val OPTION_MY_SYSTEMS = OPTION_ALL_SYSTEMS + 1
        const val OPTION_REWARDS = 8
        const val OPTION_SYSTEMS = 4
        const val SCREEN_CART = 6
        const val SCREEN_GAMES = 2
        const val SCREEN_MOVIES = 3
        const val SCREEN_NEWS = 7
        const val SCREEN_Q = 5
        const val TRACKING_EVENT_CATEGORY_NEWS = "newsPlus"
        private val LOG_TAG = MainActivity::class.java.simpleName
        private val SYSTEMS_RANGE = 102..199
        private const val ATTR_EXPANDABLE = 0x01
        private const val ATTR_SYSTEM = 0x04
        private const val OPTION_BUY_GC = 15
        private const val OPTION_DIVIDER1 = 17
        private const val OPTION_DIVIDER2 = 18
        private const val OPTION_REDEEM_GC = 16
        private const val OPTION_SETTINGS = 12
        private const val OPTION_SIGN_IN = 9
        private const val OPTION_SIGN_OUT = 13
        private const val OPTION_SUPPORT = 10
        private const val OPTION_TRIAL = 14
        private const val PROMPT_DELAY_MS: Long = 1000
        private const val RATE_PROMPT_SNOOZE_LONG_MS: Long = 1000 * 60 * 60 * 24 * 7
        /**
         * 1000 * 60 * 60 * 6 = 21,600,000 ms, which is 6 hours.
         */
        private const val RATE_PROMPT_SNOOZE_SHORT_MS: Long = 1000 * 60 * 60 * 6
        private const val STATE_EXPANDED = 0x01
        private const val STATE_TOGGLE_COLLAPSE = 0x04
        private const val STATE_TOGGLE_EXPAND = 0x02
        /**
         * The mask combines STATE_TOGGLE_EXPAND (0x02) and STATE_TOGGLE_COLLAPSE (0x04) and leaves
         * the STATE_EXPANDED bit (0x01) untouched.
         */
        private const val STATE_TOGGLE_MASK = 0x06
        private const val TYPE_DIVIDER = 4
        private const val TYPE_HEADER = 1
        private const val TYPE_ITEM = 2
        private const val TYPE_SUBITEM = 3

        /**
         * One shared NavItem instance per id. resetItems and the view holders read and change
         * their state directly.
         */
        private val NAV_MAP = arrayOf(
                OPTION_SIGN_IN to NavItem(OPTION_SIGN_IN, titleResId = R.string.sign_in),
                OPTION_SYSTEMS to NavItem(OPTION_SYSTEMS, attrs = ATTR_EXPANDABLE, titleResId = R.string.systems, activeNavs = intArrayOf(SCREEN_GAMES, SCREEN_MOVIES)),
                SCREEN_GAMES to NavItem(SCREEN_GAMES, titleResId = R.string.games),
                SCREEN_MOVIES to NavItem(SCREEN_MOVIES, titleResId = R.string.movies),
                SCREEN_Q to NavItem(SCREEN_Q, titleResId = R.string.my_q),
                SCREEN_CART to NavItem(SCREEN_CART, titleResId = R.string.cart),
                SCREEN_NEWS to NavItem(SCREEN_NEWS, titleResId = R.string.news),
                OPTION_REWARDS to NavItem(OPTION_REWARDS, titleResId = R.string.rewards),
                OPTION_SETTINGS to NavItem(OPTION_SETTINGS, titleResId = R.string.settings),
                OPTION_BUY_GC to NavItem(OPTION_BUY_GC, titleResId = R.string.buy_gift_cert),
                OPTION_REDEEM_GC to NavItem(OPTION_REDEEM_GC, titleResId = R.string.redeem_gift_certificate),
                OPTION_DIVIDER1 to NavItem(OPTION_DIVIDER1, TYPE_DIVIDER),
                OPTION_DIVIDER2 to NavItem(OPTION_DIVIDER2, TYPE_DIVIDER),
                OPTION_SUPPORT to NavItem(OPTION_SUPPORT, titleResId = R.string.prilato_support),
                OPTION_SIGN_OUT to NavItem(OPTION_SIGN_OUT, titleResId = R.string.sign_out),
                OPTION_TRIAL to NavItem(OPTION_TRIAL, titleResId = R.string.start_free_trial_l)
        ).toMap()
        /**
         * Sets the drawer order. The game, movie, queue, cart and news screens are not listed, so
         * those screens are reached through the bottom bar.
         */
        private val NAV_LIST = arrayOf(OPTION_SIGN_IN,
                OPTION_SYSTEMS,
                OPTION_REWARDS,
                OPTION_SETTINGS,
                OPTION_DIVIDER1,
                OPTION_BUY_GC,
                OPTION_REDEEM_GC,
                OPTION_DIVIDER2,
                OPTION_SUPPORT,
                OPTION_SIGN_OUT,
                OPTION_TRIAL)
        /**
         * The fallback order for validateNav; games is the only entry.
         */
        private val INITIAL_VIEWS = arrayOf(SCREEN_GAMES)
        /**
         * Drawer rows with no entry here are never shown, except dividers, which resetItems does
         * not check.
         */
        private val MENU_VISIBILITY = hashMapOf(
                OPTION_SIGN_IN to AccessSpec(2),
                OPTION_SYSTEMS to AccessSpec(0),
                SCREEN_GAMES to AccessSpec(0),
                SCREEN_MOVIES to AccessSpec(0),
                OPTION_REWARDS to AccessSpec(0),
                OPTION_SETTINGS to AccessSpec(0),
                OPTION_BUY_GC to AccessSpec(0),
                OPTION_REDEEM_GC to AccessSpec(0),
                OPTION_SUPPORT to AccessSpec(0),
                OPTION_SIGN_OUT to AccessSpec(1),
                OPTION_TRIAL to AccessSpec(2))
        /**
         * validateNav rejects any id that has no entry here.
         */
        private val SCREEN_ACCESS = hashMapOf(
                OPTION_SYSTEMS to AccessSpec(0),
                SCREEN_GAMES to AccessSpec(0),
                SCREEN_MOVIES to AccessSpec(0),
                SCREEN_Q to AccessSpec(1),
                SCREEN_CART to AccessSpec(0),
                SCREEN_NEWS to AccessSpec(0),
                OPTION_REWARDS to AccessSpec(0))
        /**
         * Maps bottom menu items to screens. backStackChangedListener also searches it in reverse
         * to map a screen back to its item.
         */
        private val BOTTOM_MENU_ID_MAP = hashMapOf(
                R.id.menu_games to SCREEN_GAMES,
                R.id.menu_movies to SCREEN_MOVIES,
                R.id.menu_news to SCREEN_NEWS,
                R.id.menu_queue to SCREEN_Q,
                R.id.menu_cart to SCREEN_CART)
    }
}
