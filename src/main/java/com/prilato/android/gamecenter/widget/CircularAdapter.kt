package com.prilato.android.gamecenter.widget

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose [virtualCount] items repeat without end: physical position p shows virtual item
 * p mod [virtualCount]. Scrolling starts from [toPhysical], in the middle of the range, so the
 * list can wrap either way. A single item (or none) doesn't repeat.
 */
abstract class CircularAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    abstract val virtualCount: Int

    abstract fun onVirtualBind(vh: VH, position: Int)

    abstract fun getVirtualId(position: Int): Long

    fun toVirtual(position: Int): Int = virtualCount.let { count -> if (count == 0) 0 else (position % count + count) % count }

    /** The physical position of virtual item [index] nearest the middle of the range. */
    fun toPhysical(index: Int): Int = virtualCount.let { count ->
        if (count <= 1) index else (Int.MAX_VALUE / 2) / count * count + index
    }

    final override fun getItemCount(): Int = virtualCount.let { count -> if (count <= 1) count else Int.MAX_VALUE }

    final override fun onBindViewHolder(holder: VH, position: Int) {
        onVirtualBind(holder, toVirtual(position))
    }

    final override fun getItemId(position: Int): Long = getVirtualId(toVirtual(position))
}
