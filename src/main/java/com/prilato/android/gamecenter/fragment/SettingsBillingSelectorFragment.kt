/*
 * Lists the account's saved payment methods as a single-choice list and lets the user pick one or
 * add a new one. loadAccounts fetches the options, drops expired ones at checkout, and
 * showAccounts checks the "selectedId" argument or else the server's current or default account. A
 * tap hands the account to SettingsBillingActivity; the add buttons replace this screen in
 * R.id.content and put it on the back stack. Since loadAccounts runs from onCreateView, the list
 * is fetched again whenever the view is rebuilt, such as on returning from an add screen.
 */
package com.prilato.android.gamecenter.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.activity.SettingsBillingActivity
import com.prilato.android.gamecenter.api.retail.`object`.APIError
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.request.paymentaccount.GetPaymentOptionsRequest
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.BindView
import com.prilato.android.gamecenter.kext.bindViews
import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.inflate
import com.prilato.android.gamecenter.kext.obfuscatedNumber
import com.prilato.android.gamecenter.kext.put
import com.prilato.android.gamecenter.kext.setVisible

/**
 * The account's saved payment methods (api/paymentAccount/getPaymentOptions), the one given as
 * "selectedId" (or else the current one) checked. Choosing one hands it back through
 * SettingsBillingActivity.selectAndDismiss; the buttons add a card (billing address first) or a
 * PayPal account. "isCheckout" hides expired cards, which checkout can't charge.
 */
class SettingsBillingSelectorFragment : BaseFragment() {

    @BindView(layoutId = R.id.list)
    private var listView: ListView? = null

    @BindView(layoutId = R.id.empty)
    private var emptyView: View? = null

    @BindView(layoutId = R.id.credit_card)
    private var addCardButton: Button? = null

    @BindView(layoutId = R.id.paypal)
    private var addPayPalButton: Button? = null

    /**
     * Kept in the same order as the list rows, so a row position indexes straight into it.
     */
    private var accounts: List<PaymentAccount> = emptyList()

    /**
     * Read once from the arguments; a missing argument means false.
     */
    private val isCheckout by lazy { arguments?.getBoolean("isCheckout") ?: false }

    override val analyticsPath: String?
        get() = "/Settings/Billing"

    /**
     * Any account type other than CreditCard is described as PayPal, by its name or the PayPal
     * label.
     */
    private fun describe(account: PaymentAccount): String = when (account.accountType) {
        PaymentAccount.AccountType.CreditCard -> account.obfuscatedNumber() ?: getString(R.string.credit_card_info)
        else -> account.name ?: getString(R.string.paypal)
    }

    private fun showAccounts(selectedId: Long) {
        // Returns when no view is bound, for example when the answer arrives after the view is
        // gone.
        val list = listView ?: return
        emptyView!!.setVisible(accounts.isEmpty())
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_single_choice,
                accounts.map { describe(it) })
        val index = accounts.indexOfFirst { it.id == selectedId }
        // An index of -1, when no account has that id, leaves nothing checked.
        if (index >= 0) list.setItemChecked(index, true)
    }

    private fun loadAccounts() {
        toggleProgressIndicator(true)
        RequestManager.addRequest(newRequest<GetPaymentOptionsResponse>(session.token,
                "api/paymentAccount/getPaymentOptions",
                GetPaymentOptionsRequest(),
                { response ->
                    toggleProgressIndicator(false)
                    // At checkout an expired card is left out, so it can be neither shown nor
                    // picked.
                    accounts = (response?.paymentAccounts ?: arrayOf()).filterNot { isCheckout && it.isExpired }
                    // A selectedId of 0 counts as not given. Given 42, only an account with id 42
                    // is checked. Without it, the current or default account is checked, and if
                    // that is missing too, 0 usually matches nothing.
                    showAccounts(arguments?.getLong("selectedId", 0L)?.takeIf { it != 0L }
                            ?: response?.currentOrDefault?.id ?: 0L)
                },
                { error: APIError? ->
                    toggleProgressIndicator(false)
                    showErrorMessage(error?.message ?: getString(R.string.error_loading_payment_info))
                }))
    }

    private fun open(fragment: Fragment) {
        // The fragment's class name is the tag; the back stack entry brings this list back on
        // Back.
        parentFragmentManager.beginTransaction()
                .replace(R.id.content, fragment, fragment.javaClass.name)
                .addToBackStack(null)
                .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.billing_information)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container == null) return null
        // Without a parent container no view is made.
        val view = container.inflate(R.layout.fragment_settings_billing_selector)
        bindViews(view, this)
        listView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView!!.setOnItemClickListener { _, _, position, _ ->
            (activity as? SettingsBillingActivity)?.selectAndDismiss(accounts[position])
        }
        addCardButton!!.setOnClickListener {
            open(SettingsBillingAddressFragment().apply {
                // allowSelection is passed to the address step opened for a new card.
                arguments = bundle { this.put("allowSelection", true) }
            })
        }
        addPayPalButton!!.setOnClickListener { open(SettingsBillingPayPalFragment()) }
        loadAccounts()
        return view
    }

    /**
     * The answer's shape: the current or default account and the saved accounts; either may be
     * missing.
     */
    private class GetPaymentOptionsResponse(val currentOrDefault: PaymentAccount? = null,
                                            val paymentAccounts: Array<PaymentAccount>? = null)
}
