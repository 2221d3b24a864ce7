/*
 * Lists the push API's notifications for the session in a RecyclerView and opens each one's target
 * on tap. The list is fetched from api/Notifications only when no saved copy exists. Otherwise,
 * onCreate refills the adapter from the "_items" array written in onSaveInstanceState, before any
 * view exists. The adapter owns the items and also sets the empty text's visibility, but that view
 * can still be unbound at this point, so onCreateView sets the visibility again once views are
 * bound.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.push.`object`.Notification
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newPushRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.setImageUrl
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.service.PushFcmListenerService
import com.prilato.android.gamecenter.service.notificationIconResource

/**
 * The account's notifications as the push API keeps them. A tap opens what the notification
 * points at, as a tap on the system notification does.
 */
class NotificationListFragment : BaseFragment() {

    @BindView(layoutId = R.id.empty_text)
    private var emptyText: View? = null

    /**
     * Created with the fragment rather than the view, so the items survive view recreation and can
     * be saved.
     */
    private val adapter = Adapter()

    private inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        @BindView(layoutId = R.id.icon_boxart)
        var icon: ImageView? = null
            private set

        @BindView(layoutId = R.id.title)
        var title: TextView? = null
            private set

        @BindView(layoutId = R.id.description)
        var description: TextView? = null
            private set

        @BindView(layoutId = R.id.received)
        var received: TextView? = null
            private set

        init {
            // Views are bound once per holder; bind only changes their content.
            bindViews(itemView, this)

            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is NO_POSITION (-1) while a row is being removed or rebound;
            // getOrNull then gives null and the tap is ignored.
            val notification = adapter.items.getOrNull(adapterPosition) ?: return
            // The same intent and extras as the system notification's
            startActivity(PushFcmListenerService.createOpenIntent(notification, v.context))
        }

        fun bind(item: Notification) {
            title!!.text = item.title
            description!!.text = item.description
            // Date and time follow the device's locale and its 12- or 24-hour setting, joined by a
            // space.
            received!!.text = item.received.toString(DateFormat.getMediumDateFormat(itemView.context)) + " " +
                    item.received.toString(DateFormat.getTimeFormat(itemView.context))

            // A product's box art, with the type's icon until it loads; other notifications show
            // the type's icon (a load begun for the row's last item is dropped first).
            Glide.with(itemView.context).clear(icon!!)
            // objectId is used as a product id only when the notification includes a product and
            // the text parses as a Long; otherwise the type's icon is shown.
            val productId = if (item.includesProduct) item.objectId?.toLongOrNull() else null
            if (productId != null) {
                // This pixel width goes into the box-art address built from the startup config.
                val width = itemView.resources.getDimensionPixelSize(R.dimen.notification_bar_boxart_width)
                icon!!.setImageUrl(Config.startup.formatBoxArt(width, productId), notificationIconResource(item.uri))
            } else {
                icon!!.setImageResource(notificationIconResource(item.uri))
            }
        }
    }

    private inner class Adapter : RecyclerView.Adapter<ItemHolder>() {

        val items: ArrayList<Notification> = ArrayList()

        override fun getItemCount() = items.size

        fun reset(notifications: List<Notification>) {
            items.clear()
            items.addAll(notifications)
            // The whole list is replaced, so a full data-set change is signalled rather than
            // per-item changes.
            notifyDataSetChanged()
            // Skipped while emptyText is unbound; onCreateView sets the visibility later.
            emptyText?.setVisible(items.isEmpty())
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return ItemHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.template_notification_bar, parent, false
                )
            )
        }
    }

    private fun loadNotifications() {
        RequestManager.addRequest(newPushRequest<NotificationsResponse>(
            token = session.token,
            apiPath = "api/Notifications",
            content = null,
            onSuccess = { response -> adapter.reset(response!!.notifications) },
            onError = { error ->
                showErrorMessage(error?.message ?: getString(R.string.list_of_notifications_temporarily_unavailable))
            }
        ))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.all_notifications)

        // Notification is stored as a Parcelable list, so a recreated fragment shows the last list
        // without a new request.
        val saved = savedInstanceState?.getParcelableArrayList<Notification>("_items")
        if (saved != null) {
            adapter.reset(saved)
        } else {
            loadNotifications()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) {
            return null
        }

        val inflatedView = inflater.inflate(R.layout.fragment_settings_push, container, false)

        bindViews(inflatedView, this)

        (inflatedView.findViewById<View>(R.id.recycler_view) as RecyclerView).run {
            layoutManager = LinearLayoutManager(container.context, LinearLayoutManager.VERTICAL, false)

            adapter = this@NotificationListFragment.adapter
        }

        // Reflects items already restored in onCreate or loaded before the view was recreated.
        emptyText?.setVisible(adapter.items.isEmpty())

        return inflatedView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // items is an ArrayList, the type that putParcelableArrayList takes.
        outState.putParcelableArrayList("_items", adapter.items)
    }

    private class NotificationsResponse(val notifications: List<Notification> = ArrayList())
}
