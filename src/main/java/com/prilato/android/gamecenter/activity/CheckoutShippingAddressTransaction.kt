/*
 * Shows the shipping address form in the content area, sliding it in from the right, with the
 * optional address stored in the fragment's arguments. Because the transaction is added to the
 * back stack, pressing Back reverses the replace and plays the slide-in-from-left and
 * slide-out-to-right pair.
 */
package com.prilato.android.gamecenter.activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.fragment.CheckoutShippingAddressFragment

import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

internal class CheckoutShippingAddressTransaction(
        private val address: Address?
): (FragmentTransaction, FragmentManager) -> Unit {
    override fun invoke(transaction: FragmentTransaction, manager: FragmentManager) {
        transaction.setCustomAnimations(
                    R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right)

            val fragment = CheckoutShippingAddressFragment().apply {
                arguments = bundle {
                    it.put("address", address)
                }
            }

            transaction.replace(R.id.content, fragment)
            // A null name means this entry can only be popped by position, not by a name.
            transaction.addToBackStack(null)
    }
}
