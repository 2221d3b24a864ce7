/*
 * Shows the settings screens this session may open and opens the one tapped. refresh keeps the
 * entries whose SettingsActivity.ACCESS rule allows the session, in ENTRIES order. It stores them
 * in `shown` and gives their labels to the list adapter, so row i of the list is `shown[i]`. The
 * click listener maps a tapped row back to its screen id through `shown` and passes it to
 * SettingsActivity.showScreen. refresh runs when the view is created and on every session change,
 * so the rows follow sign-in and sign-out.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.activity.SettingsActivity
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate

/**
 * The settings hub's list: each screen the session may open (SettingsActivity.ACCESS), opened
 * through SettingsActivity.showScreen. The list follows sign-in and sign-out.
 */
class SettingsSelectorFragment : BaseFragment() {

    @BindView(layoutId = R.id.list)
    private var listView: ListView? = null

    /**
     * Must always be replaced together with the adapter; otherwise a tapped position would map to
     * the wrong screen or past the end.
     */
    private var shown: List<Pair<Int, Int>> = emptyList()

    override val analyticsPath: String?
        get() = "/Settings"

    private fun refresh() {
        // Does nothing until the view is bound, for example when the session changes before
        // onCreateView.
        val list = listView ?: return
        // An id with no entry in ACCESS yields null, which is not true, so that screen is hidden.
        // For example, if OPT_VERSION had no rule, the list would end with "open source licenses".
        shown = ENTRIES.filter { SettingsActivity.ACCESS[it.first]?.allow(session) == true }
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1,
                shown.map { getString(it.second) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val view = container.inflate(R.layout.fragment_settings_selector)
        bindViews(view, this)
        // `shown` is read at click time, so the position matches the list from the latest refresh.
        // In an activity that is not a SettingsActivity, taps do nothing.
        listView!!.setOnItemClickListener { _, _, position, _ ->
            (activity as? SettingsActivity)?.showScreen(shown[position].first)
        }
        // Runs after bindViews, so listView is set and the list fills with the current session's
        // screens.
        refresh()
        return view
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        // The new session may allow different screens, for example once signed out.
        refresh()
    }

    /**
     * The ids are the same SettingsActivity constants that ACCESS is keyed by and that showScreen
     * receives.
     */
    companion object {
        /** Screen id and its label, in the order listed. */
        private val ENTRIES = listOf(
                SettingsActivity.OPT_MEMBERSHIP_PLAN to R.string.membership_plan,
                SettingsActivity.OPT_REAC_MEMBERSHIP to R.string.reactivate_membership,
                SettingsActivity.OPT_EMAIL_AND_PASSWORD to R.string.update_email_password,
                SettingsActivity.OPT_MY_SYSTEMS to R.string.my_systems,
                SettingsActivity.OPT_CTRLS_XSRIES to R.string.controllers_and_accessories,
                SettingsActivity.OPT_SOCIAL_SIGNIN to R.string.social_sign_in,
                SettingsActivity.OPT_PUSH_NOTIFS to R.string.push_notifications,
                SettingsActivity.OPT_PARENTAL_CTLS to R.string.parental_controls,
                SettingsActivity.OPT_SHIP_ADDR_INFO to R.string.shipping_address,
                SettingsActivity.OPT_BILLING_INFO to R.string.billing_information,
                SettingsActivity.OPT_SHIP_PREFS to R.string.shipping_preferences,
                SettingsActivity.OPT_NEWS_PLUS to R.string.news_plus_following,
                SettingsActivity.OPT_RENT_HISTORY to R.string.rental_history,
                SettingsActivity.OPT_PURCH_HISTORY to R.string.purchase_history,
                SettingsActivity.OPT_SUB_HISTORY to R.string.subscription_history,
                SettingsActivity.OPT_BILLING_HISTORY to R.string.billing_history,
                SettingsActivity.OPT_COUPONS to R.string.coupons,
                SettingsActivity.OPT_BUY_GIFT_CERT to R.string.buy_gift_cert,
                SettingsActivity.OPT_REDEEM_GIFT_CERT to R.string.redeem_gift_certificate,
                SettingsActivity.OPT_ADD_TESTIMONIAL to R.string.add_testimonial,
                SettingsActivity.OPT_VIEW_TOS to R.string.terms_of_use,
                SettingsActivity.OPT_VIEW_PRIV_POLICY to R.string.privacy_policy,
                SettingsActivity.OPT_VIEW_OSS_LICENSES to R.string.open_source_licenses,
                SettingsActivity.OPT_VERSION to R.string.about_version)
    }
}
