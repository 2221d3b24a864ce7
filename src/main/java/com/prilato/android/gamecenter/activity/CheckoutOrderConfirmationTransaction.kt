/*
 * Builds a fragment transaction that swaps the main content area for the checkout confirmation
 * screen, sliding it in from the right. The order detail, review info and optional renter result
 * are captured at construction and packed into the new fragment's arguments only when the
 * transaction is invoked. Unlike the shipping transactions, it never calls addToBackStack, so Back
 * does not reverse this replace.
 */
package com.prilato.android.gamecenter.activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.api.retail.`object`.OrderDetail
import com.prilato.android.gamecenter.api.retail.response.checkout.CreateRenterResult
import com.prilato.android.gamecenter.fragment.CheckoutConfirmationFragment

import com.prilato.android.gamecenter.kext.bundle
import com.prilato.android.gamecenter.kext.put

internal class CheckoutOrderConfirmationTransaction(
        private val orderDetail: OrderDetail,
        private val reviewInfo: CheckoutActivity.ReviewInfo,
        private val renterResult: CreateRenterResult?

): (FragmentTransaction, FragmentManager) -> Unit {
    override fun invoke(transaction: FragmentTransaction, manager: FragmentManager) {
        // The first pair animates this replace; the second pair applies only when a transaction is
        // popped.
        transaction.setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_right)

        val fragment = CheckoutConfirmationFragment().apply {
            arguments = bundle {
                it.put("orderDetail", orderDetail)
                it.put("reviewInfo", reviewInfo)
                it.put("renterResult", renterResult)
            }
        }

        transaction.replace(R.id.content, fragment)
    }
}
