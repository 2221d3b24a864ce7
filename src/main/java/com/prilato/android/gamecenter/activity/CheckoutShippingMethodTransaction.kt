/*
 * Shows the shipping method picker in the content area and hands it the activity's available
 * shipping options plus the currently selected option. The fragment slides in from the right, and
 * the transaction is added to the back stack so Back returns to the prior screen.
 */
package com.prilato.android.gamecenter.activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.ShippingDeliveryOption
import com.prilato.android.gamecenter.fragment.CheckoutShippingMethodFragment

import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

internal class CheckoutShippingMethodTransaction(
        private val activity: CheckoutActivity,
        private val selected: ShippingDeliveryOption
): (FragmentTransaction, FragmentManager) -> Unit {
    override fun invoke(transaction: FragmentTransaction, manager: FragmentManager) {
        transaction.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right)

        val fragment = CheckoutShippingMethodFragment().apply {
            arguments = bundle {
                // The this@ label is needed because a bare activity inside apply would resolve to
                // the fragment's own activity property. The options are read when the transaction
                // runs, not when this object is built.
                it.put("deliveryOptions", this@CheckoutShippingMethodTransaction.activity.availableShippingOptions)
                it.put("selectedOption", selected)
            }
        }

        transaction.replace(R.id.content, fragment)
        transaction.addToBackStack(null)
    }
}
