package com.prilato.android.gamecenter.widget

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws, over the top of the list, the header of the section the first visible row belongs to.
 * The next section's header pushes it up as it arrives. [listener] says which rows are headers and
 * makes the header views.
 */
class StickyHeaderDecoration(private val listener: HeaderListener) : RecyclerView.ItemDecoration() {
    interface HeaderListener {
        /** The position of the header of [itemPosition]'s section, or RecyclerView.NO_POSITION. */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        /** A new view showing the header at [position]. */
        fun inflateHeaderLayout(parent: ViewGroup, position: Int): View?

        fun isHeader(position: Int): Boolean
    }

    private var headerPosition = RecyclerView.NO_POSITION
    private var header: View? = null

    // Any change to the list may change what a header shows, so the cached view is dropped.
    private var observedAdapter: RecyclerView.Adapter<*>? = null
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() { header = null }
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { header = null }
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { header = null }
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { header = null }
        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) { header = null }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val adapter = parent.adapter
        if (adapter !== observedAdapter) {
            observedAdapter?.unregisterAdapterDataObserver(dataObserver)
            adapter?.registerAdapterDataObserver(dataObserver)
            observedAdapter = adapter
            header = null
        }
        val top = parent.getChildAt(0) ?: return
        val topPosition = parent.getChildAdapterPosition(top)
        if (topPosition == RecyclerView.NO_POSITION) return
        val position = listener.getHeaderPositionForItem(topPosition)
        if (position == RecyclerView.NO_POSITION) return

        val header = headerFor(parent, position) ?: return
        // The first header row below the sticky one pushes it up once they touch.
        var offset = 0
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(child)
            if (childPosition != RecyclerView.NO_POSITION && childPosition != position && listener.isHeader(childPosition)) {
                if (child.top < header.height) offset = child.top - header.height
                break
            }
        }

        c.save()
        c.translate(parent.paddingLeft.toFloat(), offset.toFloat())
        header.draw(c)
        c.restore()
    }

    private fun headerFor(parent: RecyclerView, position: Int): View? {
        val cached = header
        if (cached != null && position == headerPosition && cached.width == parent.width - parent.paddingLeft - parent.paddingRight) {
            return cached
        }
        val view = listener.inflateHeaderLayout(parent, position) ?: return null
        val width = parent.width - parent.paddingLeft - parent.paddingRight
        val layoutParams = view.layoutParams
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightSpec = if (layoutParams != null && layoutParams.height > 0)
            View.MeasureSpec.makeMeasureSpec(layoutParams.height, View.MeasureSpec.EXACTLY)
        else
            View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.AT_MOST)
        view.measure(widthSpec, heightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        header = view
        headerPosition = position
        return view
    }
}
