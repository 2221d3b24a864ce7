package com.prilato.android.gamecenter.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.ProductDetailActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.widget.GenericProductAdapter

/**
 * The rental queue ("My Q"): the titles at home, then the titles waiting in the queue in their
 * order, as QManager holds them; refreshed from the server when the screen opens. A title in the
 * queue is swiped left to remove it (the rest of the queue is sent in its order, QManager.reset);
 * a long press opens the product options (move to top).
 */
class QueueFragment : BaseFragment() {
    private val productAdapter = GenericProductAdapter()
    private var summary: TextView? = null
    private val swipeToRemove = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // The titles at home come first and can't be swiped.
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (viewHolder.adapterPosition >= QManager.itemsOut.size) ItemTouchHelper.LEFT else 0

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val removed = QManager.itemsInQ.getOrNull(viewHolder.adapterPosition - QManager.itemsOut.size) ?: return
            toggleProgressIndicator(true)
            QManager.reset(QManager.itemsInQ.filter { it.id != removed.id }.map { it.id }.toLongArray())
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        productAdapter.displayContext = GenericProductAdapter.CONTEXT_RENT
        productAdapter.productClickListener = { product, _ ->
            startActivity(Intent(requireContext(), ProductDetailActivity::class.java).putExtra("productId", product.id))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_queue, container, false)
        summary = view.findViewById(R.id.summary)
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = productAdapter
            swipeToRemove.attachToRecyclerView(this)
        }
        setTitle(R.string.my_q)
        showQueue()
        if (session.isAuthenticated) {
            toggleProgressIndicator(true)
            QManager.refresh()
        }
        return view
    }

    override fun onQueueEvent(eventType: Int, extras: Bundle) {
        super.onQueueEvent(eventType, extras)
        toggleProgressIndicator(false)
        showQueue()
    }

    override fun onQueueError(error: APIError?, extras: Bundle) {
        super.onQueueError(error, extras)
        toggleProgressIndicator(false)
        showErrorMessage(error?.message ?: getString(R.string.error_unexpected))
        // A swiped row comes back when the server refused the change.
        showQueue()
    }

    private fun showQueue() {
        val atHome = QManager.itemsOut.map { it.product }
        val inQ = QManager.itemsInQ
        summary?.text = getString(R.string.q_summary_f, atHome.size, inQ.size)
        productAdapter.restart(false)
        productAdapter.appendProducts(atHome + inQ, GenericProductAdapter.PAGE_NONE)
    }
}
