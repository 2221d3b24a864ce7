/*
 * Attaches a move-to-top action to a given snackbar; tapping it passes the product id captured at
 * construction to QManager.moveToTop.
 */
package com.prilato.android.gamecenter.activity

import com.prilato.android.gamecenter.QManager
import com.prilato.android.gamecenter.R
import com.google.android.material.snackbar.Snackbar

class MoveToTopSnackbarAction(private val eventProductId: Long) : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {
        snackbar.setAction(R.string.move_to_top) {
            QManager.moveToTop(eventProductId)
        }
    }
}
