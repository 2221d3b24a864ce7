/*
 * Shows the checkout's shipping options as a list of radio rows and records the one the user taps.
 * onCreate seeds the inner adapter from fragment arguments, lets saved state override them, and
 * calls the shipping-options endpoint only when the adapter has not yet been marked fetched. The
 * adapter is the only holder of the list, the selection and the fetched flag. Both the restore and
 * save paths go through it. Tapping a row stores the option's id on CheckoutManager and dismisses
 * the fragment.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.CheckoutActivity
import com.prilato.android.gamecenter.api.retail.`object`.ShippingDeliveryOption
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.clearThenAdd
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.goneIfEmpty
import com.prilato.android.gamecenter.kext.inflate

class CheckoutShippingMethodFragment : BaseFragment() {

  companion object {

    const val ARG_SHIP_OPTIONS = "deliveryOptions"
    const val ARG_SELECTED_OPTION = "selectedOption"
  }

  private val optionAdapter = ShippingOptionAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setTitle(R.string.shipping_method)

    // Options passed by the caller go in first so the list can show without a network call.
    arguments?.getParcelableArrayList<ShippingDeliveryOption>(ARG_SHIP_OPTIONS)?.let {
      optionAdapter.reset(it)
    }

    optionAdapter.selected = arguments?.getParcelable(ARG_SELECTED_OPTION)

    // Saved state is applied after the arguments, so a recreated fragment keeps the selection made
    // before recreation instead of the one it was opened with.
    if (savedInstanceState != null) {
      optionAdapter.restoreState(savedInstanceState)
    }

    // Because reset marks fetched only for a non-empty list, an empty or missing argument list
    // still triggers a request here.
    if (!optionAdapter.fetched) {
      loadShippingMethods()
    }
  }

  private fun loadShippingMethods() {
    toggleProgressIndicator(true)

    val request = newRequest<Array<ShippingDeliveryOption>>(
        session.token,
        "api/Checkout/GetShippingOptions",
        {
          toggleProgressIndicator(false)

          val shipOptions = it!!.toList()
          optionAdapter.reset(shipOptions)

          (activity as? CheckoutActivity)?.updateShippingOptions(shipOptions)
        },
        {
          toggleProgressIndicator(false)
          // Falls back to the localized error string when the error has no message.
          showErrorMessage(it?.message ?: activity?.getString(R.string.error_obtaining_shipping_methods))
        }
    )
    RequestManager.addRequest(request)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // With no parent to attach to, no view is built.
    if (container == null) {
      return null
    }

    return inflater.inflate(R.layout.fragment_checkout_shipping_method, container, false).apply {
      (findViewById<View>(R.id.recycler_view) as RecyclerView).run {
        adapter = optionAdapter
        // Rows are only rebound on data changes, so the list's own size is treated as fixed.
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(container.context, RecyclerView.VERTICAL, false)
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)

    optionAdapter.saveState(outState)
  }

  override val analyticsPath: String?
    get() = "/Checkout/EditShippingMethod"

  private inner class ShippingOptionAdapter : RecyclerView.Adapter<ShippingOptionAdapter.ViewHolder>() {

    val items = ArrayList<ShippingDeliveryOption>()
    var selected: ShippingDeliveryOption? = null
    var fetched = false

    /**
     * Replaces the list and sets fetched from its size. For example, reset(emptyList()) leaves
     * fetched false, so the next creation asks the server again.
     */
    fun reset(options: List<ShippingDeliveryOption>) {
      items.clearThenAdd(options)
      notifyDataSetChanged()

      fetched = options.isNotEmpty()
    }

    /**
     * The keys must match those written by saveState. The item list is replaced only if present,
     * while selected and fetched are always overwritten.
     */
    fun restoreState(inState: Bundle) {
      inState.getParcelableArrayList<ShippingDeliveryOption>("items")?.let { options ->
        items.clearThenAdd(options)
      }
      selected = inState.getParcelable("selected")
      fetched = inState.getBoolean("fetched")
    }

    fun saveState(outState: Bundle) {
      outState.putParcelableArrayList("items", items)
      outState.putParcelable("selected", selected)
      outState.putBoolean("fetched", fetched)
    }

    /**
     * Stable ids come from each option's id in getItemId.
     */
    init {
      setHasStableIds(true)
    }

    override fun getItemCount(): Int {
      return items.size
    }

    override fun getItemId(position: Int): Long {
      return items[position].id
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(parent.inflate(R.layout.template_checkout_shipping_option))
    }

    private inner class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

      @field:BindView(layoutId = R.id.radio_button)
      var radioButton: RadioButton? = null
        private set
      @field:BindView(layoutId = R.id.title)
      var title: TextView? = null
        private set
      @field:BindView(layoutId = R.id.description)
      var description: TextView? = null
        private set
      @field:BindView(layoutId = R.id.price)
      var price: TextView? = null
        private set

      init {
        // Fills the annotated view fields from the item layout
        bindViews(itemView, this)

        itemView.setOnClickListener {
          // Reads the item at the holder's current adapter position, so the option clicked is the
          // one bound now.
          items[adapterPosition].let { option ->
            selected = option
            CheckoutManager.shippingMethodId = option.id
            dismiss()
          }
        }
      }

      fun bind(item: ShippingDeliveryOption) {
        // The radio is checked only for the option that compares equal to the adapter's selected
        // value.
        radioButton!!.isChecked = item == selected
        title!!.text = this@CheckoutShippingMethodFragment.getString(R.string.x_shipping_f, item.name)
        description!!.text = item.description

        // The net price may be null, giving empty text that goneIfEmpty then applies to.
        price!!.text = item.netPrice?.amountWithCurrency
        price.goneIfEmpty()
      }
    }
  }
}
