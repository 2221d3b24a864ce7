/*
 * Fragment transaction helpers in which the block configures a new transaction and receives the
 * FragmentManager as its argument, and runTransactionIfMissing runs one only when container id
 * holds no fragment.
 */
package com.prilato.android.gamecenter.kext

import androidx.annotation.IdRes
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun FragmentActivity.runTransaction(commit: Boolean = true, block: FragmentTransaction.(FragmentManager) -> Unit) {
    supportFragmentManager.run {
        // With commit false, the transaction is configured but nothing commits it here.
        beginTransaction().apply { block(this@run) }.run { if (commit) commit() }
    }
}

@Suppress("UNUSED")
fun FragmentActivity.runTransactionIfMissing(@IdRes id: Int, block: FragmentTransaction.(FragmentManager) -> Unit) {
    if (supportFragmentManager.findFragmentById(id) == null) {
        runTransaction(true, block)
    }
}
