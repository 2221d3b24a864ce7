/*
 * Shows the products followed for the news feed, with an Unfollow button on each. The list comes
 * from FollowManager.following and is rebuilt by refresh(), which runs when the view is built and
 * on every FollowManager broadcast. The receiver is registered in onStart before
 * FollowManager.refresh() and removed in onStop, so the answer to that refresh reaches the list
 * while the screen is visible.
 */
package com.prilato.android.gamecenter.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilato.android.gamecenter.FollowManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible

/**
 * The news feed's settings: the products the account follows (FollowManager), each with an
 * Unfollow button. The list is fetched again on open and follows FollowManager's broadcasts.
 */
class SettingsNewsPlusFragment : BaseFragment() {

    @BindView(layoutId = R.id.list)
    private var listView: ListView? = null

    @BindView(layoutId = R.id.empty)
    private var emptyView: View? = null

    /**
     * Every broadcast rebuilds the list; an error event also shows a message first.
     */
    private val followReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(FollowManager.EXTRA_EVENT, -1) == FollowManager.EVENT_ERROR) {
                showErrorMessage(R.string.error_updating_follow_status)
            }
            refresh()
        }
    }

    override val analyticsPath: String?
        get() = "/Settings/NewsPlus"

    private fun refresh() {
        // Returns when the view is not bound, for example when a broadcast comes in between views.
        val list = listView ?: return
        // Sorted by id so the rows keep a steady order between rebuilds.
        val ids = FollowManager.following.sorted()
        emptyView!!.setVisible(ids.isEmpty())
        // Resource 0 is never inflated, because getView builds every row itself.
        list.adapter = object : ArrayAdapter<Long>(list.context, 0, ids) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled row is reused; its title and button are reset below, so nothing from
                // its old product stays.
                val row = convertView ?: parent.inflate(R.layout.template_settings_news_plus_item)
                val productId = getItem(position)!!
                row.findViewById<TextView>(R.id.title).text = getString(R.string.followed_product_f, productId)
                // The row is not removed here; the list changes when FollowManager's broadcast
                // calls refresh().
                row.findViewById<View>(R.id.unfollow).setOnClickListener { FollowManager.unfollow(productId) }
                return row
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.news_plus_following)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        val view = container.inflate(R.layout.fragment_settings_news_plus)
        bindViews(view, this)
        refresh()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Registered before the refresh call below, so its broadcast is not missed.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(followReceiver, IntentFilter(FollowManager.ACTION))
        FollowManager.refresh()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(followReceiver)
        super.onStop()
    }
}
