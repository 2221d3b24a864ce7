/*
 * Shows a confirmation screen for a gift certificate purchase: it fetches the certificate spec
 * named by the id argument, fills the labels from it, and places the order when checkout is
 * tapped. onCreateView binds the views and either renders a restored spec or calls loadSpec, whose
 * success path stores the spec and calls updateView, which enables checkout. A tap calls purchase,
 * which posts the order with CheckoutManager's pending payment account, then hands the result to
 * BuyGiftCertActivity or shows an error. The spec survives recreation through the saved instance
 * state, and the pending payment account is cleared after every order response.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.prilato.android.gamecenter.CheckoutManager
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.Session
import com.prilato.android.gamecenter.activity.BuyGiftCertActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.GiftCertSpec
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountId
import com.prilato.android.gamecenter.api.retail.`object`.PriceInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.kext.isBuyer
import com.prilato.android.gamecenter.utility.TrackerUtil
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.goneIfEmpty

class BuyGiftCertConfirmFragment : BaseFragment() {
  @BindView(layoutId = R.id.checkout) private var checkoutButton: Button? = null
  @BindView(layoutId = R.id.gc_price) private var priceLabel: TextView? = null
  @BindView(layoutId = R.id.membership_length) private var membershipLengthLabel: TextView? = null
  @BindView(layoutId = R.id.membership_plan) private var membershipPlanLabel: TextView? = null

  @BindView(layoutId = R.id.recipient) private var recipientLabel: TextView? = null
  @BindView(layoutId = R.id.recipient_email) private var recipientEmailLabel: TextView? = null
  @BindView(layoutId = R.id.sender) private var senderLabel: TextView? = null
  @BindView(layoutId = R.id.message) private var messageLabel: TextView? = null

  /**
   * Read lazily on first use by loadSpec or purchase, and the !! throws if the fragment was
   * created without ARG_GC_ID, so callers must always supply it.
   */
  private val giftCertId: String by lazy { arguments?.getString(ARG_GC_ID)!! }
  /**
   * Stays null until loadSpec succeeds or a saved state is restored; while it is null, updateView
   * leaves the labels untouched.
   */
  private var giftCertSpec: GiftCertSpec? = null

  override val analyticsPath get() = "/BuyGiftCert/Confirm"

  private class GetGiftCertSpecRequest(val id: String)
  private class GetGiftCertSpecResponse(
      val giftCertificateSpecificationDetail: GiftCertSpec)

  /**
   * A null paymentAccountId is sent when no account is pending in CheckoutManager, and the payment
   * types default to credit card only.
   */
  private class PlaceGiftCertificateOrderRequest(
      val orderId: String,
      val paymentAccountId: PaymentAccountId? = null,
      val supportedPaymentTypes: Array<String>? = arrayOf("CreditCard")
  )

  /**
   * The success callback treats a null rentalGiftCertificate as a failed order, whatever the card
   * flags say.
   */
  private class PlaceGiftCertificateOrderResponse(
      val creditCardIsExpired: Boolean,
      val creditCardDeclined: Boolean,
      val tax: PriceInfo? = null,
      val creditCardType: String? = null,
      val maskedCreditCardNumber: String? = null,
      val totalPrice: PriceInfo? = null,
      val rentalGiftCertificate: GiftCertSpec? = null
  )

  /**
   * The success callback assumes a non-null response body, and the failure path falls back to a
   * local message when the API error has none.
   */
  private fun loadSpec() {
    toggleProgressIndicator(show = true)
    RequestManager += RequestManager.createRequest(
        session.token,
        "api/giftCertificate/getGiftCertificateSpecification",
        GetGiftCertSpecResponse::class.java,
        GetGiftCertSpecRequest(giftCertId),
        { it: GetGiftCertSpecResponse? ->
            this.giftCertSpec = it!!.giftCertificateSpecificationDetail

            this.updateView()
            this.animateProgressIndicator(show = false)
        },
        { it: APIError? ->
            this.showErrorMessage(it?.message ?: getString(R.string.error_loading_gc_prefs))
            this.animateProgressIndicator(show = false)
        }
    )
  }

  private fun purchase() {
    TrackerUtil.sendEvent("buyGiftCert", "purchase")

    toggleProgressIndicator(show = true)
    // Disabled before the request is sent to block a second order while one is pending; only the
    // failure paths turn it back on.
    checkoutButton!!.isEnabled = false
    RequestManager += RequestManager.createRequest(
        session.token,
        "api/giftCertificate/placeGiftCertificateOrder",
        PlaceGiftCertificateOrderResponse::class.java,
        PlaceGiftCertificateOrderRequest(
            giftCertId,
            CheckoutManager.paymentAccount?.toAccountId()
        ),
        { it: PlaceGiftCertificateOrderResponse? ->
            CheckoutManager.paymentAccount = null
            // An expired or declined card places no order, and no certificate comes back.
            if (it?.rentalGiftCertificate == null) {
              // Turned back on so the user can try again after the rejected order.
              this.checkoutButton!!.isEnabled = true
              this.showErrorMessage(R.string.error_submitting_purchase)
            } else
          (activity as? BuyGiftCertActivity)?.displaySummary(
              it!!.rentalGiftCertificate!!,
              BuyGiftCertActivity.PaymentInfo(
                  it.tax, it.creditCardType,
                  it.maskedCreditCardNumber, it.totalPrice
              )
          )
            // Runs after either branch, so the progress indicator is hidden whether or not a
            // certificate came back.
            this.animateProgressIndicator(show = false)
        },
        { it: APIError? ->
            this.animateProgressIndicator(show = false)
            this.checkoutButton!!.isEnabled = true
            CheckoutManager.paymentAccount = null
            // Error code 533 sends the user to the activity's buyer registration step instead of
            // showing a message.
            if (it != null && it.code == 533)
              (activity as? BuyGiftCertActivity)?.displayBuyerReg()
            else
                this.showErrorMessage(it?.message ?: getString(R.string.error_submitting_purchase))
        })
  }

  /**
   * Returns early when there is no spec or the fragment has no activity; it is called after
   * loading, on view creation with a restored spec, and on session changes.
   */
  private fun updateView() { giftCertSpec?.let { giftCertSpec ->
    val resources = activity?.resources ?: return

    // Buyers see the submit label, and others see continue, so the label is reset each time the
    // session changes.
    checkoutButton!!.setText(if (session.isBuyer)
      R.string.submit_order else R.string.continue_
    )
    checkoutButton!!.isEnabled = true

    // The plural form is chosen by the month count, for example 1 picks the singular wording while
    // 3 picks the plural one with 3 filled in.
    membershipPlanLabel!!.text = resources.getQuantityString(
        R.plurals.x_month_gc_f, giftCertSpec.numberOfMonths,
        giftCertSpec.numberOfMonths
    )
    membershipLengthLabel!!.text = resources.getQuantityString(
        R.plurals.x_games_or_movies_out_at_a_time,
        giftCertSpec.itemsAllowedOut, giftCertSpec.itemsAllowedOut
    )

    priceLabel!!.text = (resources.getString(
        R.string.gift_certificate_price_hf,
        giftCertSpec.price!!.amount
    )).fromHtml()

    recipientLabel!!.text = (resources.getString(R.string.to_x_hf, giftCertSpec.recipientName)).fromHtml()
    // A null or empty email leaves the label text null, which the goneIfEmpty call at the end then
    // acts on.
    recipientEmailLabel!!.text = giftCertSpec.recipientEmail
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                (getString(R.string.email_x_hf, it)).fromHtml()
            }
    senderLabel!!.text = (resources.getString(R.string.from_x_hf, giftCertSpec.senderName)).fromHtml()
    messageLabel!!.text =
        giftCertSpec.message
            ?.takeIf { it.isNotEmpty() }
            ?.let { (getString(R.string.message_x_hf, it)).fromHtml() }

    // Called after both texts are set, so it sees their final values.
    messageLabel.goneIfEmpty()
    recipientEmailLabel.goneIfEmpty()
  } }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When a spec is restored here, onCreateView renders it straight away and skips the network
    // request.
    giftCertSpec = savedInstanceState?.getParcelable("giftCertSpec")
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ) = container?.let {
      // With a null container, no view is inflated and null is returned.
      inflater.inflate(R.layout.fragment_buy_gift_cert_confirm, it, false)
          .also { v ->
              bindViews(v, this)

              // Kept disabled until updateView has a spec to show.
              checkoutButton!!.isEnabled = false
              checkoutButton!!.setOnClickListener {
                // Purchases only when the host is BuyGiftCertActivity and it reports that a
                // purchase may go ahead; otherwise the tap does nothing.
                if ((activity as? BuyGiftCertActivity)?.canPurchase() == true)
                    purchase()
              }

              if (giftCertSpec != null)
                  updateView()
              else
                  loadSpec()
          }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saving the loaded spec lets a recreated fragment skip loadSpec.
    outState.putParcelable("giftCertSpec", giftCertSpec)
  }

  override fun onSessionChange(newSession: Session, oldSession: Session, changes: Long) {
    super.onSessionChange(newSession, oldSession, changes)
    // Refreshes the view because the checkout label depends on session.isBuyer.
    updateView()
  }

  override fun setsTitle() = false

  companion object {
    const val ARG_GC_ID = "giftCertId"
  }
}
