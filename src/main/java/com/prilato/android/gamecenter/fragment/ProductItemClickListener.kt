package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.ProductBasic

/**
 * Opens the product page for a product row. The row's view carries its bound product as its tag;
 * a row that is not bound, or no longer in its list, ignores the click.
 */
class ProductItemClickListener(
        private val holder: RecyclerView.ViewHolder,
        private val itemView: View
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        val product = itemView.tag as? ProductBasic ?: return
        itemView.context.startActivity(Intent(itemView.context, ProductDetailActivity::class.java)
                .putExtra("productId", product.id))
    }
}
