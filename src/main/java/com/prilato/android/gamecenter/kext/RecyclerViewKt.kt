package com.prilato.android.gamecenter.kext

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Positions of the items now on screen (empty when none are). */
fun LinearLayoutManager.visibleItemRange(): IntRange =
        findFirstVisibleItemPosition().let { first ->
            if (first == RecyclerView.NO_POSITION) IntRange.EMPTY else first..findLastVisibleItemPosition()
        }

fun RecyclerView.Adapter<*>.notifyItemsChanged(range: IntRange) {
    if (!range.isEmpty()) notifyItemRangeChanged(range.first, range.last - range.first + 1)
}
