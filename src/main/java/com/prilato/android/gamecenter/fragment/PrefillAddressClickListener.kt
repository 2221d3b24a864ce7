package com.prilato.android.gamecenter.fragment

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.kext.multilineString

/**
 * The "prefill address" button of the billing address form: lists the account's known addresses
 * (the fragment's addressList) and hands the chosen one's index to the fragment's
 * onOptionSelected, which fills the form with it.
 */
class PrefillAddressClickListener(
        private val fragment: SettingsBillingAddressFragment,
        private val activity: Activity) : View.OnClickListener {

    override fun onClick(v: View) {
        val addresses = fragment.addressList
        if (addresses.isEmpty()) return
        AlertDialog.Builder(activity)
                .setTitle(R.string.billing_address)
                .setItems(addresses.map { it.multilineString() }.toTypedArray()) { _, which ->
                    fragment.onOptionSelected(which.toLong())
                }
                .show()
    }
}
