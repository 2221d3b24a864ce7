/*
 * Replaces the content area with a new checkout review fragment, with no animation, arguments or
 * back stack entry. It is a single shared object because it holds no state.
 */
package com.prilato.android.gamecenter.activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.fragment.CheckoutReviewFragment

internal object CheckoutReviewTransaction: (FragmentTransaction, FragmentManager) -> Unit {
    override fun invoke(transaction: FragmentTransaction, manager: FragmentManager) {
        transaction.replace(R.id.content, CheckoutReviewFragment())
    }
}
