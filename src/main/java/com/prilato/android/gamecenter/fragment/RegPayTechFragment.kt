/*
 * Runs the card-payment step of registration as a small state machine over MODE_INIT, MODE_SELECT,
 * MODE_SET_ADDR and MODE_ADD_CARD, with updateView showing one section per mode. On first show it
 * loads the saved payment accounts. It then either offers a saved card, asks for a billing
 * address, or loads a hosted card-entry page into a WebView. The web view's navigations to
 * RETURN_URL and CANCEL_URL are intercepted: a return carries a card token that is stored in
 * regOptions before makeMember runs, and a cancel backtracks. The accounts map, selectedAccountId,
 * editMode and canAddNewCards are shared by the fragment, the page bridge and the card picker, and
 * survive recreation through the saved-instance bundle.
 */
package com.prilato.android.gamecenter.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberFormattingTextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.prilato.android.gamecenter.Config
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.GfDocActivity
import com.prilato.android.gamecenter.activity.RegActivity.BuyerOptions
import com.prilato.android.gamecenter.activity.RegActivity.MemberOptions
import com.prilato.android.gamecenter.activity.WebViewActivity
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.FreeTrialMembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.`object`.PrepaidMembershipOption
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetEntryLocationRequest
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.clearCookies
import com.prilato.android.gamecenter.kext.dpToPx
import com.prilato.android.gamecenter.kext.obfuscatedNumber
import com.prilato.android.gamecenter.kext.multilineString
import com.prilato.android.gamecenter.kext.leftDrawable
import com.prilato.android.gamecenter.kext.topDrawable
import com.prilato.android.gamecenter.kext.vector
import com.prilato.android.gamecenter.kext.vectorIconResId
import com.prilato.android.gamecenter.utility.BasicWebViewClient
import com.prilato.android.gamecenter.utility.CustomLinkMovementMethod
import com.prilato.android.gamecenter.utility.FormValidator
import com.prilato.android.gamecenter.utility.StateAdapter
import com.prilato.android.gamecenter.utility.stateAbbreviation
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.setVisible
import com.prilato.android.gamecenter.kext.setGone
import com.prilato.android.gamecenter.kext.fromHtml
import com.prilato.android.gamecenter.kext.snackbar
import com.prilato.android.gamecenter.kext.hideSoftKeyboard
import com.prilato.android.gamecenter.kext.executeJavaScript
import com.prilato.android.gamecenter.kext.injectCss
import com.prilato.android.gamecenter.kext.readRawResource

class RegPayTechFragment : RegFragment(), SelectOptionFragment.OnOptionSelectedListener {

	/**
	 * Left public so that JsInterOp, outside this class, can reach the web view and resize its
	 * container.
	 */
	@BindView(layoutId = R.id.web_view)
	var webView: WebView? = null
	@BindView(layoutId = R.id.web_view_progress) private var webViewProgress: View? = null
	@BindView(layoutId = R.id.billing_address) private val billingAddressLabel: TextView? = null
	@BindView private val billingStreet: EditText? = null
	@BindView private val billingCity: EditText? = null
	@BindView private val billingState: Spinner? = null
	@BindView private val billingZip: EditText? = null
	@BindView private val billingPhone: EditText? = null
	@BindView(layoutId = R.id.save_card_info) private val saveCardInfo: View? = null
	@BindView(layoutId = R.id.save_card) private val saveCard: CheckBox? = null
	@BindView private val addNewCard: TextView? = null
	@BindView private val addressSection: ViewGroup? = null
	@BindView private val newCardSection: ViewGroup? = null
	@BindView private val savedCardSection: ViewGroup? = null
	@BindView private val saveAddress: Button? = null
	@BindView private val savedCardTitle: TextView? = null
	@BindView private val savedCardAddress: TextView? = null
	@BindView private val savedCardDescription: TextView? = null
	@BindView private val submitSelected: Button? = null
	@BindView private val useAnotherCard: TextView? = null
	@BindView private val editSavedCard: TextView? = null
	@BindView private val ccInfoHeader: TextView? = null
	@BindView(layoutId = R.id.disclaimer) private val disclaimer: TextView? = null

	/**
	 * Replaced with a fresh instance in onCreateView, so its validators always point at the
	 * current views; it only checks input while monitoring is on, between onResume and onPause.
	 */
	private var formValidator = FormValidator()

	/**
	 * Holds one of the MODE_* constants. Starting at MODE_INIT is what makes onCreateView call
	 * fetchPaymentOptions on a fresh start.
	 */
	private var editMode = MODE_INIT

	private val handler = Handler()

	private val paymentWebChromeClient: WebChromeClient = object: WebChromeClient() {
		// Shows only the first line of the page's alert text as an error. It confirms the JsResult
		// so the page's script can continue, and returns true so no default dialog appears.
		override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
			showErrorMessage(message.substringBefore('\n'))
			result.confirm()
			return true
		}
	}

	private val paymentWebViewClient: BasicWebViewClient = object: BasicWebViewClient() {
		// The checks run in order and the first match wins, so any URL containing "/terms" opens
		// in an external viewer before the cancel or return prefixes are tested.
		override fun onHandleUrl(view: WebView?, url: String?): Boolean {
			return when {
				url?.contains("/terms") == true -> {
					val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
					startActivity(intent)
					true
				}
				url?.startsWith(CANCEL_URL) == true -> {
					backtrack()
					true
				}
				// A return navigation is an outcome report: cancel if the action says so, an error
				// if token parts are missing, otherwise a stored token.
				url?.startsWith(RETURN_URL) == true -> {
					Uri.parse(url).let { uri ->
						val uid = uri.getQueryParameter(PARAMETER_UID)
						// toLongOrNull turns a missing or non-numeric value into null, so "abc"
						// falls into the error branch below rather than throwing.
						val abstractionId = uri.getQueryParameter(PARAMETER_ABSTRACTION_ID)?.toLongOrNull()
						when {
							// An explicit cancel action wins even when uid and abstraction id are
							// both present.
							uri.getQueryParameter(PARAMETER_ACTION) == PARAMETER_VALUE_CANCEL -> {
								backtrack()
								true
							}
							// An empty uid counts the same as a missing one.
							uid.isNullOrEmpty() || abstractionId == null -> {
								showErrorMessage(R.string.unable_to_process_payment)
								Log.e(LOG_TAG, "Missing UID ($uid) or abstraction ID ($abstractionId)")
								backtrack()
								true
							}
							else -> {
								(regOptions)?.let { options ->
									options.ccToken = PaymentAccountSpec.CreditCardToken(uid, abstractionId)
									(options as? BuyerOptions)?.let {
										// The checkbox's state is copied only for buyers; those
										// are the only users it is shown to in onCreateView.
										it.saveCardForLater = saveCard!!.isChecked
									}
									// Runs only after ccToken has been set, so registration
									// proceeds with the new card token.
									makeMember()
								}
								true
							}
						}
					}
				}
				else -> {
					// Returning false reports the URL as not handled here to BasicWebViewClient.
					Log.w(LOG_TAG, "webViewClient: ignoring unrecognized URL")
					false
				}
			}
		}

		// Runs on every finished page load, so the style and script resources are applied again
		// each time, not just to the first page.
		override fun onPageFinished(view: WebView, url: String) {
			Log.v(LOG_TAG, "onPageFinished($url)")
			val resources = view.context.resources
			view.injectCss(resources.readRawResource(R.raw.payment_tech_convo_style))
			view.executeJavaScript(resources.readRawResource(R.raw.payment_tech_script))
		}
	}

	private val jsInterOp = JsInterOp(this)

	/**
	 * Hides the web view behind its progress view, then fills accounts from the server and picks
	 * the starting mode from the result.
	 */
	private fun fetchPaymentOptions() {
		toggleProgressIndicator(true)
		webView!!.visibility = View.GONE
		webViewProgress!!.visibility = View.VISIBLE

		RequestManager += newRequest<GetPaymentOptionsResponse>(
			session.token,
			"api/paymentAccount/getPaymentOptions",
			GetPaymentOptionsRequest(),
			{ response ->
				accounts.clear()

				// A null array is treated as empty, and expired accounts are dropped before
				// anything is stored.
				val paymentAccounts = (response!!.paymentAccounts ?: arrayOf()).toList().filterNot { it.isExpired }
				// An expired current or default account is discarded, as if none had been
				// returned.
				var currentOrDefault = response.currentOrDefault?.let {
					if (it.isExpired) {
						null
					} else {
						it
					}
				}

				paymentAccounts.forEach {
					accounts[it.id] = it
				}
				// Added even when it is absent from the list, so the map can hold an account the
				// list omitted.
				currentOrDefault?.apply {
					accounts[id] = this
				}
				canAddNewCards = !response.hasMaximumSavedCreditCards
				// Priority is current or default, then the first unexpired listed account, then -1
				// for none. Example: no default and listed ids [5, 9] selects 5.
				selectedAccountId = (currentOrDefault?.id ?: paymentAccounts.firstOrNull()?.id) ?: -1L

				// With a usable card, go to selection. With none but a known billing address, skip
				// the address form and load the card page at once. Otherwise ask for an address.
				if (selectedAccountId != -1L) {
					setEditMode(MODE_SELECT)
				} else {
					regOptions?.billingAddress?.let {
						fetchPaymentUrl()
						setEditMode(MODE_ADD_CARD)
					} ?: setEditMode(MODE_SET_ADDR)
				}

				animateProgressIndicator(false)
			},
			{
				// On a failed request the flow falls back to address entry instead of stopping.
				setEditMode(MODE_SET_ADDR)
				animateProgressIndicator(false)
			}
		)
	}

	/**
	 * Asks the server for the hosted card-entry URL, passing the billing address and the two URLs
	 * that onHandleUrl listens for. For that reason regOptions.billingAddress should be set before
	 * this is called.
	 */
	private fun fetchPaymentUrl() {
		webView!!.visibility = View.GONE
		webViewProgress!!.visibility = View.VISIBLE

		RequestManager += newRequest<GetEntryLocationResponse>(
			session.token,
			"api/paymentAccount/getEntryLocation",
			GetEntryLocationRequest(
				billingAddress = regOptions?.billingAddress,
				templateModifier = "_dk",
				returnUrlPath = RETURN_URL,
				cancelUrlPath = CANCEL_URL,
				paymentAccountType = "CreditCard",
				productType = "Physical"
			),
			{ response ->
				initializeWebView(response!!.url!!)
				webView!!.visibility = View.VISIBLE
				webViewProgress!!.visibility = View.GONE
			},
			{ error ->
				val message = error?.message ?: getString(R.string.registration_error_try_again)
				showErrorMessage(message)
				backtrack()
			}
		)
	}

	private fun initializeWebView(targetUrl: String) {
		// The raw template is a format string: its first placeholder receives the target URL.
		// Without a context nothing is loaded.
		val html = context?.resources?.readRawResource(R.raw.payment_tech_template)?.let { rawHtml ->
			String.format(rawHtml, targetUrl)
		}
		if (html != null) {
			// Loading with WEBVIEW_BASE_URL gives the local template an origin instead of a blank
			// one.
			webView!!.loadDataWithBaseURL(WEBVIEW_BASE_URL, html, "text/html", "UTF-8", null)
		}
	}

	/**
	 * Does nothing when the mode is unchanged. Callers that need a redraw in the same mode, such
	 * as onOptionSelected and the restore path in onCreateView, call updateView directly.
	 */
	private fun setEditMode(editMode: Int) {
		if (editMode != this.editMode) {
			this.editMode = editMode
			updateView()
		}
	}

	private fun updateView() {
		// Returns early while the fragment is detached, leaving the views untouched.
		val activity = activity ?: return
		// Exactly one of the three sections is visible for SELECT, SET_ADDR or ADD_CARD; in
		// MODE_INIT all three are hidden.
		savedCardSection!!.setVisible(editMode == MODE_SELECT)
		addressSection!!.setVisible(editMode == MODE_SET_ADDR)
		newCardSection!!.setVisible(editMode == MODE_ADD_CARD)

		when {
			editMode == MODE_SELECT -> {
				// If the selected id has no account, the section is shown but its texts are left
				// as they were.
				val account = accounts[selectedAccountId] ?: return
				savedCardTitle!!.apply {
					text = activity.getString(
						R.string.account_name_f,
						account.address?.firstName ?: "",
						account.address?.lastName ?: ""
					)
					topDrawable = activity.vector(account.vectorIconResId)
				}
				savedCardDescription!!.apply {
					text = (activity.getString(
						R.string.credit_card_abstract_no_name_hf,
						account.lastFourNumbers,
						account.expirationMonth,
						account.expirationYear
					)).fromHtml()
				}
				savedCardAddress!!.apply {
					text = activity.getString(
						R.string.addressee_f,
						account.address?.firstName ?: "",
						account.address?.lastName ?: "",
						account.address?.street ?: "",
						account.address?.city ?: "",
						account.address?.state ?: "",
						account.address?.postalCode ?: "",
						account.address?.phoneNumber ?: ""
					)
				}
				// With one saved card, "add new" is shown. With two or more, "use another" is
				// shown instead, and its picker also offers a new card.
				addNewCard!!.apply {
					this.setGone((accounts.size > 1))
				}
				useAnotherCard!!.apply {
					this.setGone(accounts.size <= 1)
				}
			}
			// Pre-fills the form from any billing address already in regOptions, for example one
			// copied from a saved card by editSavedCard.
			editMode == MODE_SET_ADDR -> {
				(regOptions)?.let { options ->
					options.billingAddress?.let { address ->
						billingStreet!!.setText(address.street)
						billingCity!!.setText(address.city)
						billingState!!.stateAbbreviation = address.state
						billingZip!!.setText(address.postalCode)
						billingPhone!!.setText(address.phoneNumber)
					}
				}
			}
			editMode == MODE_ADD_CARD -> {
				billingAddressLabel!!.text = regOptions?.billingAddress?.multilineString(false)
			}
		}
	}

	/**
	 * On success it builds the billing address from the form, switches to card entry and fetches
	 * the page URL; that order ensures fetchPaymentUrl sends the new address. On failure it only
	 * points at the first bad field.
	 */
	private fun validateAddress() {
		val result = formValidator.validate()
		if (result.success()) {
			(regOptions)?.let { options ->
				// The entered address carries a fixed placeholder name
				options.billingAddress = Address(
					firstName = "PrilaTo",
					lastName = "Customer",
					street = billingStreet!!.text.toString(),
					city = billingCity!!.text.toString(),
					state = billingState!!.stateAbbreviation,
					postalCode = billingZip!!.text.toString(),
					country = "USA",
					phoneNumber = billingPhone!!.text.toString()
				)
			}

			// The mode is set before the fetch, so the card section, with its progress view, is
			// visible while the URL loads.
			activity?.hideSoftKeyboard()
			setEditMode(MODE_ADD_CARD)
			fetchPaymentUrl()
		} else {
			// Focuses the first invalid field and shows its message there; fields after it are not
			// reported.
			result.firstInvalidSnapshot()?.let {
				it.view.requestFocus()
				it.view.snackbar(it.message)
			}
		}
	}

	/**
	 * Restores the values written by onSaveInstanceState. editMode is left for onCreateView, which
	 * reads it from the same bundle.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		savedInstanceState?.apply {
			getParcelableArrayList<PaymentAccount>("accounts")?.forEach {
				accounts[it.id] = it
			}
			selectedAccountId = getLong("selectedAccountId")
			canAddNewCards = getBoolean("canAddNewCards")
		}
	}

	@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// With no container no view is created, and none of the setup below runs.
		container ?: return null
		val view = inflater.inflate(R.layout.fragment_reg_pay_tech, container, false)
		bindViews(view, this)

		val context = context!!
		val isBuyer = (regOptions is BuyerOptions)

		saveCard!!.setVisible(isBuyer)
		// Defaults to checked only on a fresh start, so a restored checkbox keeps the user's
		// choice.
		if (savedInstanceState == null) {
			saveCard!!.isChecked = true
		}

		saveCardInfo!!.setVisible(isBuyer)
		saveCardInfo!!.setOnClickListener {
			val fragment = MoreInfoFragment()
			val args = Bundle().apply { putInt(MoreInfoFragment.ARG_TITLE_RESID, R.string.saved_cards); putInt(MoreInfoFragment.ARG_TEXT_RESID, R.string.saved_card_info) }
			fragment.arguments = args
			fragment.show(parentFragmentManager, "optionPane")
		}

		// Only member options with a prepaid or free-trial plan get disclaimer text. Every other
		// case sets the text to null.
		disclaimer!!.apply {
			text = (regOptions as? MemberOptions)?.selectedPlan?.run {
				when (this) {
					is PrepaidMembershipOption -> {
						getString(R.string.rental_payment_disclaimer_prepaid,
							normalMonthlyBillingPrice?.amountWithCurrency)
					}
					is FreeTrialMembershipOption -> {
						getString(R.string.rental_payment_disclaimer_trial,
							monthlyBillingPrice?.amountWithCurrency)
					}
					else -> null
				}
			}?.let { html ->
				html.fromHtml()
			}

			val movementMethod = CustomLinkMovementMethod()
			movementMethod.setOnLinkClicked { url ->
				if (url == "termsOfUse") {
					activity?.let {
						val intent = Intent(it, GfDocActivity::class.java)
						intent.putExtra("docId", 1)
						it.startActivity(intent)
					}
				} else {
					activity?.let {
						val intent = Intent(it, WebViewActivity::class.java)
						intent.putExtra("url", url)
						it.startActivity(intent)
					}
				}
				true
			}
			this.movementMethod = movementMethod
			highlightColor = android.graphics.Color.TRANSPARENT
			// The header copies the disclaimer's visibility at this moment; later changes to the
			// disclaimer are not mirrored.
			ccInfoHeader!!.apply {
				this.visibility = disclaimer!!.visibility
			}
		}

		addNewCard!!.apply {
			leftDrawable = context.vector(R.drawable.ic_baseline_add_circle_outline, R.color.text_secondary)
			setOnClickListener {
				setEditMode(MODE_SET_ADDR)
			}
		}
		// Copies the selected card's address into regOptions, so the address form opens pre-filled
		// for that card.
		editSavedCard!!.apply {
			leftDrawable = context.vector(R.drawable.ic_baseline_edit, R.color.text_secondary)
			setOnClickListener {
				(regOptions)?.let { options ->
					options.billingAddress = accounts[selectedAccountId]?.address
				}
				setEditMode(MODE_SET_ADDR)
			}
		}
		useAnotherCard!!.apply {
			leftDrawable = context.vector(R.drawable.ic_baseline_credit_card, R.color.text_secondary)
			setOnClickListener(UseAnotherCardClickListener(this@RegPayTechFragment))
		}
		// Pays with the saved account's id rather than a card token. If the selected id is not in
		// the map, paymentAccountId becomes null.
		submitSelected!!.apply {
			setOnClickListener {
				(regOptions)?.let { options ->
					options.paymentAccountId = accounts[selectedAccountId]?.toAccountId()
					(options as? BuyerOptions)?.let {
						it.saveCardForLater = saveCard!!.isChecked
					}
					makeMember()
				}
			}
		}

		billingState!!.adapter = StateAdapter(context)

		billingPhone!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())

		// A new validator per view creation, so rules are never attached twice or to views from an
		// earlier layout.
		formValidator = FormValidator()
		billingStreet!!.apply {
			formValidator.newRegexValidator(this,
				R.string.please_enter_valid_street_address,
				Config.startup.validationPatterns.street)
		}

		billingCity!!.apply {
			formValidator.newRegexValidator(this,
				R.string.please_enter_valid_city,
				Config.startup.validationPatterns.city)
		}

		formValidator.newSpinnerValidator(billingState!!,
			R.string.select_valid_state,
			FormValidator.stateSelectedRule)

		billingZip!!.apply {
			formValidator.newRegexValidator(this,
				R.string.please_enter_valid_postal_code,
				Config.startup.validationPatterns.postalCode)
		}

		billingPhone!!.apply {
			formValidator.newRegexValidator(this,
				R.string.please_enter_phone_number,
				Config.startup.validationPatterns.phoneNumber)
		}

		saveAddress!!.apply {
			setOnClickListener {
				validateAddress()
			}
		}

		// JavaScript must be enabled for the injected script, and "interop" is the name under
		// which the page reaches JsInterOp.
		webView!!.apply {
			visibility = View.VISIBLE
			webChromeClient = paymentWebChromeClient
			webViewClient = paymentWebViewClient
			settings.javaScriptEnabled = true
			addJavascriptInterface(jsInterOp, "interop")
		}

		webViewProgress!!.apply {
			visibility = View.GONE
		}

		// Cookies are cleared only on a fresh start, so a restored hosted-page session is kept.
		if (savedInstanceState == null) {
			clearCookies()
		}
		// With no saved state this call keeps the current mode and does not refresh the view; that
		// is done below.
		setEditMode(savedInstanceState?.getInt("editMode", editMode) ?: editMode)

		// A fresh start loads accounts. A restored mode only redraws, except card entry, which
		// fetches the page URL again because the web view's content is not restored.
		if (editMode == MODE_INIT) {
			fetchPaymentOptions()
		} else {
			updateView()
			if (editMode == MODE_ADD_CARD) {
				fetchPaymentUrl()
			}
		}

		return view
	}

	/**
	 * An id of -1 is the "new card" entry added by UseAnotherCardClickListener. Any other id is a
	 * saved account.
	 */
	override fun onOptionSelected(id: Long) {
		when (id) {
			-1L -> {
				setEditMode(MODE_SET_ADDR)
			}
			else -> {
				selectedAccountId = id
				// The mode stays MODE_SELECT, so setEditMode would not redraw; updateView is
				// called directly.
				updateView()
			}
		}
	}

	override fun onPause() {
		super.onPause()
		formValidator.stopMonitoring()
	}

	override fun onResume() {
		super.onResume()
		formValidator.startMonitoring()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Only the map's values are saved. onCreate rebuilds the keys from each account's id.
		outState.putParcelableArrayList("accounts", ArrayList(accounts.values))
		outState.putLong("selectedAccountId", selectedAccountId)
		outState.putInt("editMode", editMode)
		outState.putBoolean("canAddNewCards", canAddNewCards)
	}

	private class GetPaymentOptionsRequest(val forGiftCertificate: Boolean = true,
	                                       val supportedPaymentTypes: IntArray = intArrayOf(1))
	private class GetPaymentOptionsResponse(val currentOrDefault: PaymentAccount? = null,
	                                        val paymentAccounts: Array<PaymentAccount>? = null,
	                                        val hasMaximumSavedCreditCards: Boolean = false)
	private class GetEntryLocationResponse(val url: String? = null)

	companion object {
		private val LOG_TAG = RegPayTechFragment::class.java.simpleName
		private const val WEBVIEW_BASE_URL = "http://m.storefront.example"
		private const val PARAMETER_ABSTRACTION_ID = "PaymentechHppOrderAbstractionId"
		private const val PARAMETER_ACTION = "action"
		private const val PARAMETER_UID = "uID"
		private const val PARAMETER_VALUE_CANCEL = "cancel"
		// Placeholder URLs the hosted payment page redirects to; intercepted in onHandleUrl
		private const val RETURN_URL = "https://www.fugazi.org/submit/"
		private const val CANCEL_URL = "https://www.fugazi.org/cancel/"

		/**
		 * Stored in editMode and the saved bundle; updateView maps SELECT, SET_ADDR and ADD_CARD
		 * to sections.
		 */
		private const val MODE_INIT = 0
		private const val MODE_SELECT = 1
		private const val MODE_SET_ADDR = 2
		private const val MODE_ADD_CARD = 3
	}

	/**
	 * Keyed by account id and shared with UseAnotherCardClickListener, which lists its values.
	 */
	val accounts = HashMap<Long, PaymentAccount>()
	private var canAddNewCards = true
	/**
	 * -1 means no account is selected.
	 */
	var selectedAccountId = -1L
}

/**
 * The hosted card page's bridge ("interop"): the page reports its content height in dp, and the
 * web view's container is sized to it on the main thread.
 */
private class JsInterOp(private val fragment: RegPayTechFragment) {
	private val handler = Handler()

	@JavascriptInterface
	fun resizeToHeight(contentHeight: Int) {
		// JavascriptInterface methods are not called on the main thread, so the view change is
		// posted to this thread's Handler.
		handler.post {
			// Does nothing if the fragment's web view has been cleared by the time the post runs.
			val webView = fragment.webView ?: return@post
			val container = webView.parent as ViewGroup
			// The page reports dp, and dpToPx converts the value to pixels for the web view's
			// parent layout height.
			container.layoutParams = container.layoutParams.apply { height = contentHeight.dpToPx(webView.context) }
			// The progress indicator is turned off once the page has reported its size.
			fragment.animateProgressIndicator(false)
		}
	}
}

/**
 * Offers the saved cards (and a new one, id -1) to pick from; the pick comes back through the
 * host to [RegPayTechFragment.onOptionSelected].
 */
private class UseAnotherCardClickListener(private val fragment: RegPayTechFragment) : View.OnClickListener {
	override fun onClick(v: View) {
		// The titles and ids are built from this one list, so their indexes line up. The new-card
		// entry is appended last in both arrays, with id -1.
		val cards = fragment.accounts.values.toList()
		SelectOptionFragment().apply {
			arguments = Bundle().apply {
				putString(SelectOptionFragment.ARG_TITLE, fragment.getString(R.string.reg_select_card))
				putStringArray(SelectOptionFragment.ARG_TITLES, (cards.map { it.obfuscatedNumber() ?: "" } +
						fragment.getString(R.string.reg_new_card)).toTypedArray())
				putLongArray(SelectOptionFragment.ARG_IDS, (cards.map { it.id } + -1L).toLongArray())
			}
		}.show(fragment.parentFragmentManager, "selectCard")
	}
}
