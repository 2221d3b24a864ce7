/*
 * Shows the user's coupons in a paged RecyclerView under three tabs: available, redeemed and
 * expired. Each tab maps to a display mode that picks the endpoint, the row layouts and the
 * header. Selecting a tab bumps a generation counter and resets the adapter to a lone loading
 * spinner. Binding that spinner calls fetchPage, whose callback passes the page to append, which
 * replaces the spinner with a header, the coupon rows and, if more pages remain, a new spinner.
 * The adapter's rows, page and loaded flag, plus the selected tab index, survive recreation
 * through the saved-instance Bundle.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.CartCoupon
import com.prilato.android.gamecenter.api.retail.`object`.PageInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.selectedTab
import com.prilato.android.gamecenter.utility.ListItem
import com.prilato.android.gamecenter.widget.StickyHeaderDecoration
import com.google.android.material.tabs.TabLayout
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.setVisible
import java.text.DateFormat

class SettingsCouponsFragment : BaseFragment() {
	override val analyticsPath: String?
		get() = "/Settings/Coupons"

	private class SpinnerHolder(v: View) : RecyclerView.ViewHolder(v)
	private class HeaderHolder(v: View) : RecyclerView.ViewHolder(v)
	/**
	 * Shared row holder; expired rows use it directly with four columns, while the two subclasses
	 * add a fifth.
	 */
	private open class ObjectHolder(v: View) : RecyclerView.ViewHolder(v) {
		@BindView(layoutId = R.id.column_1) var column1: TextView? = null
			private set
		@BindView(layoutId = R.id.column_2) var column2: TextView? = null
			private set
		@BindView(layoutId = R.id.column_3) var column3: TextView? = null
			private set
		@BindView(layoutId = R.id.column_4) var column4: TextView? = null
			private set

		/**
		 * Short date format for the locale of the item's context, created once per holder and
		 * reused on every bind.
		 */
		val dateFormat : DateFormat = android.text.format.DateFormat.getDateFormat(itemView.context)!!

		init {
			bindViews(v, this)
		}

		/**
		 * Column 1 is blank when issueDate is null; displayMode is not read here or in either
		 * override.
		 */
		open fun bind(obj: CartCoupon, displayMode: Int) {
			column1!!.text = (obj.issueDate?.toString(dateFormat) ?: "")
			column2!!.text = obj.description
			column3!!.text = obj.code
			column4!!.text = obj.amount
		}
	}

	private class AvailableObjectHolder(v: View) : ObjectHolder(v) {
		@BindView(layoutId = R.id.column_5) var column5: TextView? = null
			private set

		override fun bind(obj: CartCoupon, displayMode: Int) {
			super.bind(obj, displayMode)

			// The expiry string is shown as received, not through dateFormat, and is blank when
			// null.
			column5!!.text = (obj.expires ?: "")
		}
	}

	private class RedeemedObjectHolder(v: View) : ObjectHolder(v) {
		@BindView(layoutId = R.id.column_5) var column5: TextView? = null
			private set

		override fun bind(obj: CartCoupon, displayMode: Int) {
			super.bind(obj, displayMode)

			// The redemption date uses the same short date format as the issue date in column 1.
			column5!!.text = (obj.redeemed?.toString(dateFormat) ?: "")
		}
	}

	@BindView(layoutId = R.id.tab_layout) private var tabLayout: TabLayout? = null
	@BindView(layoutId = R.id.list_empty) private var emptyView: TextView? = null

	/**
	 * Tabs are added in mode order, so this value is also the tab index used when no state was
	 * saved.
	 */
	private var displayMode = Companion.MODE_AVAILABLE
	private var loading = false
	/**
	 * Incremented on every tab change; fetchPage captures it so that a reply for an older tab is
	 * ignored.
	 */
	private var requestGeneration = 0

	private val adapter = ItemAdapter()
	private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
		override fun onTabReselected(tab: TabLayout.Tab?) {
		}

		override fun onTabUnselected(tab: TabLayout.Tab?) {
		}

		override fun onTabSelected(tab: TabLayout.Tab?) {
			displayMode = (tab?.tag as? Int) ?: Companion.MODE_AVAILABLE
			// Bumping the generation and clearing loading lets the new mode start a request at
			// once, even while a reply for the old mode is pending; that reply is then discarded.
			requestGeneration++
			loading = false
			resetMode()
			adapter.reset()
		}
	}

	/**
	 * Shows the empty-state text whenever the list has zero rows, checked only on insertions and
	 * removals.
	 */
	private val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {
		fun updateVisibility() {
			emptyView!!.setVisible(adapter.itemCount == 0)
		}

		override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
			updateVisibility()
		}

		override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
			updateVisibility()
		}
	}

	private val stickyListener = object : StickyHeaderDecoration.HeaderListener {
		override fun getHeaderPositionForItem(itemPosition: Int): Int {
			// Walks back from the item to the nearest header. With rows header, coupon, coupon,
			// position 2 yields 0; a list holding only the spinner yields NO_POSITION.
			return (itemPosition downTo 0).firstOrNull { isHeader(it) } ?: androidx.recyclerview.widget.RecyclerView.NO_POSITION
		}

		// The sticky copy uses the same per-mode header layout that onCreateViewHolder uses for
		// the in-list header.
		override fun inflateHeaderLayout(parent: ViewGroup, position: Int): View? {
			val layoutId =
					when (displayMode) {
						Companion.MODE_AVAILABLE -> R.layout.template_coupons_available_header
						Companion.MODE_REDEEMED -> R.layout.template_coupons_redeemed_header
						Companion.MODE_EXPIRED -> R.layout.template_coupons_expired_header
						else -> throw RuntimeException("Unrecognized mode: $displayMode")
					}


			return parent.inflate(layoutId, false)
		}

		override fun isHeader(position: Int): Boolean {
			val type = adapter.items[position].type

			return listOf(Companion.TYPE_HDR_AVAILABLE, Companion.TYPE_HDR_REDEEMED, Companion.TYPE_HDR_EXPIRED).contains(type)
		}
	}

	private inner class ItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		val items = ArrayList<ListItem<CartCoupon>>()
		/**
		 * itemsLoaded records that a reply arrived, so onCreateView skips its reset after a
		 * restore. page is the next page to fetch, or PAGE_INCOMPLETE after the last page.
		 */
		var itemsLoaded = false
		var page = 1

		init {
			setHasStableIds(true)
		}

		override fun getItemCount(): Int {
			return items.size
		}

		override fun getItemId(position: Int): Long {
			return items[position].id
		}

		override fun getItemViewType(position: Int): Int {
			return items[position].type
		}

		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			when (holder) {
				// Showing the loading spinner triggers the request for the next page
				is SpinnerHolder -> fetchPage(page)
				is ObjectHolder -> {
					// Only coupon rows reach this branch, and append always gives them an object,
					// so the !! holds.
					val item = items[position].obj!!

					holder.bind(item, displayMode)
				}
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
			return when (viewType) {
				Companion.TYPE_SPINNER -> SpinnerHolder(parent.inflate(R.layout.template_loading, false))
				Companion.TYPE_HDR_AVAILABLE -> HeaderHolder(parent.inflate(R.layout.template_coupons_available_header, false))
				Companion.TYPE_HDR_REDEEMED -> HeaderHolder(parent.inflate(R.layout.template_coupons_redeemed_header, false))
				Companion.TYPE_HDR_EXPIRED -> HeaderHolder(parent.inflate(R.layout.template_coupons_expired_header, false))
				Companion.TYPE_OBJ_AVAILABLE -> AvailableObjectHolder(parent.inflate(R.layout.template_coupons_available_item, false))
				Companion.TYPE_OBJ_REDEEMED -> RedeemedObjectHolder(parent.inflate(R.layout.template_coupons_redeemed_item, false))
				Companion.TYPE_OBJ_EXPIRED -> ObjectHolder(parent.inflate(R.layout.template_coupons_expired_item, false))
				else -> throw RuntimeException("Unrecognized view type: $viewType")
			}
		}

		/**
		 * Leaves exactly one spinner row, so the next layout pass binds it and fetches page 1.
		 */
		fun reset() {
			page = 1
			itemsLoaded = false
			items.clear()
			items.add(ListItem(Companion.ID_SPINNER, Companion.TYPE_SPINNER))
			notifyDataSetChanged()
		}

		/**
		 * Called once per reply. A null or empty list inserts nothing, but the adapter is still
		 * marked loaded and page is still updated.
		 */
		fun append(list: List<CartCoupon>?, moreItems: Boolean) {
			val lastIdx = items.lastIndex

			// Drop the trailing loading spinner before adding the new page
			if (lastIdx >= 0 && items[lastIdx].type == Companion.TYPE_SPINNER) {
				items.removeAt(lastIdx)
				notifyItemRemoved(lastIdx)
			}

			if (list != null && list.isNotEmpty()) {
				val startItemIdx = itemCount
				var countInserted = list.size

				// The list is empty here only on the first page, because the spinner was just
				// removed; the header goes first and counts toward the insert range.
				if (items.isEmpty()) {
					val type =
							when (displayMode) {
								Companion.MODE_AVAILABLE -> Companion.TYPE_HDR_AVAILABLE
								Companion.MODE_REDEEMED -> Companion.TYPE_HDR_REDEEMED
								Companion.MODE_EXPIRED -> Companion.TYPE_HDR_EXPIRED
								else -> throw RuntimeException("Unrecognized mode: $displayMode")
							}

					items.add(ListItem(Companion.ID_HEADER, type))
					countInserted++
				}

				val type =
						when (displayMode) {
							Companion.MODE_AVAILABLE -> Companion.TYPE_OBJ_AVAILABLE
							Companion.MODE_REDEEMED -> Companion.TYPE_OBJ_REDEEMED
							Companion.MODE_EXPIRED -> Companion.TYPE_OBJ_EXPIRED
							else -> throw RuntimeException("Unrecognized mode: $displayMode")
						}

				// Ids continue from the current size. On the first page the header is -1 and the
				// coupons are 1 to 25; once the spinner is dropped, page two starts at 26, so ids
				// never repeat within a mode.
				var id = items.size.toLong()

				for (obj in list) {
					items.add(ListItem(id, type, obj))
					id++
				}

				if (moreItems) {
					items.add(ListItem(Companion.ID_SPINNER, Companion.TYPE_SPINNER))
					countInserted++
				}

				// startItemIdx was taken before the header was added, so the range starts at the
				// header. For a first page of 25 with more to come, the range is (0, 27).
				notifyItemRangeInserted(startItemIdx, countInserted)
			}

			itemsLoaded = true
			// With more items, page 1 becomes 2; without, PAGE_INCOMPLETE makes later fetchPage
			// calls return at once.
			page = if (moreItems) page + 1 else Companion.PAGE_INCOMPLETE
		}

		/**
		 * Appends to the current list, so it expects the list to be empty, as it is when called
		 * from onCreate.
		 */
		fun restore(prefix: String, savedInstanceState: Bundle) {
			itemsLoaded = savedInstanceState.getBoolean("$prefix-itemsLoaded")
			page = savedInstanceState.getInt("$prefix-page")
			items.addAll(savedInstanceState.getParcelableArrayList("$prefix-objects")!!)
		}

		fun save(prefix: String, outState: Bundle) {
			outState.putBoolean("$prefix-itemsLoaded", itemsLoaded)
			outState.putInt("$prefix-page", page)
			// The whole row list is stored, so header and spinner rows come back along with the
			// coupons.
			outState.putParcelableArrayList("$prefix-objects", items)
		}
	}

	private class GetCouponsResponse(
			val items: List<CartCoupon>? = null,
			val isLastPage: Boolean = false)

	/**
	 * Returns early when paging has ended or a request is in flight; otherwise posts one
	 * page-sized request to the current mode's endpoint.
	 */
	private fun fetchPage(page: Int) {
		if (page == Companion.PAGE_INCOMPLETE || loading) {
			return
		}

		loading = true

		val token = session.token
		val uri = when (displayMode) {
			Companion.MODE_AVAILABLE -> "api/accountActivity/getAvailableCoupons"
			Companion.MODE_REDEEMED -> "api/accountActivity/getRedeemedCoupons"
			Companion.MODE_EXPIRED -> "api/accountActivity/getExpiredCoupons"
			else -> throw RuntimeException("Unexpected display mode: $displayMode")
		}
		val payload = PageInfo(page, Companion.PAGE_SIZE)
		/**
		 * Captured now and compared in both callbacks to tell whether the tab changed while the
		 * request was pending.
		 */
		val generation = requestGeneration

		val request = newRequest<GetCouponsResponse>(
				token,
				uri,
				payload,
				{ response ->
					if (generation == requestGeneration) {
						// A null response ends paging: append then drops the spinner and sets
						// PAGE_INCOMPLETE.
						adapter.append(response?.items, (response != null && !response.isLastPage))
						loading = false
					}
				},
				{ error ->
					if (generation != requestGeneration) {
						return@newRequest
					}
					// On failure the spinner is removed and paging stops for this mode; the list
					// refetches only after a tab change resets it.
					adapter.append(null, false)
					loading = false

					// Prefers the error's own message, else the generic coupon error string, which
					// is null when there is no activity.
					val message = error?.message ?: (activity?.getString(R.string.error_loading_coupons))

					showErrorMessage(message)
				})

		RequestManager.addRequest(request)
	}

	/**
	 * Sets the empty-state text for the current mode; the data observer decides whether it is
	 * visible.
	 */
	private fun resetMode() {
		val emptyTextId =
				when (displayMode) {
					Companion.MODE_AVAILABLE -> R.string.no_available_coupons
					Companion.MODE_REDEEMED -> R.string.no_redeemed_coupons
					Companion.MODE_EXPIRED -> R.string.no_expired_coupons
					else -> throw RuntimeException("Unexpected mode: $displayMode")
				}

		emptyView!!.setText(emptyTextId)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setTitle(R.string.coupons)

		if (savedInstanceState != null) {
			// Restored before any view exists, so onCreateView sees itemsLoaded and keeps the list
			// instead of resetting it.
			adapter.restore("items", savedInstanceState)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		if (container == null) {
			return null
		}

		val view = inflater.inflate(R.layout.fragment_settings_coupons, container, false)
		bindViews(view, this)

		val recyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
		recyclerView.setHasFixedSize(true)
		recyclerView.layoutManager = LinearLayoutManager(container.context, LinearLayoutManager.VERTICAL, false)
		recyclerView.adapter = adapter
		recyclerView.addItemDecoration(StickyHeaderDecoration(stickyListener))

		val tl = tabLayout!!
		tl.addTab(tl.newTab().setText(R.string.available).setTag(Companion.MODE_AVAILABLE))
		tl.addTab(tl.newTab().setText(R.string.redeemed).setTag(Companion.MODE_REDEEMED))
		tl.addTab(tl.newTab().setText(R.string.expired).setTag(Companion.MODE_EXPIRED))

		// The saved tab, or the tab of the current mode, is selected before the listener is added,
		// so restoring it leaves the restored list untouched.
		val idx = savedInstanceState?.getInt("tabIndex", 0) ?: displayMode
		val tab = tl.getTabAt(idx)!!
		tab.select()

		tl.addOnTabSelectedListener(tabSelectedListener)

		adapter.registerAdapterDataObserver(adapterDataObserver)
		// The observer only fires on later changes, so this call sets the initial visibility for
		// restored rows.
		adapterDataObserver.updateVisibility()

		val selectedTab = tl.selectedTab
		displayMode = (selectedTab?.tag as? Int) ?: Companion.MODE_AVAILABLE

		resetMode()

		// Only a fragment with no reply yet gets the spinner that starts loading page 1.
		if (!adapter.itemsLoaded) {
			adapter.reset()
		}

		return view
	}

	override fun onDestroyView() {
		// The adapter and the listener outlive the view, so both are detached here; otherwise a
		// recreated view would register them a second time.
		adapter.unregisterAdapterDataObserver(adapterDataObserver)
		tabLayout!!.removeOnTabSelectedListener(tabSelectedListener)
		super.onDestroyView()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		adapter.save("items", outState)
		// Saved so onCreateView can reselect the same tab; a missing entry falls back to index 0
		// there.
		outState.putInt("tabIndex", tabLayout!!.selectedTabPosition)
	}

	companion object {
		/**
		 * View types; isHeader treats only the three header types as headers.
		 */
		private const val TYPE_SPINNER = 1
		private const val TYPE_HDR_AVAILABLE = 2
		private const val TYPE_HDR_REDEEMED = 3
		private const val TYPE_HDR_EXPIRED = 4
		private const val TYPE_OBJ_AVAILABLE = 5
		private const val TYPE_OBJ_REDEEMED = 6
		private const val TYPE_OBJ_EXPIRED = 7

		/**
		 * PAGE_INCOMPLETE marks paging as finished; PAGE_SIZE is sent with each page number in
		 * PageInfo.
		 */
		private const val PAGE_INCOMPLETE = -1
		private const val PAGE_SIZE = 25

		/**
		 * Negative, so they never clash with coupon ids, which count up from the list size.
		 */
		private const val ID_SPINNER = -2L
		private const val ID_HEADER = -1L

		private const val MODE_AVAILABLE = 0
		private const val MODE_REDEEMED = 1
		private const val MODE_EXPIRED = 2
	}
}
