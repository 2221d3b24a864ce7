package com.prilato.android.gamecenter.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A ViewHolder that shows one item of type [T]. */
abstract class KViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(obj: T)
}
