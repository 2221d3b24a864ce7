/*
 * Lets the user choose which game and movie platforms count as their systems, shown as a checkbox
 * list with checked platforms sorted first. The Adapter holds the checked platform ids. The
 * fragment seeds them from the session, then from an "api/initialize/get" response if the user has
 * not toggled anything yet, and restores them from saved state on recreation. The saveChanges flag
 * makes onPause send the ids to "api/account/updatePreferredPlatforms" and, on success, copy them
 * into the primary account through SessionManager.partialUpdate.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.response.initialize.GetResponse
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate

class SettingsSystemsFragment : BaseFragment() {

    private val itemAdapter = Adapter()
    /**
     * Dirty flag shared by toggleItem, updatePlatforms and the success callback. While it is true,
     * onPause posts the checked set and later server lists are not applied.
     */
    private var saveChanges = false

    override val analyticsPath: String?
        get() = "/Settings/MySystems"

    private fun saveChanges() {
        val parameters = UpdatePreferredPlatformsRequest(itemAdapter.checked.toList())
        val success = fun (@Suppress("UNUSED_PARAMETER") x: Void?) {
            saveChanges = false
            // On success the flag is cleared and the account's preferredPlatforms becomes the
            // current checked ids, so the session matches the list on screen.
            SessionManager.partialUpdate(SessionManager.primary.account!!.copy(preferredPlatforms = itemAdapter.checked.toList()))
        }
        val failure = fun (failure: APIError?) {
            // A null error or null error message falls back to a generic localized message. If the
            // fragment is detached, activity is null and so is the message.
            val message = failure?.message ?: activity?.getString(R.string.registration_error_try_later)
            showErrorMessage(message)
        }
        RequestManager.addRequest(RequestManager.createRequest(session.token, "api/account/updatePreferredPlatforms", Void::class.java, parameters, success, failure))
    }

    private fun updatePlatforms() {
        RequestManager.addRequest(RequestManager.createRequest(session.token, "api/initialize/get", GetResponse::class.java, { response ->
            val platforms = response?.userResponse?.account?.preferredPlatforms
            // The server list is applied only while nothing is dirty, so it never overwrites a
            // user's toggles.
            if (platforms != null && !saveChanges) {
                itemAdapter.reset(platforms)
                // If the server differs from the session, the flag is set so the list is saved on
                // pause and then written into the session. Example: session {1,2} and server [2,3]
                // differ, so the flag becomes true.
                saveChanges = saveChanges || HashSet(platforms) != session.platforms
            }
        }, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.my_systems)
        // On recreation the checked ids come from the Bundle and no fetch is made. Only a first
        // creation seeds from the session and queries the server.
        if (savedInstanceState != null) {
            itemAdapter.restoreState("adapter", savedInstanceState)
        } else {
            itemAdapter.reset(session.platforms.toList())
            updatePlatforms()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }
        val v: View = inflater.inflate(R.layout.fragment_settings_systems, container, false)
        val recyclerView = v.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = itemAdapter
        return v
    }

    override fun onPause() {
        super.onPause()
        if (saveChanges) {
            saveChanges()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        itemAdapter.saveState("adapter", outState)
    }

    override fun onSessionChange(newSession: Session, oldSession: Session, flags: Long) {
        super.onSessionChange(newSession, oldSession, flags)
        // Replaces the checked set with the session's platforms, discarding local toggles, but
        // leaves the saveChanges flag as it was.
        itemAdapter.reset(session.platforms.toList())
    }

    inner class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(layoutId = R.id.checkbox)
        var checkbox: CheckBox? = null
            private set

        fun bind(item: Item, checked: Boolean) {
            checkbox!!.text = item.caption
            checkbox!!.isChecked = checked
        }

        init {
            bindViews(v, this)
            // Clicking anywhere on the row toggles it. Clicks that arrive while the position is
            // NO_POSITION, during pending layout changes, are ignored.
            v.setOnClickListener { val position = this@ItemViewHolder.adapterPosition; if (position != RecyclerView.NO_POSITION) { itemAdapter.toggleItem(position) } }
        }
    }

    class Item : Parcelable, Comparable<Item> {
        val id: Int
        val order: Int
        val caption: String?

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The Parcel constructor reads the fields in this same order: id, order, caption.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(id)
            dest.writeInt(order)
            dest.writeString(caption)
        }

        constructor(id: Int, order: Int, caption: String?) {
            this.id = id
            this.order = order
            this.caption = caption
        }

        constructor(source: Parcel) {
            id = source.readInt()
            order = source.readInt()
            caption = source.readString()
        }

        /**
         * Compares by the order field only. Adapter.reorder uses its own comparator.
         */
        override fun compareTo(other: Item): Int {
            return order.compareTo(other.order)
        }

        companion object CREATOR : Parcelable.Creator<Item> {
            override fun createFromParcel(source: Parcel): Item {
                return Item(source)
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }
    }

    inner class Adapter : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * Games platforms come before movies platforms, and a null selectable counts as
         * selectable. Each order is the index in this filtered list, so unchecked items fall back
         * to this sequence.
         */
        val items = ((Config.startup.games.platforms + Config.startup.movies.platforms)
                .filter { it.selectable ?: true } // only selectable platforms
                .mapIndexed { i, p -> Item(p.id, i, p.name) }) // add numbers for clean ordering
                .toMutableList()
        val checked = HashSet<Int>()

        init {
            // Item ids are platform ids, which getItemId returns.
            setHasStableIds(true)
        }

        fun toggleItem(pos: Int) {
            val item = items.getOrNull(pos)
            if (item != null) {
                // remove returns false when the id is absent, so one call both tests and unchecks.
                if (!checked.remove(item.id)) {
                    checked.add(item.id)
                }
                saveChanges = true
                reorder()
            }
        }

        fun reset(platforms: List<Int>) {
            checked.clear()
            checked.addAll(platforms)
            reorder()
        }

        fun reorder() {
            // false sorts before true, so checked items come first, with ties broken by order.
            // Example: orders 0,1,2 with only order 2 checked sort as 2,0,1.
            items.sortWith(compareBy<Item> {
                !checked.contains(it.id)
            }.thenBy {
                it.order
            })
            notifyDataSetChanged()
        }

        fun restoreState(prefix: String, inState: Bundle) {
            // Adds to the existing set without clearing it. A missing key leaves the set
            // unchanged.
            inState.getIntArray("$prefix-checked")?.let { checked.addAll(it.toList()) }
            reorder()
        }

        fun saveState(prefix: String, outState: Bundle) {
            // With the prefix "adapter", the key is "adapter-checked".
            outState.putIntArray("$prefix-checked", checked.toIntArray())
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return items[position].id.toLong()
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // getOrNull skips binding for a position outside the list.
            val item = items.getOrNull(position)
            if (item != null) {
                holder.bind(item, checked.contains(item.id))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val v: View = parent.inflate(R.layout.template_convo_checkbox_option)
            return ItemViewHolder(v)
        }
    }

    /**
     * Request body for the update call. It carries the checked ids as a list.
     */
    private class UpdatePreferredPlatformsRequest(val selectedPlatforms: List<Int>? = null)

}
