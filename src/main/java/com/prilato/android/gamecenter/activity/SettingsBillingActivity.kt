/*
 * Runs the billing settings flow. onCreate reads a payment account or an account type from the
 * intent and opens a selector, PayPal or address fragment in the content container.
 * showPaymentEditor then pushes the payment editor for an address. Fragments call selectAndDismiss
 * or completePaymentEntry, which return the account and any caller user data as an OK result and
 * finish. Option selections and the home button go to the current fragment or to dismiss, which
 * pops the back stack before finishing. Error and progress calls use views filled by bindViews in
 * onCreate, so they depend on onCreate having run.
 */
package com.prilato.android.gamecenter.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.fragment.SelectOptionFragment
import com.prilato.android.gamecenter.fragment.SettingsBillingAddressFragment
import com.prilato.android.gamecenter.fragment.SettingsBillingPayPalFragment
import com.prilato.android.gamecenter.fragment.SettingsBillingPaymenTechFragment
import com.prilato.android.gamecenter.fragment.SettingsBillingSelectorFragment
import com.prilato.android.gamecenter.kext.runTransaction
import com.prilato.android.gamecenter.kext.showGenericAlert
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.runAnimation
import com.prilato.android.gamecenter.kext.setVisible

class SettingsBillingActivity : BaseActivity(),
    BaseActivity.ErrorDisplayingActivity,
    BaseActivity.DismissableActivity,
    BaseActivity.SupportsProgressIndicator,
    SelectOptionFragment.OnOptionSelectedListener {

	// Whether the activity was opened from checkout rather than from the account settings.
	private val isInCheckout: Boolean by lazy {
		// Evaluated once, on first use; it is false when there is no intent or no extra.
		intent != null && intent.getBooleanExtra(EXTRA_IS_CHECKOUT_MODE, false)
	}

	override fun hideErrorPane() {
	}

	@BindView(layoutId = R.id.content)
	private var container: View? = null

	@BindView(layoutId = R.id.progress)
	private var progressBar: View? = null

	override fun showErrorMessage(stringResId: Int) {
		showErrorMessage(getString(stringResId))
	}

	override fun showErrorMessage(format: String, vararg args: Any) {
		// The cast to String? leaves only the nullable-message overload applicable, so this method
		// never calls itself.
		showErrorMessage(String.format(format, *args) as String?)
	}

	override fun showErrorMessage(message: String?) {
		showGenericAlert(container, message)
	}

	override fun showErrorMessage(stringResId: Int, vararg args: Any) {
		showErrorMessage(getString(stringResId, *args))
	}

	override fun toggleProgressIndicator(show: Boolean) {
		// Throws if it is called before bindViews in onCreate has set progressBar.
		progressBar!!.setVisible(show)
	}

	override fun animateProgressIndicator(show: Boolean) {
		// Animates only on a change of state, so repeated calls with the same flag do nothing. The
		// view becomes visible when the fade-in starts and gone when the fade-out ends.
		if (show && progressBar!!.visibility != View.VISIBLE) {
			progressBar.runAnimation(R.anim.fade_in, onStart = { v -> v.visibility = View.VISIBLE })
		} else if (!show && progressBar!!.visibility == View.VISIBLE) {
			progressBar.runAnimation(R.anim.fade_out, onEnd = { v -> v.visibility = View.GONE })
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_billing)
		bindViews(this)
		val toolbar = findViewById<Toolbar>(R.id.toolbar)
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setHomeButtonEnabled(true)

		// Starts hidden so that the first animateProgressIndicator(true) finds a non-visible view
		// and fades it in.
		progressBar!!.visibility = View.GONE

		// On recreation the fragment manager restores the existing fragment, so the initial
		// fragment is added only when the container is empty.
		if (supportFragmentManager.findFragmentById(R.id.content) == null) {
			val account = intent?.getParcelableExtra<PaymentAccount?>(EXTRA_ACCOUNT)
			// A passed account's type takes precedence over the plain type extra; with neither,
			// the selector opens. For example, a credit card account gives the address fragment
			// its address and allowSelection false, while a CreditCard type extra alone gives a
			// null address and allowSelection true.
			val accountType = account?.accountType?.value
				?: intent?.getStringExtra(EXTRA_ACCOUNT_TYPE)
			val fragment = when (accountType) {
				null -> SettingsBillingSelectorFragment().apply {
					arguments = bundle {
						this.put("isCheckout", isInCheckout)
						val selectedId = intent?.getLongExtra(EXTRA_SELECTED_ID, 0L)
						// Zero counts as no selection, so the selector then gets no selectedId.
						if (selectedId != null && selectedId != 0L) {
							this.put("selectedId", selectedId)
						}
					}
				}
				"Paypal" -> SettingsBillingPayPalFragment()
				"CreditCard" -> SettingsBillingAddressFragment().apply {
					arguments = bundle {
						this.put("address", account?.address)
						this.put("allowSelection", account == null)
					}
				}
				else -> throw RuntimeException("Unrecognized payment type")
			}
			// Kept off the back stack, so dismiss on this first screen finds no entries and
			// finishes.
			showFragment(fragment, false)
		}
	}

	private fun showFragment(fragment: Fragment, addToBackstack: Boolean = true) {
		runTransaction { fm ->
			if (fm.findFragmentById(R.id.content) != null) {
				setCustomAnimations(
					R.anim.slide_in_from_right,
					R.anim.slide_out_to_left,
					R.anim.slide_in_from_left,
					R.anim.slide_out_to_right
				)
				if (addToBackstack) {
					addToBackStack(null)
				}
			}
			replace(R.id.content, fragment, fragment.javaClass.name)
		}
	}

	fun selectAndDismiss(account: PaymentAccount) {
		val data = Intent()
		data.putExtra(EXTRA_RESULT_PAYMENT_ACCOUNT, account)
		// The caller's user data returns under the same key it arrived under, because
		// EXTRA_USER_DATA and EXTRA_RESULT_USER_DATA are equal.
		val userData = this@SettingsBillingActivity.intent?.getBundleExtra(
			EXTRA_USER_DATA
		)
		if (userData != null) {
			data.putExtra(EXTRA_RESULT_USER_DATA, userData)
		}
		setResult(Activity.RESULT_OK, data)
		finish()
	}

	fun showPaymentEditor(address: Address) {
		val fragment = SettingsBillingPaymenTechFragment()
		// Fall back to default names when the address has none.
		val firstName = address.firstName
		val lastName = address.lastName
		val useFirstName = firstName ?: "PrilaTo"
		val useLastName = lastName ?: "Customer"
		// A null first name with a set last name gives "PrilaTo" plus that last name. Both null
		// gives "PrilaTo Customer".
		val wrappedAddress = Address(address, useFirstName, useLastName)
		fragment.arguments = bundle {
			this.put("address", wrappedAddress)
			// We need to pass in the (optional) PaymentAccount id of the account being edited.
			val paymentAccount = intent?.getParcelableExtra<PaymentAccount?>(EXTRA_ACCOUNT)
			if (paymentAccount != null) {
				// Set only when an existing account is being edited, so a new entry reaches the
				// editor with no accountId.
				this.put("accountId", paymentAccount.id)
			}
			this.put("location", if (isInCheckout) "Checkout" else "My Account")
			this.put("displaySaveCard", intent?.getBooleanExtra(EXTRA_DISPLAY_SAVE_CARD, false) ?: false)
		}
		showFragment(fragment)
	}

	/**
	 * Builds the same OK result as selectAndDismiss, then finishes.
	 */
	fun completePaymentEntry(account: PaymentAccount) {
		val data = Intent()
		data.putExtra(EXTRA_RESULT_PAYMENT_ACCOUNT, account)
		val userData = this@SettingsBillingActivity.intent?.getBundleExtra(
			EXTRA_USER_DATA
		)
		if (userData != null) {
			data.putExtra(EXTRA_RESULT_USER_DATA, userData)
		}
		setResult(Activity.RESULT_OK, data)
		finish()
	}

	/**
	 * Forwards the selection to the fragment in the content container if it implements the
	 * listener; otherwise the selection is dropped.
	 */
	override fun onOptionSelected(id: Long) {
		(supportFragmentManager.findFragmentById(R.id.content) as? SelectOptionFragment.OnOptionSelectedListener)?.onOptionSelected(id)
	}

	override fun dismiss() {
		val manager = supportFragmentManager
		if (manager.backStackEntryCount < 1) {
			finish()
		} else {
			manager.popBackStack()
			// Runs the pop immediately, so the previous fragment is showing when dismiss returns.
			manager.executePendingTransactions()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		var result = false
		// Only the toolbar up button is handled; any other item returns false.
		if (item.itemId == android.R.id.home) {
			result = true; dismiss()
		}
		return result
	}


	class AddResponse(
		val paymentAccount: PaymentAccount? = null
	)

	class AddRequest(
		val accountType: String? = null,
		val paymentAccountSpec: PaymentAccountSpec? = null
	)

	/**
	 * Keys for the intent extras this activity reads and for the result extras it returns.
	 */
	companion object {
		const val EXTRA_IS_CHECKOUT_MODE = "isInCheckout"
		const val EXTRA_ACCOUNT = "paymentAccount"
		const val EXTRA_ACCOUNT_TYPE = "paymentType"
		const val EXTRA_SELECTED_ID = "selectedId"
		const val EXTRA_USER_DATA = "userData"
		const val EXTRA_RESULT_USER_DATA = "userData"
		const val EXTRA_RESULT_PAYMENT_ACCOUNT = "selectedAccount"
		const val EXTRA_DISPLAY_SAVE_CARD = "displaySaveCard"
	}
}
