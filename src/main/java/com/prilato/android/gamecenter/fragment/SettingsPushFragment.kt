/*
 * Shows the user's push notification preferences as a list of switch rows, loads them from the
 * server and sends changes back. On create, the list comes from saved instance state if there is
 * any, otherwise from an "api/Preferences" request. Tapping a row flips the shared Preference
 * object in place without any request. The adapter keeps a snapshot of each item's isEnabled value
 * from the last load or restore. When the fragment pauses, any difference from that snapshot sends
 * the whole list to "api/UpdatePreferences", and the server's reply replaces both the list and the
 * snapshot.
 */
package com.prilato.android.gamecenter.fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.push.`object`.Preference
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newPushRequest
import com.prilato.android.gamecenter.service.notificationIconResource
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.toast

class SettingsPushFragment : BaseFragment() {

    companion object {

        private val LOG_TAG = SettingsPushFragment::class.java.simpleName
    }

    @BindView(layoutId = R.id.empty_text)
    private var emptyText: View? = null

    private val adapter = Adapter()

    /**
     * Shows the empty text while the adapter has no items. It is registered in onCreate, before
     * any view exists, so emptyText can still be null there; onCreateView calls it once by hand
     * after binding.
     */
    private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            emptyText?.let { it.setVisible(adapter.items.isEmpty()) }
        }
    }

    /**
     * The Switch cannot be clicked, so every tap reaches the row's click listener, which is the
     * only place that changes a preference's state.
     */
    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        @BindView(layoutId = R.id.icon)
        var icon: ImageView? = null
            private set

        @BindView(layoutId = R.id.sweetch)
        var sweetch: Switch? = null
            private set

        @BindView(layoutId = R.id.title)
        var title: TextView? = null
            private set

        init {
            bindViews(itemView, this)

            itemView.setOnClickListener(this)

            icon!!.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

            sweetch!!.isClickable = false
        }

        override fun onClick(v: View) {
            val item = adapter.items[adapterPosition]

            // This changes the same Preference object held in adapter.items, so hasChanged sees
            // the toggle on the next pause without any notify call.
            item.isEnabled = !item.isEnabled

            sweetch!!.isChecked = item.isEnabled
        }

        fun bind(item: Preference) {
            title!!.text = item.title
            sweetch!!.isChecked = item.isEnabled

            val resId = notificationIconResource(item.typeUri)
            // A zero result means the type has no icon; INVISIBLE still keeps the icon's space, so
            // titles stay lined up across rows.
            if (resId != 0) {
                icon!!.setImageResource(resId)
                icon!!.visibility = View.VISIBLE
            } else {
                icon!!.visibility = View.INVISIBLE
            }
        }

    }

    private inner class Adapter : RecyclerView.Adapter<ItemHolder>() {

        val items: MutableList<Preference> = ArrayList()

        /**
         * Holds isEnabled values by index, parallel to items, as they stood after the last reset
         * or restore.
         */
        val lastSyncedState: MutableList<Boolean> = ArrayList()

        init {
            setHasStableIds(true)
        }

        override fun getItemCount() = items.size

        override fun getItemId(position: Int) = position.toLong()

        /**
         * For example, items enabled as [true, false] against a snapshot of [true, true] differ at
         * index 1, so this returns true. Different sizes count as changed without comparing
         * values.
         */
        fun hasChanged(): Boolean {
            return if (items.size != lastSyncedState.size) {
                true
            } else {
                val changed = items
                    .withIndex()
                    .filter { indexedValue ->
                        indexedValue.value.isEnabled != lastSyncedState[indexedValue.index]
                    }

                changed.isNotEmpty()
            }
        }

        fun reset(prefs: List<Preference>) {
            items.clear()
            // The sort runs before resetSyncState, so the snapshot indexes match the sorted order
            // that hasChanged compares against.
            items.addAll(prefs.sortedBy { it.displayCategory })

            resetSyncState()

            notifyDataSetChanged()
        }

        fun resetSyncState() {
            lastSyncedState.clear()
            items.forEach { lastSyncedState.add(it.isEnabled) }
        }

        /**
         * Does not notify observers; onCreate calls it before the observer is registered and
         * before a view exists. The snapshot is taken from the restored values, so those values
         * count as already synced.
         */
        fun restoreState(savedInstanceState: Bundle) {
            savedInstanceState.getParcelableArrayList<Preference>("_items")?.let { state ->
                items.clear()
                items.addAll(state)

                resetSyncState()
            }
        }

        fun saveState(outState: Bundle) {
            // The cast holds because items is created as an ArrayList.
            outState.putParcelableArrayList("_items", items as ArrayList<Preference>)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return ItemHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.template_preference, parent, false
                )
            )
        }

    }

    /**
     * On success, the server list replaces the adapter content and snapshot. On error, the error's
     * message is shown, or a fallback string when there is none.
     */
    private fun loadPreferences() {
        RequestManager.addRequest(newPushRequest<PreferencesResponse>(
            token = session.token,
            apiPath = "api/Preferences",
            content = null,
            onSuccess = { response -> adapter.reset(response!!.prefs) },
            onError = { error ->
                this@SettingsPushFragment.toast(error?.message ?: this@SettingsPushFragment.getString(R.string.list_of_notifications_temporarily_unavailable))
            }
        ))
    }

    /**
     * On success, the returned list becomes the new baseline, so hasChanged is false until the
     * next toggle.
     */
    private fun savePreferences(items: List<Preference>) {
        RequestManager.addRequest(newPushRequest<PreferencesResponse>(
            token = session.token,
            apiPath = "api/UpdatePreferences",
            content = UpdatePreferencesRequest(items),
            onSuccess = { response -> adapter.reset(response!!.prefs) },
            onError = {
                this@SettingsPushFragment.toast(R.string.error_saving_changes)
            }
        ))
    }

    override val analyticsPath: String?
        get() = "/Settings/PushNotifications"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        setTitle(R.string.push_notifications)

        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState)
        }

        adapter.registerAdapterDataObserver(adapterDataObserver)

        // Loads from the server when nothing was restored, and also when the restored list was
        // empty.
        if (adapter.items.isEmpty()) {
            loadPreferences()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val inflatedView = inflater.inflate(R.layout.fragment_settings_push, container, false)

        bindViews(inflatedView, this)

        (inflatedView.findViewById<View>(R.id.recycler_view) as RecyclerView).run {
            setHasFixedSize(true)

            layoutManager = LinearLayoutManager(container.context, LinearLayoutManager.VERTICAL, false)

            adapter = this@SettingsPushFragment.adapter
        }

        // Sets the empty text's visibility for data restored or loaded before this view existed.
        adapterDataObserver.onChanged()

        return inflatedView
    }

    override fun onDestroy() {
        adapter.unregisterAdapterDataObserver(adapterDataObserver)

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        // Each pause with differences sends one request containing the full list, not only the
        // changed items.
        if (adapter.hasChanged()) {
            Log.v(LOG_TAG, "Changes detected; saving preferences")

            savePreferences(adapter.items)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        adapter.saveState(outState)
    }

    /**
     * Defaults to an empty list.
     */
    private class PreferencesResponse(val prefs: List<Preference> = ArrayList())

    private class UpdatePreferencesRequest(val prefs: List<Preference>)

}
