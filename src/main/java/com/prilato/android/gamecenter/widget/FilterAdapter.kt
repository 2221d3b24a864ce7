/*
 * The adapter keeps a flat list of rows, rebuilt by resetNavigation, and renders headers and
 * choosable rows with two layouts. Each row records its kind, an id and either a literal name or a
 * string resource. Binding shows whichever of the two is set and attaches a click handler that
 * routes the id to the listener method for that kind. The handler reads listener when tapped, so
 * the listener can be set before or after the rows are built; while it is null, a tap does
 * nothing.
 */
package com.prilato.android.gamecenter.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R

/**
 * The filter drawer of a product list: "All", then the categories and the genres of the product
 * type and the tech-spec groups of the chosen platforms, each kind under its header. A tap on a row
 * tells the [OnFilterSelectedListener] which filter was chosen.
 */
class FilterAdapter : RecyclerView.Adapter<FilterAdapter.RowHolder>() {
    interface OnFilterSelectedListener {
        fun onCategorySelected(categoryId: Int)
        fun onGenreSelected(genreId: Int)
        fun onTechSpecSelected(id: Int)
    }

    /**
     * A nameRes of 0 means there is no resource, so name is shown instead. The "All" row and the
     * headers use resources, while data rows use names.
     */
    private class Row(val type: Int, val id: Int, val name: String?, @StringRes val nameRes: Int = 0)

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private val rows = ArrayList<Row>()
    private var listener: OnFilterSelectedListener? = null

    fun setFilterSelectedListener(listener: OnFilterSelectedListener) {
        this.listener = listener
    }

    /** Rebuilds the rows for [productType] ("ConsoleGame" or "Movie") and the given platforms. */
    fun resetNavigation(productType: String, platforms: IntArray?) {
        val startup = Config.startup
        rows.clear()
        // "All" is a category row with id 0, so choosing it calls onCategorySelected(0).
        rows += Row(TYPE_CATEGORY, 0, null, R.string.filter_all)

        val categories = startup.getCategories(productType)
        if (categories.isNotEmpty()) {
            rows += Row(TYPE_HEADER, 0, null, R.string.filter_categories)
            categories.mapTo(rows) { Row(TYPE_CATEGORY, it.id, it.name) }
        }
        val genres = startup.getGenres(productType)
        if (genres.isNotEmpty()) {
            rows += Row(TYPE_HEADER, 0, null, R.string.filter_genres)
            genres.mapTo(rows) { Row(TYPE_GENRE, it.id, it.name) }
        }
        // The spec groups of every chosen platform are merged, and duplicates by id are dropped,
        // keeping the first. For example, platforms 1 and 2 both listing group 7 give one row for
        // it. A null array gives no spec rows.
        val specs = platforms?.flatMap { startup.getSpecGroupsByPlatform(it) }.orEmpty().distinctBy { it.id }
        if (specs.isNotEmpty()) {
            rows += Row(TYPE_HEADER, 0, null, R.string.filter_tech_specs)
            specs.mapTo(rows) { Row(TYPE_TECH_SPEC, it.id, it.name) }
        }
        // The whole list is rebuilt each time, so a full change notification is sent rather than
        // ranges.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * There are only two view types: genre and tech-spec rows reuse the category layout, since
     * they differ only in which callback fires.
     */
    override fun getItemViewType(position: Int) = if (rows[position].type == TYPE_HEADER) TYPE_HEADER else TYPE_CATEGORY

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val layout = if (viewType == TYPE_HEADER) R.layout.template_filter_header else R.layout.template_filter_item
        return RowHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        if (row.nameRes != 0) holder.text.setText(row.nameRes) else holder.text.text = row.name
        // Headers get no click handler. Every other row's lambda captures its own row, so the id
        // it reports is fixed when the row is bound.
        holder.text.setOnClickListener(if (row.type == TYPE_HEADER) null else { _ ->
            when (row.type) {
                TYPE_CATEGORY -> listener?.onCategorySelected(row.id)
                TYPE_GENRE -> listener?.onGenreSelected(row.id)
                TYPE_TECH_SPEC -> listener?.onTechSpecSelected(row.id)
            }
        })
    }

    /**
     * TYPE_HEADER and TYPE_CATEGORY also serve as the adapter's two view types.
     */
    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CATEGORY = 1
        const val TYPE_GENRE = 2
        const val TYPE_TECH_SPEC = 3
    }
}
