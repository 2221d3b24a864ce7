/*
 * A two-tab fragment ("all" and "following") puts a child fragment into R.id.content, chosen by a
 * presentation mode built from the tab, the sign-in state and a count of followed items. showTab
 * selects the tab, works out the mode, replaces the child and sets the sign-in message; tab
 * clicks, session changes and follow-count updates all lead to it. While the fragment is not
 * resumed, session and count changes only set reloadTab, and onResume replays showTab if the
 * following tab is selected. The selected tab and the count survive recreation through the
 * saved-state bundle, and a shared preference keeps the banner hidden once it has been dismissed.
 */
package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.activity.RegActivity
import com.prilato.android.gamecenter.activity.SettingsActivity
import com.prilato.android.gamecenter.api.retail.`object`.ProductContentMediaItem
import com.prilato.android.gamecenter.api.retail.`object`.ProductLite
import com.prilato.android.gamecenter.widget.BannerView
import com.google.android.material.tabs.TabLayout

import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setGone
import androidx.core.content.edit

class NewsPlusFragment : BaseFragment() {

    /**
     * Pairs feed media items, wrapped in a Container, with related products; both lists start
     * empty and mutable.
     */
    class GetContentFeedPageResponse(
        val contentItems: Container = Container(),

        val relatedProducts: MutableList<ProductLite> = mutableListOf()
    ) {

        class Container(
            val items: MutableList<ProductContentMediaItem> = mutableListOf()
        )
    }

    @BindView(layoutId = R.id.banner)
    private var banner: BannerView? = null

    @BindView(layoutId = R.id.message)
    private var message: TextView? = null

    @BindView(layoutId = R.id.tab_layout)
    private var tabLayout: TabLayout? = null

    /**
     * Only crossing 1 matters: below 1 the following tab shows onboarding, and 1 or more shows the
     * normal list.
     */
    private var followedItemsCount = 0

    /**
     * Marks a refresh owed to the following tab while not resumed; onResume uses it and clears it.
     */
    private var reloadTab = false

    private var selectedTab = 0

    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {

        override fun onTabReselected(tab: TabLayout.Tab?) {}

        override fun onTabSelected(tab: TabLayout.Tab?) {
            showTab(tab!!.position)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
    }


    /**
     * The order of checks decides the mode: the all tab wins whatever the sign-in state. Example:
     * tab 1, signed in, count 0 gives MODE_ONBOARD; the same with count 4 gives
     * MODE_FOLLOWING_NORMAL.
     */
    private fun getPresentationMode(tabPos: Int): Int {
        val isAllTab = tabPos != TAB_POS_FOLLOWING
        return when {
            isAllTab -> MODE_ALL
            !session.isAuthenticated -> MODE_UNAUTHED
            followedItemsCount < 1 -> MODE_ONBOARD
            else -> MODE_FOLLOWING_NORMAL
        }
    }

    private fun openSettings() {
        activity?.let { ctxt ->
            val settingsIntent = Intent(activity!!, SettingsActivity::class.java)
            settingsIntent.putExtra("initialView", 11)
            ctxt.startActivity(settingsIntent)
        }
    }

    private fun showTab(tabPos: Int) {
        // Selects the tab in code only when showTab was not started by a click on that same tab.
        val isTabUpdateRequired = tabPos != tabLayout!!.selectedTabPosition
        if (isTabUpdateRequired) {
            val newTab = tabLayout!!.getTabAt(tabPos)
            newTab?.select()
        }
        selectedTab = tabPos
        val mode = getPresentationMode(tabPos)
        val transaction = childFragmentManager.beginTransaction()
        // MODE_UNAUTHED shows a sign-in form using this screen's layout, MODE_ONBOARD shows
        // onboarding, MODE_FOLLOWING_NORMAL shows the list with displayMode 1, and the remaining
        // MODE_ALL shows it with displayMode 0.
        transaction.replace(R.id.content, when (mode) {
            MODE_UNAUTHED -> SignInFragment().apply {
                arguments = bundle { bundle ->
                    bundle.put("layoutResId", R.layout.fragment_sign_in_newsplus)
                    bundle.put("regMode", 2)
                    bundle.put("eventOnComplete", RegActivity.EventData("newsPlus", "signupNews"))
                }
            }
            MODE_ONBOARD -> NewsPlusOnboardFragment()
            MODE_FOLLOWING_NORMAL -> NewsPlusListFragment().apply {
                arguments = bundle { bundle ->
                    bundle.put("displayMode", 1)
                }
            }
            else -> NewsPlusListFragment().apply {
                arguments = bundle { bundle ->
                    bundle.put("displayMode", 0)
                }
            }
        })
        transaction.commit()
        toggleMessage(tabPos)
    }

    /**
     * The message is visible only in MODE_UNAUTHED and hidden in every other mode.
     */
    private fun toggleMessage(tabPos: Int) {
        val mode = getPresentationMode(tabPos)
        when (mode) {
            MODE_UNAUTHED -> {
                message!!.setText(R.string.sign_in_to_follow_etc)
                message!!.visibility = View.VISIBLE
            }
            else -> {
                message!!.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Signed-in users start on the following tab and others on the all tab, both when there is
        // no saved state and when the key is missing.
        selectedTab = savedInstanceState?.getInt("selectedTab", if (session.isAuthenticated) TAB_POS_FOLLOWING else TAB_POS_ALL)
            ?: if (session.isAuthenticated) TAB_POS_FOLLOWING else TAB_POS_ALL
        // A fresh start assumes a count of 1, so the following tab opens on the list rather than
        // onboarding until updateFollowedCount reports a real value.
        followedItemsCount = savedInstanceState?.getInt("followedItemsCount", 0) ?: 1
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_news_plus, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container no view is inflated, so no views are bound.
        if (container == null) {
            return null
        }
        val rootView = inflater.inflate(R.layout.fragment_news_plus, container, false)
        bindViews(rootView, this)
        // Create the tabs
        tabLayout!!.addTab(tabLayout!!.newTab().apply { text = getString(R.string.all_games); tag = TAB_POS_ALL })
        tabLayout!!.addTab(tabLayout!!.newTab().apply { text = getString(R.string.following); tag = TAB_POS_FOLLOWING })
        // The first selection happens before the listener is attached, so it does not call showTab
        // itself.
        tabLayout!!.getTabAt(selectedTab)?.select()
        tabLayout!!.addOnTabSelectedListener(tabSelectedListener)
        toggleMessage(selectedTab)
        // After recreation the child fragment manager restores the earlier child, and replacing it
        // here would throw that child away.
        if (childFragmentManager.findFragmentById(R.id.content) == null) {
            showTab(selectedTab)
        }
        // A click opens settings and hides the banner, while close only stores the flag; both
        // store it, so setGone keeps the banner hidden on later views.
        with(banner!!) {
            setOnBannerClickListener {
                openSettings()
                sharedPrefs.edit { putBoolean("hideNpPrefsPrompt", true) }
                banner!!.visibility = View.GONE
            }
            setOnBannerCloseListener {
                sharedPrefs.edit { putBoolean("hideNpPrefsPrompt", true) }
            }
            setGone(sharedPrefs.getBoolean("hideNpPrefsPrompt", false))
        }
        return rootView
    }

    override fun onDestroyView() {
        // The listener belongs to the TabLayout of the view being destroyed.
        tabLayout!!.removeOnTabSelectedListener(tabSelectedListener)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_settings -> {
                openSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        if (reloadTab) {
            if (tabLayout!!.selectedTabPosition == TAB_POS_FOLLOWING) {
                showTab(TAB_POS_FOLLOWING)
            }
            reloadTab = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the tab actually shown, not the selectedTab field.
        outState.put("selectedTab", tabLayout!!.selectedTabPosition)
        outState.put("followedItemsCount", followedItemsCount)
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        // Only a change of account counts. When resumed this switches to the following tab even
        // from the all tab; otherwise the reload in onResume happens only if the following tab is
        // selected.
        if (newSession.accountId != oldSession.accountId) {
            // The authed user has changed (might have signed out) -> update the active tab
            if (isResumed) {
                // Active
                showTab(TAB_POS_FOLLOWING)
            } else {
                reloadTab = true
            }
        }
    }

    /**
     * The count is always stored, but the child is rebuilt only on the following tab and only when
     * the count crosses 1: 0 to 3 swaps onboarding for the list, while 2 to 5 changes nothing.
     */
    fun updateFollowedCount(updatedCount: Int) {
        val oldCount = followedItemsCount
        followedItemsCount = updatedCount
        Log.v(LOG_TAG, "Follow count change: $oldCount > $updatedCount")
        if (tabLayout!!.selectedTabPosition != TAB_POS_FOLLOWING) {
            return
        }
        if ((oldCount < 1 && updatedCount >= 1) || (oldCount >= 1 && updatedCount < 1)) {
            if (isResumed) {
                // Active
                showTab(TAB_POS_FOLLOWING)
            } else {
                reloadTab = true
            }
        }
    }

    companion object {

        private val LOG_TAG = NewsPlusFragment::class.java.simpleName

        const val TRACKING_EVENT_CATEGORY = "newsPlus"

        /**
         * Results of getPresentationMode, used only inside this fragment.
         */
        private const val MODE_ALL = 0
        private const val MODE_UNAUTHED = 1
        private const val MODE_ONBOARD = 2
        private const val MODE_FOLLOWING_NORMAL = 3

        /**
         * These positions match the order in which onCreateView adds the tabs.
         */
        private const val TAB_POS_ALL = 0
        private const val TAB_POS_FOLLOWING = 1
    }
}
